/*
 * Returns one User-Agent string picked at random from a fixed list, using a single Random shared
 * by every call.
 */
package com.obdalio.natgeo.constant;

import java.util.Random;

/**
 * Browser User-Agent strings sent with image and download requests.
 */
public class UserAgent {

    private static final String[] AGENTS = {
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36",
            "Mozilla/5.0 (Linux; Android 13; SM-S911B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.6045.163 Mobile Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15",
            "Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0"
    };

    private static final Random RANDOM = new Random();

    public static String getRandomAgent() {
        // nextInt(length) yields 0 to length minus 1, so with five entries every index is in
        // range; an empty array would make nextInt throw.
        return AGENTS[RANDOM.nextInt(AGENTS.length)];
    }
}
