/*
 * Extracts an uncompressed asset bundle stream into a directory, one output file per directory
 * entry, and then writes an "__info" summary file. unpack reads the stream header and then the
 * directory header, and copies each entry's bytes in stream order, skipping any gap between
 * entries. Each copied chunk reports overall byte progress to every registered listener.
 * resolveOutputFile keeps each entry's file inside the output directory.
 */
package com.nordanix.plugins.assetbundles;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class AssetBundleUnpacker {
    /**
     * Progress reported by this class never exceeds this fraction, reaching it only after the last
     * byte is copied.
     */
    private static final float UNPACK_PROGRESS_TOTAL = 0.95f;

    private final List<UnpackerProgressListener> listeners;

    public AssetBundleUnpacker() {
        listeners = new ArrayList<UnpackerProgressListener>();
    }

    public void addProgressListener(UnpackerProgressListener listener) {
        if (listener == null) {
            throw new ArgumentNullException("listener");
        }

        // A listener already present is not added again, so it receives each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeProgressListener(UnpackerProgressListener listener) {
        if (listener == null) {
            throw new ArgumentNullException("listener");
        }

        listeners.remove(listener);
    }

    // / <param name="stream">Includes header, directory and data.</param>
    public void unpack(InputStream stream, File outDir) throws IOException, BadDataException,
            NotSupportedException {
        StreamHeader streamHeader = StreamHeader.read(stream);

        // Compressed bundles are rejected before the directory header is read and before anything
        // is written.
        if (streamHeader.isCompressed()) {
            throw new NotSupportedException("Compressed asset bundles are not supported");
        }

        InputStream dataStream = stream;
        DirectoryHeader dirHeader = DirectoryHeader.read(dataStream);

        // A single 500 KiB buffer is reused for every chunk of every entry.
        byte[] buf = new byte[500 * 1024];
        int fileCount = dirHeader.getFileCount();
        int pos = 0;

        if (fileCount > 0) {
            // pos tracks the stream offset already consumed, taken as the first entry's start, so
            // the first skip is zero.
            pos = dirHeader.getStart(0);
        }

        int fullSize = 0;

        for (int i = 0; i < fileCount; i++) {
            // Total data size, used as the denominator for progress; with no entries the copy loop
            // never runs, so it is never divided by.
            fullSize += dirHeader.getSize(i);
        }

        int byteProgress = 0;

        for (int i = 0; i < fileCount; i++) {
            int start = dirHeader.getStart(i);
            // Skips any gap between the previous entry's end and this entry's start, so entries
            // are read in directory order. Example: entries at 100 (size 40) and 150 (size 10)
            // give skips of 0 and then 10.
            ByteStreams.skipFully(dataStream, start - pos);
            File fname = resolveOutputFile(outDir, dirHeader.getFileName(i));
            OutputStream outStream = new FileOutputStream(fname);

            try {
                int toCopy = dirHeader.getSize(i);

                // read may return fewer bytes than requested, so the loop repeats until exactly
                // toCopy bytes have been written.
                for (int copied = 0; copied < toCopy;) {
                    int toRead = Math.min(buf.length, toCopy - copied);
                    int bytesRead = dataStream.read(buf, 0, toRead);

                    if (bytesRead < 0) {
                        // End of stream is unexpected.
                        throw new BadDataException(String.format("Unexpected end of data in %s", dirHeader.getFileName(i)));
                    }

                    outStream.write(buf, 0, bytesRead);

                    copied += bytesRead;
                    byteProgress += bytesRead;
                    // Example: 50 of 100 total bytes copied gives 0.95 * 50 / 100 = 0.475.
                    notifyListenersProgressUpdate(UNPACK_PROGRESS_TOTAL * byteProgress / fullSize);
                }

                pos += toCopy;
            } finally {
                // The output file is closed even when a read fails, leaving a partial file behind.
                outStream.close();
            }
        }

        // The summary file is written only after all entries have been copied.
        OutputStream infoStream = new FileOutputStream(new File(outDir, "__info"));

        try {
            createInfo(dirHeader, infoStream);
        } finally {
            infoStream.close();
        }
    }

    /**
     * Rejects an entry name whose canonical path falls outside outDir, such as "../x", with
     * BadDataException.
     */
    private static File resolveOutputFile(File outDir, String name) throws IOException,
            BadDataException {
        File file = new File(outDir, name);
        String base = outDir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/out2/a" from matching the base "/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new BadDataException(String.format("Invalid file name in asset bundle: %s", name));
        }

        return file;
    }

    private void createInfo(DirectoryHeader dirHeader, OutputStream infoStream) throws IOException {
        PrintStream ps = new PrintStream(infoStream);

        // Writes one value per line: -1, the current time in milliseconds, the entry count, and
        // then each entry name in directory order.
        ps.println(-1);
        ps.println(System.currentTimeMillis());

        int fileCount = dirHeader.getFileCount();
        ps.println(fileCount);

        for (int i = 0; i < fileCount; i++) {
            ps.println(dirHeader.getFileName(i));
        }
    }

    private void notifyListenersProgressUpdate(float progress) {
        for (UnpackerProgressListener l : listeners) {
            l.onAssetBundleProgressUpdate(this, progress);
        }
    }
}
