package com.lanvebex.elorn.imagemisc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes its data in ASCII85: every 4 bytes become 5 characters from '!', an all-zero group 'z'.
 * {@link #flush()} finishes the data with the last partial group and the end marker "~>".
 */
public class ASCII85OutputStream extends FilterOutputStream {

	private int group;
	private int count;

	public ASCII85OutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		group = group << 8 | (b & 0xff);
		if (++count == 4) {
			writeGroup(4);
		}
	}

	private void writeGroup(int nbBytes) throws IOException {
		if (nbBytes == 4 && group == 0) {
			out.write('z');
		} else {
			long value = (group & 0xffffffffL) << (8 * (4 - nbBytes));
			byte[] chars = new byte[5];
			for (int i = 4; i >= 0; i--) {
				chars[i] = (byte) ('!' + value % 85);
				value /= 85;
			}
			out.write(chars, 0, nbBytes + 1);
		}
		group = 0;
		count = 0;
	}

	@Override
	public void flush() throws IOException {
		if (count > 0) {
			writeGroup(count);
		}
		out.write('~');
		out.write('>');
		out.flush();
	}
}
