/*
 * Maps the mode string stored under widget_config_mode to a widget kind; get returns null for a
 * null or unknown code, which the updater treats as an unconfigured widget.
 */
package com.obdalio.natgeo.widget;

public enum WidgetType {
    LATEST("latest"), RANDOM("random"), WALLPAPER_INFO("wallpaper_info");

    private final String code;

    WidgetType(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }

    public static WidgetType get(String code) {
        if (code == null)
            return null;

        for (WidgetType type : values()) {
            if (type.getCode().equals(code))
                return type;
        }

        return null;
    }
}
