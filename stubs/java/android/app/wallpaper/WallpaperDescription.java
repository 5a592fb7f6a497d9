// Stand-in for the Android SDK's android.app.wallpaper.WallpaperDescription (API 36), which the
// SDK-35 android-all jar lacks: Robolectric 4.18.1's ShadowWallpaperManager names it in method
// signatures, so WallpaperManager cannot load without it (Gradle builds get it from android.jar).
package android.app.wallpaper;

/**
 * Empty, unlike the SDK class, which has members.
 */
public final class WallpaperDescription {
}
