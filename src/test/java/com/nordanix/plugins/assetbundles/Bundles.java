/*
 * Writes an uncompressed UnityRaw bundle in memory: a header, then a directory with each file's
 * name, offset and size, then all contents back to back. The header records its own length, so it
 * is first written to a throwaway stream only to measure it.
 */
package com.nordanix.plugins.assetbundles;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Builds uncompressed Unity asset bundles for the tests. */
public class Bundles {
	/** A "UnityRaw" bundle holding the given files, given as name, content, name, content... */
	public static byte[] bundle(String... namesAndContents) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		int headerSize = header(new DataOutputStream(new ByteArrayOutputStream()), 0);
		header(data, headerSize);

		// The directory holds a 4-byte count plus, per file, the name, a 0 byte and two ints.
		// Offsets count from the directory's start, so a single file "a" gives 4 + 1 + 1 + 8 = 14,
		// where its content begins. Lengths are character counts, which match the bytes written
		// only for ASCII text.
		int directorySize = 4;
		for (int i = 0; i < namesAndContents.length; i += 2) {
			directorySize += namesAndContents[i].length() + 1 + 8;
		}
		data.writeInt(namesAndContents.length / 2);
		int start = directorySize;
		for (int i = 0; i < namesAndContents.length; i += 2) {
			string(data, namesAndContents[i]);
			data.writeInt(start);
			data.writeInt(namesAndContents[i + 1].length());
			start += namesAndContents[i + 1].length();
		}
		for (int i = 1; i < namesAndContents.length; i += 2) {
			data.write(namesAndContents[i].getBytes(StandardCharsets.US_ASCII));
		}
		return out.toByteArray();
	}

	private static int header(DataOutputStream data, int headerSize) throws IOException {
		string(data, "UnityRaw");
		data.writeInt(3);
		string(data, "3.x.x");
		string(data, "4.5.0f6");
		data.writeInt(0);
		data.writeInt(headerSize);
		data.writeInt(1);
		data.writeInt(1);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0);
		return data.size();
	}

	private static void string(DataOutputStream data, String s) throws IOException {
		data.write(s.getBytes(StandardCharsets.US_ASCII));
		data.write(0);
	}
}
