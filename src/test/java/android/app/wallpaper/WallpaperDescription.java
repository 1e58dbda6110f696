package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this class of later Android versions in its
 * methods; SDK 35 lacks it, so WallpaperManager can't load under test without this empty one.
 */
public final class WallpaperDescription {
}
