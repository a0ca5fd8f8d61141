package com.lanvebex.elorn.imagemisc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Base64 encoding and decoding for data URLs.
 */
public class Base64 {

	/** The standard base64 alphabet. */
	public static final char[] ALPHABET_ASCII = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/** Decode table indexed by character: the 6-bit value, or -1 for a character outside the alphabet. */
	public static final int[] ALPHABET_ASCII_DECODER = createDecoder(ALPHABET_ASCII);

	private static int[] createDecoder(char[] alphabet) {
		int[] decoder = new int[128];
		Arrays.fill(decoder, -1);
		for (int i = 0; i < alphabet.length; i++) {
			decoder[alphabet[i]] = i;
		}
		return decoder;
	}

	/**
	 * Appends the padded base64 encoding of the stream's content to sb. The stream is not closed.
	 */
	public static void encodeData(InputStream in, StringBuilder sb, char[] alphabet) throws IOException {
		byte[] group = new byte[3];
		int n;
		while ((n = readGroup(in, group)) > 0) {
			int bits = (group[0] & 0xff) << 16 | (n > 1 ? (group[1] & 0xff) << 8 : 0) | (n > 2 ? group[2] & 0xff : 0);
			sb.append(alphabet[bits >> 18 & 0x3f]);
			sb.append(alphabet[bits >> 12 & 0x3f]);
			sb.append(n > 1 ? alphabet[bits >> 6 & 0x3f] : '=');
			sb.append(n > 2 ? alphabet[bits & 0x3f] : '=');
		}
	}

	private static int readGroup(InputStream in, byte[] group) throws IOException {
		int n = 0;
		while (n < group.length) {
			int read = in.read(group, n, group.length - n);
			if (read < 0) {
				break;
			}
			n += read;
		}
		return n;
	}

	/**
	 * Decodes the base64 data that follows the first ',' of a data URL.
	 */
	public static byte[] decodeDataFromURL(String url, int[] decoder) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(url.length() * 3 / 4);
		int bits = 0;
		int nbBits = 0;
		for (int i = url.indexOf(',') + 1; i < url.length(); i++) {
			char c = url.charAt(i);
			int value = c < decoder.length ? decoder[c] : -1;
			if (value < 0) {
				continue; // padding and white space
			}
			bits = bits << 6 | value;
			nbBits += 6;
			if (nbBits >= 8) {
				nbBits -= 8;
				out.write(bits >> nbBits & 0xff);
			}
		}
		return out.toByteArray();
	}

	public static String encodeToDataURL(byte[] data, String mimeType) {
		StringBuilder sb = new StringBuilder(data.length * 4 / 3 + 32);
		sb.append("data:").append(mimeType).append(";base64,");
		try {
			encodeData(new ByteArrayInputStream(data), sb, ALPHABET_ASCII);
		} catch (IOException e) {
			throw new IllegalStateException(e); // not thrown by an in-memory stream
		}
		return sb.toString();
	}
}
