/*
 * Update kind; WallpaperConfig stores it by ordinal, so order matters.
 */
package com.obdalio.natgeo.wallpaper;

public enum WallpaperUpdateType {
    AUTO, MANUAL
}
