/*
 * Reads a stream header field by field through a StreamReader, and the static read factory is the
 * only way to build one. The order is fixed: magic string, version int, two version strings, four
 * ints, a per-level table that is skipped, then ints whose presence depends on the version.
 * Finally the underlying stream is skipped forward to headerSize, so the caller's stream is left
 * where the header ends. The parsed values are exposed only through getters.
 */
package com.nordanix.plugins.assetbundles;

import java.io.IOException;
import java.io.InputStream;

public final class StreamHeader {
	private int minimumStreamedBytes;
	private int headerSize;
	private int streamVersion;
	private int numberOfLevelsToDownloadBeforeStreaming;
	private int levelCount;
	private int completeFileSize;
	/**
	 * Stays -1 when the stream version is below 3, because that field is then absent.
	 */
	private int fileInfoHeaderSize = -1;
	private String magic;
	private String unityVersion;
	private String unityRevision;

	private StreamHeader() {
	}

	public static StreamHeader read(InputStream s)
		throws IOException, BadDataException
	{
		StreamHeader header = new StreamHeader();
		header.readImpl(s);
		return header;
	}

	public String getMagic() {
		return magic;
	}

	public boolean isCompressed() {
		// Exact comparison; magic is non-null after read, because readString either returns a
		// string or throws.
		return magic.equals("UnityWeb");
	}

	public int getStreamVersion() {
		return streamVersion;
	}

	public String getUnityVersion() {
		return unityVersion;
	}

	public String getUnityRevision() {
		return unityRevision;
	}

	public int getMinimumStreamedBytes() {
		return minimumStreamedBytes;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public int getNumberOfLevelsToDownloadBeforeStreaming() {
		return numberOfLevelsToDownloadBeforeStreaming;
	}

	public int getLevelCount() {
		return levelCount;
	}

	public int getCompleteFileSize() {
		return completeFileSize;
	}

	public int getFileInfoHeaderSize() {
		return fileInfoHeaderSize;
	}

	private void readImpl(InputStream s) throws IOException, BadDataException {
		StreamReader r = new StreamReader(s);

		magic = r.readString();
		streamVersion = r.readInt();
		unityVersion = r.readString();
		unityRevision = r.readString();

		minimumStreamedBytes = r.readInt();
		headerSize = r.readInt();
		numberOfLevelsToDownloadBeforeStreaming = r.readInt();
		// The level count sizes the skipped table at two ints per level, so 3 levels skip 24
		// bytes.
		levelCount = r.readInt();

		// Skip two ints per level.
		r.skip(levelCount * 4 * 2);

		// Version 1 reads neither int, version 2 adds completeFileSize, and version 3 or higher
		// also adds fileInfoHeaderSize.
		if (streamVersion >= 2) {
			completeFileSize = r.readInt();

			if (streamVersion >= 3) {
				fileInfoHeaderSize = r.readInt();
			}
		}

		// Skip to the end of the header.
		s.skip(headerSize - r.getPosition());
	}
}
