/*
 * Checks what GluNanigans sends to the Nanigans endpoint by catching each request URL through a
 * JVM-wide https handler that answers OK without a network. Before each test the Unity activity is
 * set up with ANDROID_ID "a1d" and the queue is emptied. requests(n) then collects n URLs and
 * asserts that nothing more arrives.
 */
package com.nordanix.plugins.astats.nanigans;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.astats.AStatsPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GluNanigansTest {
	private static final String NANIGANS = "https://api.nanigans.com/mobile.php?";
	private static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
	// the host's environment: the game's current activity
	private final AStatsPlatformEnvironment environment = () -> UnityPlayer.currentActivity;

	// The Nanigans server is not rebuilt: its requests are caught on their way out; other https goes on as before.
	@BeforeClass
	public static void catchNanigansRequests() throws Exception {
		// This URL is built before the factory is installed, so it keeps the JVM's default https
		// handler. Other hosts are reopened with it as the context URL, which gives the new URL
		// that same handler.
		URL jvmHttps = new URL("https://localhost/");
		// A JVM accepts this factory only once, and a second call throws an Error, hence
		// @BeforeClass. Returning null for other protocols keeps their default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws java.io.IOException {
				if (!url.getHost().equals("api.nanigans.com")) {
					return new URL(jvmHttps, url.toExternalForm()).openConnection();
				}
				// The URL is queued when the connection opens, before anything is read, so a test
				// sees it even if the answer is never read.
				sent.add(url.toExternalForm());
				return new URLConnection(url) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream("OK".getBytes());
					}
				};
			}
		});
	}

	@Before
	public void startGame() {
		Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
		sent.clear();
	}

	// the requests sent (in any order: each goes on its own thread) as "&name=value&...&", and then no more
	private static List<String> requests(int count) throws InterruptedException {
		List<String> got = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			String request = sent.poll(20, TimeUnit.SECONDS);
			assertNotNull(request);
			assertTrue(request, request.startsWith(NANIGANS));
			// Wrapping in & lets assertHas match whole pairs: "type=install" is looked for as
			// "&type=install&", which "&type=installed&" would not match.
			got.add("&" + request.substring(NANIGANS.length()) + "&");
		}
		// Waiting 500 ms with nothing arriving shows that no extra request followed.
		assertNull(sent.poll(500, TimeUnit.MILLISECONDS));
		return got;
	}

	private static void assertHas(String request, String... parameters) {
		for (String parameter : parameters) {
			assertTrue(request + " lacks " + parameter, request.contains("&" + parameter + "&"));
		}
	}

	@Test
	public void firstLaunchTracksInstallAndVisitThenEventsWithAValueOrADictionary() throws Exception {
		GluNanigans.init("", environment, true, false);
		List<String> opened = requests(2);
		// Install and visit go out on separate threads, so their order is detected rather than
		// assumed.
		boolean installFirst = opened.get(0).contains("&type=install&");
		assertHas(opened.get(installFirst ? 0 : 1), "type=install", "name=main", "user_id=a1d", "nan_aid=a1d",
				"nan_dt=and", "nan_os=35", "fb_app_id=123456789012345", "avers=1.0");
		assertHas(opened.get(installFirst ? 1 : 0), "type=visit", "name=dau", "user_id=a1d");

		GluNanigans.trackEvent("purchase", "gems", "1.99");
		assertHas(requests(1).get(0), "value=1.99", "type=purchase", "name=gems", "fb_app_id=123456789012345");

		Map<String, String[]> dict = new LinkedHashMap<>();
		dict.put("sku", new String[] {"gold & gems"});
		dict.put("items", new String[] {"sword", "shield", "bow"});
		GluNanigans.trackEvent("user", "bought", dict);
		// Values are form-encoded, with a space as + and & as %26. An array becomes indexed keys
		// items[0], items[1], items[2] in order.
		assertHas(requests(1).get(0), "sku=gold+%26+gems", "items[0]=sword&items[1]=shield&items[2]=bow",
				"type=user", "name=bought");
	}

	@Test
	public void laterLaunchTracksOnlyTheVisitUnderTheGivenUid() throws Exception {
		GluNanigans.init("player7", environment, false, false);
		assertHas(requests(1).get(0), "type=visit", "user_id=player7", "nan_aid=a1d");
		// The cast selects the String overload of trackEvent over the Map one.
		GluNanigans.trackEvent("user", "level", (String) null); // an event without revenue
		assertHas(requests(1).get(0), "type=user", "name=level");
	}

	@Test
	public void anEventWithoutTypeOrNameIsNotSent() throws Exception {
		GluNanigans.init("player7", environment, false, false);
		requests(1);
		GluNanigans.trackEvent(" ", "gems", "1");
		GluNanigans.trackEvent("purchase", "", "1");
		GluNanigans.trackEvent("purchase", "gems", new LinkedHashMap<>());
		// Only the third call is sent: the blank type and the empty name are dropped, while an
		// empty map still sends its event.
		assertHas(requests(1).get(0), "type=purchase", "name=gems");
	}
}
