/*
 * Wraps an InputStream in a DataInputStream to read big-endian ints and zero-terminated byte
 * strings. It tracks how many bytes have been consumed so callers can work out skips relative to a
 * header start. The position starts at the given header value, or 0, and each read or skip adds to
 * it.
 */
package com.nordanix.plugins.assetbundles;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader {
	private final DataInputStream dis;
	private final StringBuilder sb;
	private int position;

	public StreamReader(InputStream s) {
		this(s, 0);
	}

	/**
	 * The header argument seeds the position, so offsets can count bytes consumed before this
	 * reader existed.
	 */
	public StreamReader(InputStream s, int header) {
		dis = new DataInputStream(s);
		sb = new StringBuilder();
		position = header;
	}

	public int getPosition() {
		return position;
	}

	public String readString() throws IOException, BadDataException {
		// The builder is shared across calls, so it is cleared before each string.
		sb.delete(0, sb.length());

		int start = position;
		while (true) {
			int c = dis.read();
			if (c < 0) {
				String message = String.format(
					"Incomplete string: [%s] at %d",
					sb.toString(), start);
				throw new BadDataException(message);
			}

			// The terminating zero counts too, so reading "ab" advances the position by 3.
			++position;
			if (c == 0) {
				break;
			} else {
				// Each byte becomes one char in the range 0 to 255, with no multi-byte decoding.
				sb.append((char) c);
			}
		}

		return sb.toString();
	}

	public int readInt() throws IOException, BadDataException {
		try {
			int i = dis.readInt();
			position += 4;
			return i;
		} catch (EOFException e) {
			throw new BadDataException(String.format(
				"Incomplete integer at %d", getPosition()));
		}
	}

	public void skip(int count) throws IOException, BadDataException {
		try {
			dis.skip(count);
		} catch (EOFException e) {
			throw new BadDataException(String.format(
				"Failed to skip %d bytes at %d", count, getPosition()));
		}

		position += count;
	}
}
