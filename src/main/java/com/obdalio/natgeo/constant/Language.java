package com.obdalio.natgeo.constant;

/**
 * Content languages the image service serves. The code is the ISO 639-1 language code that data
 * requests carry and cached data file names include.
 */
public enum Language {
    ENGLISH("en"),
    SPANISH("es"),
    FRENCH("fr"),
    GERMAN("de"),
    ITALIAN("it"),
    PORTUGUESE("pt");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static Language get(String code) {
        // Linear scan over the constants; equals is called on the constant's code, so a null
        // argument matches nothing.
        for (Language language : values()) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        return null;
    }
}
