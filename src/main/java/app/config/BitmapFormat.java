package app.config;

/**
 * Preferred pixel configuration for decoded bitmaps.
 */
public enum BitmapFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565;

    /**
     * New bitmaps use ARGB_8888 unless a caller asks for RGB_565.
     */
    public static final BitmapFormat DEFAULT = PREFER_ARGB_8888;
}
