/*
 * Resolves image IDs to raw bytes, data URLs, URL objects, decoded images, or format and size.
 * declareImage reads and stores the bytes at once, while declareImageFromUrl stores only the
 * location. getImageContent then decodes "data:" IDs inline, prefers stored bytes, and otherwise
 * reads the declared location. The public getters print any failure and return null or an
 * "Unknown" 0x0 result instead of throwing.
 */
package com.lanvebex.elorn.imagemisc;

import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class BaseImageResolver implements ImageDeclarer, ImageResolver {
	protected Map<String, byte[]> contentCache = new HashMap<>();
	protected Map<String, String> urlCache = new HashMap<>();
	/**
	 * When false, an ID known only by URL is returned as that URL rather than fetched and embedded
	 * as a data URL.
	 */
	protected boolean embeddedImageInUrl = true;
	
	public void setEmbeddedImageInUrl(boolean embeddedImageInUrl) {
		this.embeddedImageInUrl = embeddedImageInUrl;
	}
	
	public void clearCache() {
		contentCache = new HashMap<>();
		urlCache = new HashMap<>();
	}

	@Override
	public void declareImage(String imageID, InputStream is) throws IOException {
		// The stream is read to its end here, and this class does not close it.
		contentCache.put(imageID, extractContent(is));
	}

	@Override
	public void declareImageFromUrl(String imageID, String url) {
		urlCache.put(imageID, url);
	}
	
	@Override
	public ImageInfo getImageInfo(String imageID) {
		try {
			byte[] iContent = getImageContent(imageID);
			if (iContent != null) {
				return ImageInfoReader.extractImageInfo(new ByteArrayInputStream(iContent));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new ImageInfo("Unknown", 0, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getImage(String imageID, Class<T> imageToken) {
		try {
			// Only String, URL, and Image or RenderedImage types and their subtypes are served;
			// any other token yields null.
			if (String.class == imageToken) {
				return (T) getImageUrl(imageID);
			}
			if (URL.class == imageToken) {
				return (T) new URL(getImageUrl(imageID));
			}
			if (Image.class.isAssignableFrom(imageToken) || RenderedImage.class.isAssignableFrom(imageToken)) {
				byte[] iContent = getImageContent(imageID);
				if (iContent == null) {
					return null;
				}
				return (T) ImageIO.read(new ByteArrayInputStream(iContent));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Bad image not mandatory
		}
		return null;
	}

	protected byte[] getImageContent(String imageID) throws IOException {
		if (imageID.startsWith("data:")) {
			return extractContent(imageID);
		}
		byte[] content = contentCache.get(imageID);
		if (content != null) {
			return content;
		}
		String url = urlCache.get(imageID);
		if (url != null) {
			// The result is not put in contentCache, so each call reads the location again.
			return extractContent(url);
		}
		return null;
	}
	
	protected String getImageUrl(String imageID) throws IOException {
		byte[] content = contentCache.get(imageID);
		//Not in content but got a valid URL
		if (content == null && !embeddedImageInUrl) {
			return urlCache.get(imageID);
		}
		if (content == null) {
			content = getImageContent(imageID);
			if (content == null) {
				return null;
			}
		}
		// The MIME type comes from header sniffing, so bytes of an unsupported format throw here.
		return Base64.encodeToDataURL(content, ImageInfoReader.extractImageInfo(new ByteArrayInputStream(content)).getMimeType());
	}
	
	protected static byte[] extractContent(String imageUrl) throws IOException {
		if (imageUrl.startsWith("data:")) { 
			return Base64.decodeDataFromURL(imageUrl, Base64.ALPHABET_ASCII_DECODER);
		} else if (imageUrl.indexOf(":") > 1) {
			try (InputStream is = new URL(imageUrl).openStream()) {
				return extractContent(is);
			}
		}
		//Assume local filepath
		return Files.readAllBytes(Paths.get(imageUrl));
	}
	
	protected static byte[] extractContent(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int nread = is.read(buf);
		while (nread != -1) {
			os.write(buf, 0, nread);
			nread = is.read(buf);
		}
		return os.toByteArray();
	}
}
