package com.lanvebex.elorn.ngc;

/**
 * Interface to get image dataurls
 * 
 */
public interface ImageResolver {

    /**
     * Get image information
     * 
     * @param imageUrl  unique identifier of the image
     * @return image information (size + format)
     */
    public ImageInfo getImageInfo(String imageUrl);

    /**
     * Get image buffer from identifier, either by name or by calculation
     *
     * @param <T>       image expected class type
     * @param imageUrl  unique identifier of the image
     * @param imageType image requested class type
     * @return return image class type instance, computing it if needed
     */
    public <T> T getImage(String imageUrl, Class<T> imageType);

}
