package com.lanvebex.elorn.ngcwmf;

import java.io.IOException;
import java.io.InputStream;

// delegate safely upto read exactly size bytes from stream
public class BoundedInputStream extends InputStream {

	/**
	 * Bulk reads and skip() use the InputStream defaults, which call read(), so count tracks every
	 * byte consumed.
	 */
	final InputStream stream;
	final int size;

	int count = 0;
	public boolean withPrematureEofException = true;
	public boolean withBoundaryException = false;
	
	public BoundedInputStream(final InputStream stream, final int size) throws IOException {
		// Size 0 is allowed and gives a stream that is at its end at once.
		if (size < 0) {
			throw new IOException("Stream boundary cannot be negative");
		}
		this.stream = stream;
		this.size = size;
	}

	/**
	 * Skip until boundary
	 * @return true if it reached end of bounded stream
	 * @throws IOException
	 */
	public boolean skipUntilBoundary() throws IOException {
		// count is not advanced here, so available() still reports the pre-skip remainder. False
		// means the underlying skip stalled before the bound.
		long to_skip = this.size - this.count;
		long avail;
		// skip anyway until bounds is reached
		while (to_skip > 0) {
			avail = stream.skip(to_skip);
			if (avail == 0) {
				return false;
			}
			to_skip -= avail;
		}
		return to_skip == 0;
	}
	
	@Override
	public int read() throws IOException {
		if (this.count < this.size) {
			final int code = stream.read();
			// With the flag off, -1 is returned and count still advances.
			if (code == -1 && this.withPrematureEofException) {
				throw Utils.unexpectedEnd();
			}
			this.count += 1;
			return code;
		} else if (this.withBoundaryException) {
			throw new IOException("Reach bounded stream limit");
		} else {
			return -1;
		}
	}

	@Override
	public int available() {
		// Remaining bytes before the bound, not what the underlying stream can deliver.
		return this.size - this.count;
	}

}
