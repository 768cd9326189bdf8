/*
 * Parses a directory of named entries from a stream: a big-endian entry count, then for each entry
 * a zero-terminated name followed by start and size ints. The entries are kept in three parallel
 * lists that share one index. After reading, the static factory skips ahead to the smallest start
 * offset, counted from where reading began, so the first entry's data can be read next.
 */
package com.nordanix.plugins.assetbundles;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DirectoryHeader {
	private final List<String> names = new ArrayList<String>();
	private final List<Integer> starts = new ArrayList<Integer>();
	private final List<Integer> sizes = new ArrayList<Integer>();

	private DirectoryHeader() {
	}

	public static DirectoryHeader read(InputStream s)
		throws IOException, BadDataException
	{
		DirectoryHeader header = new DirectoryHeader();
		header.readImpl(s);
		return header;
	}

	public int getFileCount() {
		return names.size();
	}

	public String getFileName(int i) {
		return names.get(i);
	}

	public int getStart(int i) {
		return starts.get(i);
	}

	public int getSize(int i) {
		return sizes.get(i);
	}

	private void readImpl(InputStream s) throws IOException, BadDataException {
		StreamReader r = new StreamReader(s);

		// Starts at MAX_VALUE so that the first entry's start always replaces it; with zero
		// entries it stays at MAX_VALUE.
		int earliestOffset = Integer.MAX_VALUE;
		int numDataBlocks = r.readInt();
		for (int i = 0; i < numDataBlocks; ++i) {
			String name = r.readString();
			int start = r.readInt();
			int size = r.readInt();
			if (start < earliestOffset) {
				earliestOffset = start;
			}

			names.add(name);
			starts.add(start);
			sizes.add(size);
		}

		// Advance to the first file's data.
		int pos = r.getPosition();
		// Two entries named "a" and "b" end the directory at byte 4 + 2 * (2 + 8) = 24, so a
		// smallest start of 40 skips 16 bytes.
		r.skip(earliestOffset - pos);
	}
}
