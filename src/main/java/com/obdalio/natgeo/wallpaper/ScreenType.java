/*
 * Maps the integer codes 0, 1 and 2 to home, lock or both screens; any other code returns null.
 */
package com.obdalio.natgeo.wallpaper;

public enum ScreenType {
  HOME(0),
  LOCK(1),
  BOTH(2);

  private final int code;

  ScreenType(int code) {
    this.code = code;
  }

  public static ScreenType getByCode(int code) {
    for (ScreenType type : ScreenType.values()) {
      if (type.code == code)
        return type;
    }
    return null;
  }
}
