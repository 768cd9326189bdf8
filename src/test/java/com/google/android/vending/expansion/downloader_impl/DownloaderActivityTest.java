/*
 * Robolectric tests that drive DownloaderActivity from a launcher start to its outcome: a Unity
 * start, an upgrade dialog or a status text. Before each test a local HTTP server is started, and
 * a .gludebug file points PROPERTIES_URL and UPGRADE_URL at it. The server answers from the served
 * and modified maps, which the tests fill through serve(). A test stores encrypted properties or
 * serves an upgrade document, launches the activity, then polls with waitFor. waitFor idles the
 * main looper between checks, so results posted from background work are delivered.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.assetbundles.Bundles;
import com.nordanix.plugins.assetbundles.UnityUnpacker;
import com.nordanix.plugins.assetbundles.UnpackerService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Request path to response body. A path missing here gets a 404, so clearing this map makes
	 * both URLs unreachable.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Last-Modified time in epoch milliseconds for each path in served. The handler unboxes this
	 * value for every served path, so serve() always fills both maps together.
	 */
	private final Map<String, Long> modified = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		// Backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = served.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The timestamp is sent in RFC 1123 form in UTC. The nag tests pass a larger value
				// on each call (1000, 2000, 3000...), so each served upgrade document carries a
				// different time.
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(modified.get(path)).atZone(ZoneOffset.UTC)));
				// A HEAD request gets the headers with length -1, which HttpServer takes to mean
				// no body. A GET gets the exact body length and then the bytes.
				boolean head = "HEAD".equals(exchange.getRequestMethod());
				exchange.sendResponseHeaders(200, head ? -1 : body.length);
				if (!head) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			}
			// Ends the exchange on both the 404 and the 200 path.
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The keys are written to the root of external storage, so the activity's requests for
		// properties.dat and upgrade.xml reach this server.
		Files.write(new File(Environment.getExternalStorageDirectory(), ".gludebug").toPath(),
				("PROPERTIES_URL=" + base + "/properties.dat\nUPGRADE_URL=" + base + "/upgrade.xml\n")
						.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stopServer() {
		// Delay 0 stops the server at once, so the next test's server gets a new port.
		server.stop(0);
	}

	private void serve(String path, byte[] body, long lastModified) {
		served.put(path, body);
		modified.put(path, lastModified);
	}

	/**
	 * Checks first, then idles the main looper and sleeps 10 ms. It tries at most 3000 times,
	 * about 30 seconds, and then fails the test through the final assert if the condition still
	 * does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The build properties in the form of res/raw/properties. */
	static byte[] encrypt(String properties) throws Exception {
		// With PKCS5 padding the output grows to the next multiple of 16 bytes. For example, the
		// 18 characters of "BUILD_TAG=dynamic\n" become 32 bytes.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[] {
				-5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 }));
		// ISO-8859-1 gives exactly one byte for each character of the properties text.
		return cipher.doFinal(properties.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Writes the encrypted properties to the app's private files as properties-1.dat. The
	 * expansion-file tests use these to switch OBB handling on.
	 */
	private void setProperties(String properties) throws Exception {
		Files.write(app.getFileStreamPath("properties-1.dat").toPath(), encrypt(properties));
	}

	private static DownloaderActivity launch() {
		// A MAIN/LAUNCHER intent, as the home screen would send. setup() then runs create, start,
		// postCreate, resume and visible.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(DownloaderActivity.class, launcher).setup().get();
	}

	private static void assertUnityStarted(DownloaderActivity activity) throws InterruptedException {
		// Finishing comes before the check on the started activity. If no activity was started,
		// started is null and the test fails there.
		waitFor(activity::isFinishing);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityLauncherActivity.class.getName(), started.getComponent().getClassName());
	}

	private String statusText(DownloaderActivity activity) {
		// Resource ids and strings are looked up by name at run time, so these helpers avoid a
		// compile-time reference to the R class.
		int id = app.getResources().getIdentifier("id/statusText", null, app.getPackageName());
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String string(String name) {
		return app.getString(app.getResources().getIdentifier("string/" + name, null, app.getPackageName()));
	}

	@Test
	public void launchReachesUnity() throws Exception {
		assertUnityStarted(launch());
	}

	@Test
	public void newerDynamicPropertiesAreDownloadedAndWin() throws Exception {
		// The bundled build tag is "1" before any download.
		assertEquals("1", Helpers.GetProperty(app, "BUILD_TAG"));
		// The served document carries a later Last-Modified time, and after the launch its
		// BUILD_TAG replaces the bundled one.
		serve("/properties.dat", encrypt("BUILD_TAG=dynamic\n"), 1700000000000L);

		assertUnityStarted(launch());
		assertEquals("dynamic", Helpers.GetProperty(app, "BUILD_TAG"));
	}

	private AlertDialog nag(String frequency, long lastModified) throws Exception {
		// The document marks versionCode 1 as obsolete with the given frequency and a market
		// upgrade URL.
		serve("/upgrade.xml", ("<upgrade><obsolete versionCode=\"1\" frequency=\"" + frequency
				+ "\" upgradeURL=\"market://details?id=game\"/></upgrade>").getBytes(StandardCharsets.UTF_8),
				lastModified);
		// The shadow keeps the latest dialog across launches, so it is reset first. The wait then
		// sees only a dialog from this launch.
		ShadowAlertDialog.reset();
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String button(AlertDialog dialog, int which) {
		return dialog.getButton(which).getText().toString();
	}

	@Test
	public void upgradeNagFollowsTheFrequency() throws Exception {
		AlertDialog once = nag("once", 1000);
		assertEquals(string("upgrade_once"), shadowOf(once).getMessage().toString());
		assertEquals("Upgrade", button(once, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Launch", button(once, DialogInterface.BUTTON_NEGATIVE));
		// Launch dismisses the nag, and the start goes on.
		once.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second launch gets the same document with the same timestamp 1000 as the first.
		ShadowAlertDialog.reset();
		assertUnityStarted(launch()); // once is shown once only
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// "always" shows again and can still be skipped, while "force" offers only Exit.
		assertEquals("Launch", button(nag("always", 2000), DialogInterface.BUTTON_NEGATIVE));
		assertEquals("Exit", button(nag("force", 3000), DialogInterface.BUTTON_NEGATIVE));
		// Without a Wi-Fi connection "wififorce" can still be skipped. Once Wi-Fi is reported as
		// connected it offers Exit.
		assertEquals("Launch", button(nag("wififorce", 4000), DialogInterface.BUTTON_NEGATIVE));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("Exit", button(nag("wififorce", 5000), DialogInterface.BUTTON_NEGATIVE));

		AlertDialog upgrade = nag("always", 6000);
		// The positive button opens the upgradeURL. The Intent is read from the application
		// shadow, not from the activity shadow.
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=game", market.getDataString());
	}

	@Test
	public void enforcedUpgradeIsRememberedOnTheNextStart() throws Exception {
		AlertDialog enforce = nag("enforce", 1000);
		assertEquals("Exit", button(enforce, DialogInterface.BUTTON_NEGATIVE));
		enforce.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// An unreachable server still leads to a force dialog on the next launch, so the enforced
		// state was stored locally during the first run.
		served.clear(); // the upgrade server can't be reached any more
		ShadowAlertDialog.reset();
		DownloaderActivity next = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("upgrade_force"), shadowOf(dialog).getMessage().toString());
		// Exit finishes the activity without starting Unity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next.isFinishing());
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	private File obb() {
		// The OBB goes in the directory from Helpers.getSaveFilePath. Its parents are created so
		// the tests can write the file directly.
		File obb = new File(Helpers.getSaveFilePath(app), "main.obb");
		obb.getParentFile().mkdirs();
		return obb;
	}

	@Test
	public void missingExpansionFileShowsTheRefusedLicence() throws Exception {
		// The properties expect a 5-byte main OBB, but no file is written, so the activity has to
		// start a download.
		setProperties("BUILD_TAG=1\nOBB_ENABLED=true\nOBB_MAIN_FILENAME=main.obb\nOBB_MAIN_FILESIZE=5\n");
		ServiceController<GDownloaderService> service = Robolectric.buildService(GDownloaderService.class).create();
		// Robolectric only connects a bindService to a registered binder, so the service's own
		// binder is registered for its component before the launch.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GDownloaderService.class),
				service.get().onBind(null));

		DownloaderActivity activity = launch();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GDownloaderService.class.getName(), start.getComponent().getClassName());
		// The activity only asks for the start. The test delivers that Intent to the service
		// itself, with flags 0 and startId 1.
		service.withIntent(start).startCommand(0, 1);

		waitFor(() -> string("state_failed_unlicensed").equals(statusText(activity)));
		// After the failure the activity stays open to show the status instead of going on to
		// Unity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void presentExpansionFileIsValidatedAndTheStartGoesOn() throws Exception {
		setProperties("BUILD_TAG=1\nOBB_ENABLED=true\nOBB_MAIN_FILENAME=main.obb\nOBB_MAIN_FILESIZE=5\n");
		// A file whose length matches OBB_MAIN_FILESIZE=5 lets the start go on to Unity without a
		// download.
		Files.write(obb().toPath(), new byte[5]);

		DownloaderActivity activity = launch();
		assertUnityStarted(activity);
		assertEquals(string("text_validation_complete"), statusText(activity));
	}

	@Test
	public void assetBundlesAreUnpackedBeforeUnity() throws Exception {
		File obb = obb();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			// One bundle entry under bundles/ plus an empty readme.txt entry next to it in the
			// same archive.
			zip.putNextEntry(new ZipEntry("bundles/level1.unity3d"));
			zip.write(Bundles.bundle("CAB-level1", "level one", "CAB-level1.resS", "resources"));
			zip.putNextEntry(new ZipEntry("readme.txt"));
		}
		// OBB_MAIN_FILESIZE is taken from the archive after the try block has closed it, so it
		// matches the bytes on disk.
		setProperties("BUILD_TAG=1\nOBB_ENABLED=true\nUNPACK_ASSET_BUNDLES=true\nOBB_MAIN_FILENAME=main.obb\n"
				+ "OBB_MAIN_FILESIZE=" + obb.length() + "\n");

		DownloaderActivity activity = launch();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UnpackerService.class.getName(), start.getComponent().getClassName());
		// The activity starts UnpackerService, and the test creates the service and runs that
		// start command by hand.
		Robolectric.buildService(UnpackerService.class, start).create().startCommand(0, 1);

		assertUnityStarted(activity);
		assertEquals(string("state_unpacking_resources_completed"), statusText(activity));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(string("state_unpacking_resources_completed"),
				shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
		// The bundle's .resS resource is written under _fixups in the unpack cache, next to an
		// __info file.
		File fixup = new File(UnityUnpacker.cachePath(app), "_fixups/level1.unity3d");
		assertEquals("resources", new String(Files.readAllBytes(new File(fixup, "CAB-level1.resS").toPath())));
		assertTrue(new File(fixup, "__info").isFile());
	}
}
