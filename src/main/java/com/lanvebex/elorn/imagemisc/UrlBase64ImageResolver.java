/*
 * Maps image keys to strings for drawing and to ImageInfo headers, and keeps the two in separate
 * caches. declareImage turns raw bytes into a base64 data URL. declareImageFromUrl stores the
 * given URL unchanged and reads only its header. getImage and getImageInfo fall back to openImage
 * for keys that are not cached. Failures are printed and leave the affected cache without an entry
 * rather than throwing.
 */
package com.lanvebex.elorn.imagemisc;

import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlBase64ImageResolver implements ImageResolver, ImageDeclarer {
    /**
     * Key to a data URL or a declared URL string, as returned by getImage.
     */
    protected Map<String,String> imageCache = new HashMap<String, String>();
    /**
     * Key to header info. This map is filled independently, so a key can be in one map and not the
     * other.
     */
    protected Map<String,ImageInfo> imageHeaderCache = new HashMap<String, ImageInfo>();

    public void clearCache() {
        imageCache.clear();
        imageHeaderCache.clear();
    }

    /**
     * Source for keys that are not cached. This one throws for every name, so such keys end up
     * with "Unknown" info and a null image unless a subclass supplies streams.
     */
    protected InputStream openImage(String imageName) throws IOException {
        throw new IOException("Can't find Image: "+imageName);
    }

    @Override
    public void declareImage(String key, InputStream stream) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int nb_read;
            // Reads until the stream is exhausted; the stream is not closed here.
            while((nb_read=stream.read(buf))>0) {
                byteArrayOutputStream.write(buf,0, nb_read);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            ImageInfo imageInfo = ImageInfoReader.extractImageInfo(new ByteArrayInputStream(data));
            // The header is cached before encoding, so an IOException during encoding leaves the
            // info cached with no data URL.
            imageHeaderCache.put(key,imageInfo);

            // Base64 grows data by about four thirds, so 3000 bytes become 4000 characters; this
            // sizes the builder close to its final length.
            StringBuilder sb = new StringBuilder(data.length*4/3);
            sb.append("data:image/"+imageInfo.format+";base64,");
            Base64.encodeData(new ByteArrayInputStream(data),sb,Base64.ALPHABET_ASCII);
            String dataUrl = sb.toString();
            imageCache.put(key, dataUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void declareImageFromUrl(String key, String urlString) {
        // The string is stored unchanged, so getImage returns the URL itself rather than a data
        // URL.
        imageCache.put(key, urlString);
        if( urlString.startsWith("data:") ) {
            // Extract the image info
            byte[] imageData = Base64.decodeDataFromURL(urlString, Base64.ALPHABET_ASCII_DECODER);
            try {
                imageHeaderCache.put(key,ImageInfoReader.extractImageInfo(new ByteArrayInputStream(imageData)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            InputStream stream=null;
            try{
                URL url = new URL(urlString);
                stream = url.openStream();
            } catch (Exception e) {
                try {
                    stream = new FileInputStream(urlString);
                } catch (FileNotFoundException fileNotFoundException) {
                    fileNotFoundException.printStackTrace();
                }
            }
            // If both attempts failed, no header is cached, and getImageInfo later retries through
            // openImage.
            if( stream!=null ) {
                try {
                    imageHeaderCache.put(key,ImageInfoReader.extractImageInfo(stream));
                } catch (Exception streamException) {
                    streamException.printStackTrace();
                } finally  {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public ImageInfo getImageInfo(String key) {
        ImageInfo info = imageHeaderCache.get(key);
        if( info==null) {
            // try-with-resources skips closing when the stream is null.
            try (InputStream stream = openImage(key)) {
                if( stream!=null ) {
                    info = ImageInfoReader.extractImageInfo(stream);
                    imageHeaderCache.put(key, info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( info==null ) {
            // The placeholder is not cached, so each later call tries openImage again.
            return new ImageInfo("Unknown",0,0);
        }
        return info;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getImage(String key, Class<T> imageClass) {
        // Only String results are supported; any other class gets null.
        if( imageClass==String.class) {
            String result = imageCache.get(key);
            if( result == null) { // Cache missed... Build data URL
                try (InputStream stream = openImage(key)) {
                    // If the header is not cached, this may call openImage a second time, apart
                    // from the stream opened above.
                    ImageInfo imageInfo = getImageInfo(key);
                    if( stream!=null ) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("data:image/" + imageInfo.format + ";base64,");
                        Base64.encodeData(stream, sb, Base64.ALPHABET_ASCII);
                        result=sb.toString();
                        imageCache.put(key, result);
                        // Returning here still closes stream through the try. If the stream is
                        // null or opening fails, result stays null.
                        return (T) result;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return (T) result;
        }
        return null;
    }
}
