/*
 * Holds the settings for one wallpaper update (photo, target screens, scroll mode, background
 * colour, rotation, crop rectangle, zoom, and the override and background flags) and converts them
 * to and from a WorkManager Data map so they can be passed to a worker. The public constructor
 * gives defaults for an automatic update, while the package constructor takes every field and is
 * used by the editor and by fromBundle. toBundle and fromBundle must agree on key names, and both
 * enums are stored by ordinal, so reordering enum constants changes how stored data is read back.
 */
package com.obdalio.natgeo.wallpaper;

import android.graphics.RectF;

import androidx.work.Data;

import com.obdalio.natgeo.component.Photo;

import java.util.Locale;

public class WallpaperConfig {
  private WallpaperUpdateType type;
  private Photo photo;
  private boolean background = false;
  private ScreenType screenType;
  private boolean scroll;
  private boolean isOverride;
  private int bgColor;
  private int deviceRotation;
  private int rotation;
  private RectF rect;
  private float zoom;

  /**
   * Uses both screens, no scroll, colour 0, no rotation, no crop rectangle and zoom 1; isOverride
   * and background stay false until their setters are called.
   */
  public WallpaperConfig(Photo photo) {
    this.type = WallpaperUpdateType.AUTO;
    this.photo = photo;
    this.screenType = ScreenType.BOTH;
    this.scroll = false;
    this.bgColor = 0;
    this.deviceRotation = 0;
    this.rotation = 0;
    this.rect = null;
    this.zoom = 1;
  }

  WallpaperConfig(WallpaperUpdateType type, Photo photo, ScreenType screenType,
                  boolean scroll, int bgColor, int deviceRotation, int rotation,
                  RectF rect, float zoom, boolean isOverride) {
    this.type = type;
    this.photo = photo;
    this.screenType = screenType;
    this.scroll = scroll;
    this.bgColor = bgColor;
    this.deviceRotation = deviceRotation;
    this.rotation = rotation;
    this.rect = rect;
    this.zoom = zoom;
    this.isOverride = isOverride;
  }

  /**
   * Expects both enum keys to be present, since a missing key yields index -1 and values()[-1]
   * throws. The rect always comes back non-null: a config saved with a null rect returns as
   * RectF(-1, -1, -1, -1).
   */
  static WallpaperConfig fromBundle(Data bundle) {
    WallpaperConfig config = new WallpaperConfig(
        WallpaperUpdateType.values()[bundle.getInt("type", -1)],
        Photo.fromJson(bundle.getString("photo")),
        ScreenType.values()[bundle.getInt("screenType", -1)],
        bundle.getBoolean("scroll", false),
        bundle.getInt("bgColor", -1),
        bundle.getInt("deviceRotation", -1),
        bundle.getInt("rotation", -1),
        new RectF(bundle.getFloat("rectLeft", -1),
            bundle.getFloat("rectTop", -1),
            bundle.getFloat("rectRight", -1),
            bundle.getFloat("rectBottom", -1)),
        bundle.getFloat("zoom", -1),
        bundle.getBoolean("isOverride", false)
    );
    // background is not a constructor parameter, so it is restored here; without this line every
    // rebuilt config would report false.
    config.setBackground(bundle.getBoolean("background", false));
    return config;
  }

  /**
   * Flattens the config into primitive entries: enums as ordinals, the photo as JSON text, and the
   * rect as four floats, each written as -1 when rect is null.
   */
  Data toBundle() {
    return new Data.Builder()
        .putInt("type", type.ordinal())
        .putString("photo", Photo.getJson(photo).toString())
        .putBoolean("background", background)
        .putInt("screenType", screenType.ordinal())
        .putBoolean("scroll", scroll)
        .putInt("bgColor", bgColor)
        .putInt("deviceRotation", deviceRotation)
        .putInt("rotation", rotation)
        .putFloat("rectLeft", rect != null ? rect.left : -1)
        .putFloat("rectRight", rect != null ? rect.right : -1)
        .putFloat("rectTop", rect != null ? rect.top : -1)
        .putFloat("rectBottom", rect != null ? rect.bottom : -1)
        .putFloat("zoom", zoom)
        .putBoolean("isOverride", isOverride)
        .build();
  }

  @Override
  public String toString() {
    // isOverride is not included in this text.
    return String.format(Locale.ENGLISH, "Type: %s, Photo: %s," +
            " Background: %b, ScreenType: %s, Scroll: %b," +
            " BgColor: %d, DeviceRotation: %d, Rotation: %d, Rect: %s, Zoom: %f",
        type, photo, background, screenType, scroll,
        bgColor, deviceRotation, rotation, rect, zoom);
  }

  public WallpaperUpdateType getType() {
    return type;
  }

  public void setType(WallpaperUpdateType type) {
    this.type = type;
  }

  public Photo getPhoto() {
    return photo;
  }

  public void setPhoto(Photo photo) {
    this.photo = photo;
  }

  public boolean isBackground() {
    return background;
  }

  public void setBackground(boolean background) {
    this.background = background;
  }

  public ScreenType getScreenType() {
    return screenType;
  }

  public void setScreenType(ScreenType screenType) {
    this.screenType = screenType;
  }

  public boolean isScroll() {
    return scroll;
  }

  public void setScroll(boolean scroll) {
    this.scroll = scroll;
  }

  public int getBgColor() {
    return bgColor;
  }

  public void setBgColor(int bgColor) {
    this.bgColor = bgColor;
  }

  public int getDeviceRotation() {
    return deviceRotation;
  }

  public void setDeviceRotation(int deviceRotation) {
    this.deviceRotation = deviceRotation;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public RectF getRect() {
    return rect;
  }

  public void setRect(RectF rect) {
    this.rect = rect;
  }

  public float getZoom() {
    return zoom;
  }

  public void setZoom(float zoom) {
    this.zoom = zoom;
  }

  public boolean isOverride() {
    return isOverride;
  }

  public void setOverride(boolean override) {
    isOverride = override;
  }
}
