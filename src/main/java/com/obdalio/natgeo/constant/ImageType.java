/*
 * Lists image size variants, each holding the string code returned by getCode.
 */
package com.obdalio.natgeo.constant;

public enum ImageType {
    ORIGINAL("original"),
    LARGE("large"),
    MEDIUM("medium"),
    AVATAR("avatar");

    private final String code;

    ImageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
