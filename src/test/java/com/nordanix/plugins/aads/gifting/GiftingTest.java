/*
 * Robolectric tests for the gifting plugin, run against a JDK HttpServer on a free loopback port.
 * The server has three paths: the campaign list, whose body the tests swap through a volatile
 * field; PNG images, counted per request; and the code endpoint, which records each posted JSON
 * body and answers from a queue of canned replies, or "OK|gems|10" when the queue is empty. Before
 * each test, Gifting is initialised with the server's URL and with callbacks that log to a
 * synchronized list, because handler threads and the code under test may write from threads other
 * than the test's. Tests launch GiftingActivity from the launcher's recorded intent, then poll
 * with waitFor, which runs the main looper, until loading or redeeming shows up.
 */
package com.nordanix.plugins.aads.gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.R;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Gifting as Unity calls it; the game's gifting server is served on loopback at the URL given to init. */
@RunWith(RobolectricTestRunner.class)
public class GiftingTest {
	private UnityLauncherActivity activity;
	private HttpServer server;
	private String base;
	private byte[] png;
	/**
	 * Read on the server's handler thread and changed by tests; null makes /Campaigns/ answer 404
	 * with an empty body.
	 */
	private volatile String campaigns;
	/**
	 * Counts every /img/ request, so a test can tell an image served from the cache from one
	 * downloaded again.
	 */
	private final AtomicInteger imageRequests = new AtomicInteger();
	/**
	 * Each code request takes one reply from this queue.
	 */
	private final Queue<String> replies = new ConcurrentLinkedQueue<>();
	/**
	 * Every body posted to /Gifting_Code/, parsed, in arrival order.
	 */
	private final List<JSONObject> posted = Collections.synchronizedList(new ArrayList<>());
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());

	private void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
		// length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// A 48×48 bitmap, compressed to PNG; its byte length is given as each image's size in the
		// campaign JSON, so downloads match the sizes the code is told to expect.
		Bitmap campaignImage = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		campaignImage.eraseColor(0xFFE53935); // the campaign's art: one solid square that shows
		campaignImage.compress(Bitmap.CompressFormat.PNG, 100, image);
		png = image.toByteArray();
		// Port 0 takes any free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Campaigns/", exchange -> reply(exchange, campaigns == null ? 404 : 200,
				campaigns == null ? new byte[0] : campaigns.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/img/", exchange -> {
			imageRequests.incrementAndGet();
			reply(exchange, 200, png);
		});
		server.createContext("/Gifting_Code/", exchange -> {
			try {
				posted.add(new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
			} catch (Exception e) {
				// A body that isn't JSON is rethrown as IOException, the only checked exception a
				// handler may throw.
				throw new IOException(e);
			}
			String r = replies.poll();
			reply(exchange, 200, (r == null ? "OK|gems|10" : r).getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set only after base exists, because the campaign JSON embeds base in its image URLs.
		campaigns = campaignsJson("Spring");

		AAdsPlatformEnvironment env = () -> activity;
		Gifting.init(env, new Gifting.Callbacks() {
			public void onGiftingSuccess(String uniqueIdentifier) {
				received.add("success " + uniqueIdentifier);
			}

			public void onGiftingFailure(String uniqueIdentifier) {
				received.add("failure " + uniqueIdentifier);
			}

			public void onCloseGifting() {
				received.add("close");
			}

			public void onCampaignClicked(String campaignName) {
				received.add("campaign " + campaignName);
			}
		}, base + "/", "google");
		// RedeemedCodeMap is static, so it is cleared to stop codes redeemed in one test from
		// counting as used in another; the wallet id is cleared because one test sets it and
		// idtype depends on it.
		Gifting.RedeemedCodeMap.clear();
		Gifting.setGWalletID(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
		Gifting.destroy();
	}

	/**
	 * One campaign, id 1, with a small and a large image under /img/ named after it, each declared
	 * with the PNG's real size; two images per campaign is why a full cache holds two files.
	 */
	private String campaignsJson(String name) {
		return "[{\"id\": 1, \"name\": \"" + name + "\", \"endTime\": 0, \"imageSmall\": \"" + base + "/img/" + name
				+ "-s.png\", \"imageSizeSmall\": " + png.length + ", \"imageLarge\": \"" + base + "/img/" + name
				+ "-l.png\", \"imageSizeLarge\": " + png.length + "}]";
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, running the main looper each round so UI changes posted
	 * from other threads are applied; the last idle and assert fail the test if the condition
	 * never held.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Robolectric records the started intent instead of starting the screen, so the screen is
	 * built from it.
	 */
	private GiftingActivity launch() {
		Gifting.launch();
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(GiftingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private static LinearLayout list(GiftingActivity screen) {
		return screen.findViewById(R.id.gifting_campaigns);
	}

	/**
	 * True once the list has exactly one row whose first child, an image view, has a drawable,
	 * that is, once the campaign's image has loaded.
	 */
	private static boolean listed(GiftingActivity screen) {
		LinearLayout list = list(screen);
		return list.getChildCount() == 1
				&& ((ImageView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getDrawable() != null;
	}

	private static String message(GiftingActivity screen) {
		return ((TextView) screen.findViewById(R.id.gifting_message)).getText().toString();
	}

	private void redeem(GiftingActivity screen, String code) throws InterruptedException {
		// The callback count before this redeem, so waitFor can spot the new answer.
		int answers = received.size();
		((EditText) screen.findViewById(R.id.gifting_code)).setText(code);
		screen.findViewById(R.id.gifting_redeem).performClick();
		// the request's thread ends too: its message is posted after the callback, and Redeem ignores a code while
		// one is sent
		waitFor(() -> received.size() > answers && httpDone());
	}

	/**
	 * The image cache folder under external storage; listFiles gives null if it doesn't exist.
	 */
	private File[] cachedImages() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName()
				+ "/files/tmp").listFiles();
	}

	@Test
	public void aCodeForACampaignIsRedeemedOnce() throws Exception {
		// The country comes from the SIM's ISO code, lower-cased: "DE" becomes "de".
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("DE");
		assertEquals("de", Gifting.getCurrentCountryISO());
		Gifting.setGWalletID("wallet-1");
		GiftingActivity screen = launch();
		waitFor(() -> listed(screen));
		assertEquals("Spring", ((TextView) ((LinearLayout) list(screen).getChildAt(0)).getChildAt(1)).getText());

		// Clicking the row selects the campaign and reports "campaign Spring".
		list(screen).getChildAt(0).performClick();
		redeem(screen, "GIFT1");
		assertEquals("Code redeemed: 10 received", message(screen));
		redeem(screen, "GIFT1");
		assertEquals("This code was already used", message(screen));
		// A success reports code|campaign|currency|amount|country; a failure reports code|error
		// number|reason|country.
		assertEquals(List.of("campaign Spring", "success GIFT1|Spring|gems|10|de",
				"failure GIFT1|-1|gifting_code_used|de"), received);
		JSONObject post = posted.get(0);
		// With a wallet id set, the post carries it as id with idtype "g", along with campaign id
		// 1, the country and the build.
		assertEquals("GIFT1 wallet-1 g 1 de google", post.getString("code") + " " + post.getString("id") + " "
				+ post.getString("idtype") + " " + post.getLong("campaign") + " " + post.getString("country") + " "
				+ post.getString("build"));

		// Both redeems were posted before this, so markUsed's post is the third.
		Gifting.markUsed("GIFT1");
		waitFor(() -> posted.size() == 3);
		assertTrue(posted.get(2).getBoolean("used"));
		// The mass ping adds ten more posts: 3 + 10 = 13.
		Gifting.massPingServer();
		waitFor(() -> posted.size() == 13);

		screen.findViewById(R.id.gifting_close).performClick();
		assertTrue(screen.isFinishing());
		// After campaign, success and failure, "close" is the fourth callback.
		assertEquals("close", received.get(3));
	}

	@Test
	public void eachServerAnswerIsMappedAsRedeemMapsIt() throws Exception {
		assertEquals("", Gifting.getCurrentCountryISO()); // no SIM and no location
		GiftingActivity screen = launch();
		waitFor(() -> listed(screen));
		list(screen).getChildAt(0).performClick();
		// One reply for each of CODE0 to CODE6, in order.
		replies.addAll(List.of("USED", "TIMEOUT", "DATABASE", "REGION", "OK|gems", "HELLO", ""));
		for (int i = 0; i < 7; i++) {
			redeem(screen, "CODE" + i);
		}
		redeem(screen, " ");
		// With the server gone, CODE9 cannot connect at all.
		server.stop(0);
		redeem(screen, "CODE9");
		List<String> codes = new ArrayList<>();
		// The first entry is the campaign click; for each failure after it, the second field is
		// its error number.
		for (String r : received.subList(1, received.size())) {
			codes.add(r.split("\\|")[1]);
		}
		// USED gives -1, TIMEOUT -3, DATABASE -7, REGION -2, a reply cut short, an unknown word
		// and an empty reply each -7, a blank code -6, and no connection -7.
		assertEquals(List.of("-1", "-3", "-7", "-2", "-7", "-7", "-7", "-6", "-7"), codes);
		assertEquals("Could not reach the gift server", message(screen));
		// No wallet id was set in this test, so idtype is "a".
		assertEquals("a", posted.get(0).getString("idtype"));
	}

	@Test
	public void campaignImagesAreCachedAndFetchedAgainWhenTheirSizeIsWrong() throws Exception {
		GiftingActivity screen = launch();
		// The first launch downloads both images, which makes two files and two requests.
		waitFor(() -> listed(screen) && cachedImages().length == 2 && imageRequests.get() == 2);
		screen.finish();
		GiftingActivity second = launch();
		waitFor(() -> listed(second));
		// The second launch lists the campaign from the cache without asking the server.
		assertEquals(2, imageRequests.get());

		try (RandomAccessFile cut = new RandomAccessFile(cachedImages()[0], "rw")) {
			// Cut to one byte, the file no longer matches its declared size, so the next launch
			// downloads that image alone: 2 + 1 = 3 requests.
			cut.setLength(1);
		}
		GiftingActivity third = launch();
		waitFor(() -> listed(third) && imageRequests.get() == 3);

		// The new campaign's two images bring requests to 5, and every file left in the cache is
		// checked, by its Base64-decoded name, to belong to Summer.
		campaigns = campaignsJson("Summer"); // Spring's images are dropped
		GiftingActivity fourth = launch();
		waitFor(() -> listed(fourth) && imageRequests.get() == 5);
		for (File f : cachedImages()) {
			assertTrue(new String(android.util.Base64.decode(f.getName(), android.util.Base64.DEFAULT)).startsWith("http/Summer"));
		}

		// A body that isn't JSON leaves no campaigns, and the screen says so.
		campaigns = "not json";
		GiftingActivity fifth = launch();
		waitFor(() -> message(fifth).equals("No gift campaigns now"));
		assertNotNull(fifth);
	}

	private static boolean httpDone() {
		// getAllStackTraces covers only live threads, so this is true once no thread named
		// gifting-http is running.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("gifting-http"));
	}

	@Test
	public void aCampaignMissingAFieldIsNoCampaign() throws Exception {
		// A campaign with only id and name, lacking the image and end-time fields, is not listed.
		campaigns = "[{\"id\": 1, \"name\": \"Spring\"}]";
		GiftingActivity screen = launch();
		waitFor(() -> message(screen).equals("No gift campaigns now"));
	}

	@Test
	public void imagesWithAQueryInTheirUrlAreCached() throws Exception {
		// The query string is appended to both image URLs; both must still end up as cached files.
		campaigns = campaignsJson("Spring").replace(".png", ".png?v=2");
		GiftingActivity screen = launch();
		waitFor(() -> httpDone() && listed(screen) && cachedImages().length == 2);
	}

	@Test
	public void downloadedImagesAreClosed() throws Exception {
		GiftingActivity screen = launch();
		waitFor(() -> httpDone() && listed(screen));
		String dir = cachedImages()[0].getParentFile().getCanonicalPath();
		// Every descriptor open in this process is read through /proc/self/fd (Linux only), and
		// none may point into the image cache folder; a descriptor closed between listing and
		// reading throws IOException and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(dir));
			} catch (IOException closedMeanwhile) {
			}
		}
	}
}
