/*
 * Runs asset-bundle unpacking end to end under Robolectric and checks the parsers it depends on.
 * The unpack helper builds a task, runs it, and then drives the started UnpackerService by hand,
 * because Robolectric does not start services itself. It then polls the main looper until the
 * listener hears either finished or an error. The tests unpack into a fixup folder and move the
 * result into Unity's Shared cache with UnityUnpacker. They then check that later runs skip, redo
 * or clear work as the cache dictates.
 */
package com.nordanix.plugins.assetbundles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetBundlesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same cache folder the unpacker uses, so files left by one call are seen by the next.
	 */
	private final File cache = UnityUnpacker.cachePath(app);

	/** Unpacks the file as the launcher does, through UnpackerService, and returns what the listener heard. */
	private List<String> unpack(File file, String version) throws InterruptedException {
		List<String> heard = new ArrayList<>();
		UnpackAssetBundlesTask task = new UnpackAssetBundlesTask(app);
		task.setVersion(version, "tag");
		task.setFilePath(file);
		task.setCachePath(cache);
		task.addListener(new UnpackAssetBundlesTask.Listener() {
			public void onStarted(Object sender, boolean needsUnpacking) {
				heard.add("started " + needsUnpacking);
			}

			public void onUpdateProgress(Object sender, URI uri, long currentSize, long totalSize) {
				heard.add(currentSize + "/" + totalSize);
			}

			public void onError(Object sender, int error, String message) {
				heard.add("error " + error + " " + message);
			}

			public void onFinished(Object sender) {
				heard.add("finished");
			}
		});
		task.run();
		// The task only asks to start the service; the intent it sent is pulled from the shadow
		// application and run here.
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UnpackerService.class, start).create().startCommand(0, 1);
		// Up to 3000 rounds of 10 ms each, about 30 seconds, in which posted listener events are
		// run until finished or an error arrives.
		for (int i = 0; i < 3000 && !heard.contains("finished") && heard.stream().noneMatch(h -> h.startsWith("error")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return heard;
	}

	private File bundleFile(String name, byte[] content) throws Exception {
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	private static String sha1(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
		// %040x keeps leading zeros, so every digest is 40 hex digits long.
		return String.format("%040x", new BigInteger(1, d));
	}

	@Test
	public void fixupMovesTheUnpackedBundleIntoTheCache() throws Exception {
		File level = bundleFile("level.unity3d", Bundles.bundle("CAB-a", "first", "CAB-b", "second"));
		long size = level.length();
		// One progress event at the full size sits between started and finished.
		assertEquals(Arrays.asList("started true", size + "/" + size, "finished"), unpack(level, "1.0"));

		UnityUnpacker.init(app); // before Unity made its own cache folder
		// The folder name is the SHA-1 of the last path segment, with the query dropped, plus "@"
		// and the version, here "level.unity3d@2".
		UnityUnpacker.fixup("http://cdn.example/bundles/level.unity3d?v=2", 2);
		UnityUnpacker.destroy();

		File cached = new File(cache, "Shared/" + sha1("level.unity3d@2"));
		assertEquals("second", new String(Files.readAllBytes(new File(cached, "CAB-b").toPath())));
		// Moving the bundle into the cache leaves no fixup folder behind.
		assertFalse(new File(cache, "_fixups/level.unity3d").exists());
	}

	@Test
	public void cacheAndFixupsAreValidatedBeforeUnpacking() throws Exception {
		File level = bundleFile("level.unity3d", Bundles.bundle("CAB-a", "first"));
		File fixup = new File(cache, "_fixups/level.unity3d");
		unpack(level, "1.0");
		// A second unpack with the same version finds the fixup and does not unpack again.
		assertEquals("started false", unpack(level, "1.0").get(0)); // a valid fixup is kept

		fixup.renameTo(new File(cache, "moved"));
		assertEquals("started true", unpack(level, "1.0").get(0)); // a fixup whose folder is gone is redone

		new File(cache, "Shared").mkdirs();
		UnityUnpacker.init(app);
		UnityUnpacker.fixup(level.toURI().toString(), 0);
		UnityUnpacker.destroy();
		// With version 0, the hashed name has no "@" suffix.
		File cached = new File(cache, "Shared/" + sha1("level.unity3d"));
		assertTrue(cached.isDirectory());
		assertEquals("started false", unpack(level, "1.0").get(0)); // a cached bundle is not unpacked again

		// A new app version deletes the cached folders before unpacking again.
		assertEquals("started true", unpack(level, "2.0").get(0)); // another app version empties the cache
		assertFalse(cached.exists());
	}

	@Test
	public void badBundlesAreReported() throws Exception {
		File escaping = bundleFile("escaping.unity3d", Bundles.bundle("../../escaped", "evil"));
		List<String> heard = unpack(escaping, "1.0");
		// An entry name that climbs out of the target folder aborts the unpack with the exception
		// error code, and nothing is written outside.
		assertTrue(heard.toString(), heard.get(1).startsWith("error " + UnpackerService.ERROR_CODE_EXCEPTION));
		assertTrue(heard.get(1).contains("Invalid file name in asset bundle: ../../escaped"));
		assertFalse(new File(cache, "escaped").exists());

		byte[] whole = Bundles.bundle("CAB-a", "first");
		// 20 bytes stop inside the header, so the header read reports incomplete data.
		heard = unpack(bundleFile("short.unity3d", Arrays.copyOf(whole, 20)), "1.0");
		assertTrue(heard.toString(), heard.get(1).contains("Incomplete"));
		heard = unpack(bundleFile("cut.unity3d", Arrays.copyOf(whole, whole.length - 1)), "1.0");
		// One byte short, so the last entry's data runs out while it is being copied.
		assertTrue(heard.toString(), heard.get(1).contains("Unexpected end of data in CAB-a"));

		byte[] compressed = Bundles.bundle("CAB-a", "first");
		System.arraycopy("UnityWeb".getBytes(StandardCharsets.US_ASCII), 0, compressed, 0, 8);
		heard = unpack(bundleFile("web.unity3d", compressed), "1.0");
		// A bundle with the "UnityWeb" magic is finished without unpacking anything.
		assertEquals("finished", heard.get(heard.size() - 1)); // skipped, not unpacked
		assertFalse(new File(cache, "_fixups/web.unity3d/CAB-a").exists());
	}

	@Test
	public void headerAndDirectoryAreParsed() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(Bundles.bundle("CAB-a", "first", "CAB-b", "second"));
		StreamHeader header = StreamHeader.read(in);
		assertEquals("UnityRaw", header.getMagic());
		assertEquals("4.5.0f6", header.getUnityRevision());
		assertEquals(1, header.getLevelCount());
		DirectoryHeader directory = DirectoryHeader.read(in);
		assertEquals(2, directory.getFileCount());
		assertEquals("CAB-b", directory.getFileName(1));
		assertEquals(6, directory.getSize(1));
		// Entry data follows without gaps: "first" is 5 bytes, so the second entry starts 5 past
		// the first.
		assertEquals(directory.getStart(0) + 5, directory.getStart(1));
		byte[] data = new byte[11];
		// The entry data follows the directory directly in the stream.
		assertEquals(11, in.read(data));
		assertArrayEquals("firstsecond".getBytes(StandardCharsets.US_ASCII), data);

		BadDataException e = assertThrows(BadDataException.class,
				() -> StreamHeader.read(new ByteArrayInputStream("UnityRaw".getBytes(StandardCharsets.US_ASCII))));
		// The magic string has no terminating zero, so the read runs out at the end of the stream.
		assertEquals("Incomplete string: [UnityRaw] at 0", e.getMessage());
		e = assertThrows(BadDataException.class, () -> DirectoryHeader.read(new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, 'a', 0, 0 })));
		// The first four bytes give a count of one, and 'a' with its zero fills offsets 4 and 5.
		// The next integer therefore starts at 6 with only one byte left.
		assertEquals("Incomplete integer at 6", e.getMessage());
	}
}
