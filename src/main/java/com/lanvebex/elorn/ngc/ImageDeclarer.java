/*
 * Declares an image under a name, either from a URL string or from an input stream whose reading
 * may throw IOException.
 */
package com.lanvebex.elorn.ngc;

import java.io.IOException;
import java.io.InputStream;

public interface ImageDeclarer {

    void declareImageFromUrl(String name, String url);

    void declareImage(String name, InputStream in) throws IOException;
}
