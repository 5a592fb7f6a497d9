/*
 * Holds app-wide constants: time spans in milliseconds, image loader timeouts, the earliest photo
 * date in UTC, cache and data file version numbers, and the banner advert threshold.
 */
package com.obdalio.natgeo.constant;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Constants {

    /**
     * 30 × 60 × 1000 = 1,800,000.
     */
    public static final int MILLIS_IN_30_MINS = 1800000;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
     */
    public static final int MILLIS_IN_DAY = 86400000;

    public static final String PHOTO_STREAMER_BASE_URL = "https://photo-streamer.example";

    public static final int GLIDE_CACHE_TIMEOUT_MILLIS = 3000;
    public static final int GLIDE_SERVER_TIMEOUT_MILLIS = 8 * 1000;
    public static final int GLIDE_CACHE_BG_TIMEOUT_MILLIS = 10 * 1000;
    public static final int GLIDE_SERVER_BG_TIMEOUT_MILLIS = 30000;


    public static final DateTime EARLIEST_PHOTO_DATE = new DateTime(2009, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC);

    public static final int IMG_CACHE_VERSION = 3;
    public static final int DATA_FILE_VERSION = 5;

    /**
     * PhotoFragment shows a banner when its stored counter reaches this value, so one in every
     * five qualifying views gets one.
     */
    public static final int PHOTO_FRAGMENT_BANNER_ADVERT_COUNT = 5;
}
