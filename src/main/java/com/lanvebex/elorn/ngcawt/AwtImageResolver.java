package com.lanvebex.elorn.ngcawt;

import com.lanvebex.elorn.imagemisc.Base64;
import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An {@link ImageResolver} that use {@link ImageIO} to load {@link Image}<br>
 * User must implement {@link #openImage(String)} and {@link ImageDeclarer} pattern or override {@link #loadImage(String)}.
 */
public class AwtImageResolver implements ImageResolver, ImageDeclarer {

    /** cache of loaded {@link Image}. */
    protected Map<String, RenderedImage> imageCache = new HashMap<String, RenderedImage>();

    /** Remove all inner cached images */
    public void clearCache() {
        this.imageCache.clear();
    }

    /** Declare an image with a unique name. */
    @Override
    public void declareImage(String key, InputStream is) {
        try {
            BufferedImage image = ImageIO.read(is);
            this.imageCache.put(key, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void declareImageFromUrl(String key, String url) {
        if (url.startsWith("data:")) {
            byte[] data = Base64.decodeDataFromURL(url, Base64.ALPHABET_ASCII_DECODER);
            try {
                this.imageCache.put(key, ImageIO.read(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (url.indexOf(":") > 1) {
            // External image URL
            InputStream is = null;
            try {
                URL iurl = new URL(url);
                is = iurl.openStream();
                this.imageCache.put(key, ImageIO.read(is));
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Local image file
            InputStream is = null;
            try {
                File f = new File(url);
                is = new BufferedInputStream(new FileInputStream(f));
                this.imageCache.put(key, ImageIO.read(is));
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Find and returns the {@link InputStream} for the given name.<br>
     * By default, throws an {@link IOException}.<br>
     * <br>
     * The default behavior can be override by different way :<br>
     * 1) By declaring {@link InputStream} using an unique name<br>
     * 2) By declaring {@link Image} using an unique name<br>
     * 3) By override this method to retrieve the {@link InputStream}
     * 
     * @param name of the {@link Image}
     * @return stream to load the image for the given name
     */
    protected InputStream openImage(String name) throws IOException {
        throw new IOException("Can't find Image: " + name);
    }

    /**
     * Load the image
     * 
     * @param key name of the requested {@link Image}
     * @return the {@link Image} or null if not declared
     */
    protected RenderedImage loadImage(String key) {
        RenderedImage image = this.imageCache.get(key);
        if (image == null) {
            try (InputStream is = openImage(key)) {
                if (is != null) {
                    image = ImageIO.read(is);
                    this.imageCache.put(key, image);
                } else {
                    image = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    @Override
    public ImageInfo getImageInfo(String key) {
        RenderedImage image = loadImage(key);
        if (image != null) {
            return new ImageInfo("Unknown", image.getWidth(), image.getHeight());
        } else {
            return new ImageInfo("Unknown", 0, 0);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getImage(String key, Class<T> imageClass) {
        if (Image.class.isAssignableFrom(imageClass)) {
            return (T) loadImage(key);
        } else if (RenderedImage.class.isAssignableFrom(imageClass)) {
            return (T) loadImage(key);
        } else {
            return null; // Not supported
        }
    }
}
