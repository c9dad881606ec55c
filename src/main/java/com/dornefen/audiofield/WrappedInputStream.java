package com.dornefen.audiofield;

import java.io.InputStream;

/**
 * An InputStream over a byte array that can be started again on new data, so an encoder reading
 * from it can be fed one buffer at a time.
 */
public class WrappedInputStream extends InputStream {
	private byte[] data;
	private int position;

	public WrappedInputStream(byte[] data) {
		renew(data);
	}

	/**
	 * Starts the stream again at the beginning of the given data.
	 */
	public void renew(byte[] data) {
		this.data = data;
		position = 0;
	}

	@Override
	public int read() {
		if (position >= data.length) {
			return -1;
		}
		return data[position++] & 0xff;
	}
}
