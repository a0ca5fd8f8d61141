package com.lanvebex.elorn.ngc;

/**
 * Image information
 * 
 */
public class ImageInfo {

    /** Png format */
    public static final String PNG_FORMAT = "png";
    /** Gif format */
    public static final String GIF_FORMAT = "gif";
    /** Bitmap format */
    public static final String BMP_FORMAT = "bmp";
    /** Jpeg format */
    public static final String JPG_FORMAT = "jpeg";

    /** Image format */
    public final String format;
    /** Image width */
    public final int width;
    /** Image height */
    public final int height;

    /**
     * Constructor
     * 
     * @param format image format
     * @param width  image width
     * @param height image height
     * 
     */
    public ImageInfo(String format, int width, int height) {
        super();
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /**
     * Return mime type for image format
     * 
     * @return mime type corresponding to format
     */
    public String getMimeType() {
        // Built directly from the format, so JPG_FORMAT gives "image/jpeg".
        return "image/" + format;
    }

    @Override
    public String toString() {
        return "ImageHeader [format=" + format + ", width=" + width + ", height=" + height + "]";
    }

}
