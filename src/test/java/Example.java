/*
 * Drives the whole app under Robolectric. A local HTTP server that answers 404 to everything, plus
 * a .gludebug file, point the launcher's property and upgrade URLs at this machine. A loop pumps
 * the main looper, runs each service that is started and prints new status text and dialogs until
 * DownloaderActivity starts UnityLauncherActivity. The stats, purchase, ads and social plugins are
 * then called as Unity's scripts would call them, each is fed its screen results, and what comes
 * back is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Request;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.facebook.FacebookImpl;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Android's part (and, below, Unity's) and prints each step it sees.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * How many ShadowLog entries were already looked at, so each printLogs prints only the new
	 * ones.
	 */
	private int logsShown;

	private void printLogs() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
			// Only these two tags are printed; the other entries still count as shown.
			if (item.tag.equals("DownloaderActivity") || item.tag.equals(UnityPlayer.TAG)) {
				System.out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		logsShown = ShadowLog.getLogs().size();
	}

	/** Runs a call as Unity's scripts do, from Unity's own thread, while the UI thread runs here. */
	private static void onUnityThread(Runnable call) throws InterruptedException {
		Thread unityThread = new Thread(call);
		unityThread.start();
		// Idling the main looper while Unity's thread runs lets a call that waits for the UI
		// thread finish instead of deadlocking, and the last idle runs whatever it posted at the
		// end.
		while (unityThread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The vendor's properties and upgrade servers are not rebuilt: .gludebug points them at this machine,
		// where a server has no newer properties and no upgrade file.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The file's two keys point both URLs at this server.
		Files.write(new File(Environment.getExternalStorageDirectory(), ".gludebug").toPath(),
				("PROPERTIES_URL=" + base + "/properties.dat\nUPGRADE_URL=" + base + "/upgrade.xml\n")
						.getBytes(StandardCharsets.UTF_8));

		System.out.println("Android starts the launcher: DownloaderActivity");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, as a launch would.
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, launcher).setup().get();
		// The view is looked up by resource name, so a layout without statusText leaves the status
		// unprinted.
		int statusId = app.getResources().getIdentifier("id/statusText", null, app.getPackageName());
		String status = "";
		AlertDialog dialog = null;
		UnityLauncherActivity unity = null;
		// Up to 3000 rounds of about 10 ms each before the launch is declared failed.
		for (int i = 0; i < 3000 && unity == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			printLogs();
			TextView statusText = (TextView) downloader.findViewById(statusId);
			if (statusText != null && !statusText.getText().toString().equals(status)) {
				status = statusText.getText().toString();
				System.out.println("status: " + status);
			}
			// Compared by identity, so each new dialog is printed once.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getMessage());
			}
			// Robolectric only records started services, so the loop creates each one and sends it
			// a start command with flags 0 and start id 1.
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				System.out.println("Android runs the service " + service.getComponent().getClassName());
				Class<Service> cls = (Class<Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			// Started activities are recorded the same way; the first one recorded ends the loop.
			Intent started = shadowOf(downloader).getNextStartedActivity();
			if (started != null) {
				System.out.println("started activity: " + started.getComponent().getClassName());
				unity = Robolectric.buildActivity(UnityLauncherActivity.class, started).setup().get();
			}
			Thread.sleep(10);
		}
		// Stopped before the check, so the server doesn't outlive a failed launch.
		server.stop(0);
		if (unity == null) {
			throw new AssertionError("UnityLauncherActivity was not started");
		}
		System.out.println("UnityLauncherActivity runs; UnityPlayer.currentActivity is "
				+ UnityPlayer.currentActivity.getClass().getSimpleName());
		printLogs();

		// Unity's part: the game's scripts call the plugins; what they receive is printed.

		// stats
		com.nordanix.plugins.astats.AStats.init(false);
		onUnityThread(() -> com.nordanix.plugins.astats.mobileapptracking.MobileAppTrackerGlu
				.init(app.getPackageName(), "conversion-key")); // init waits for the UI thread
		com.nordanix.plugins.astats.mobileapptracking.MobileAppTrackerGlu.trackAction("level_complete");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(com.mobileapptracker.MobileAppTracker.TAG)) {
			System.out.println("  MobileAppTracker tracked: " + item.msg);
		}
		// (GluNanigans sends to the vendor's fixed host, so the example leaves it out; GluNanigansTest catches it.)

		// purchases
		System.out.println("Unity buys gems at Google Play (a stand-in store that the player pays)");
		// The private half of the key pair signs the store's purchases; the public half, base64
		// encoded with flags 0 (DEFAULT), is the key the shop is given.
		java.security.KeyPair keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
		com.android.vending.billing.PlayStoreBillingService store = new com.android.vending.billing.PlayStoreBillingService(app, keys.getPrivate());
		store.addItem("gems", "inapp", "Gems", "A bag of gems", "$0.99");
		// Binding with this action and package now reaches the store object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new android.content.ComponentName("com.android.vending", "Billing"), store);
		com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase shop = new com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase(
				"Shop", "google", false, android.util.Base64.encodeToString(keys.getPublic().getEncoded(), 0), "", "");
		shop.init();
		shadowOf(Looper.getMainLooper()).idle();
		shop.queryStoreItems(false, new String[] { "gems" });
		store.pay("gems");
		shop.requestPurchase("gems", 1, "level-3");
		// Waits up to about 10 seconds for both the purchase screen's request and the price.
		for (int i = 0; i < 1000 && (shadowOf(unity).getLastIntentSenderRequest() == null || shop.getPrice("gems") == null); i++) {
			Thread.sleep(10);
		}
		android.app.Instrumentation.ActivityResult paid = store.finishPurchase();
		// The store's result goes back under the request code the activity used, as Android would
		// deliver it.
		shadowOf(unity).callOnActivityResult(shadowOf(unity).getLastIntentSenderRequest().requestCode, paid.getResultCode(), paid.getResultData());
		shadowOf(Looper.getMainLooper()).idle();
		printLogs();
		System.out.println("gems cost " + shop.getPrice("gems"));

		// ads
		com.nordanix.plugins.aads.AAdsPlatformEnvironment adsEnv = () -> UnityPlayer.currentActivity;
		com.playhaven.src.publishersdk.content.PHReward coins = new com.playhaven.src.publishersdk.content.PHReward();
		coins.name = "coins";
		coins.quantity = 5;
		// The reward is registered under level_end, the same placement name that showInterstitial
		// uses below.
		com.playhaven.src.publishersdk.content.PHPublisherContentRequest.SERVED.put("level_end", coins); // the network's offer
		com.nordanix.plugins.aads.playhaven.PlayHavenGlu.init(adsEnv, new com.nordanix.plugins.aads.playhaven.PlayHavenGlu.Callbacks() {
			public void onCustomAction(String action) {}
			public void onRequestPurchase(String product) {}
			public void onRewardReceived(String itemName, int itemCount) {
				System.out.println("Unity receives onRewardReceived(" + itemName + ", " + itemCount + ")");
			}
		}, "playhaven-token", "playhaven-secret");
		com.nordanix.plugins.aads.chartboost.ChartboostGlu.init(adsEnv, "chartboost-app", "chartboost-signature");
		com.nordanix.plugins.aads.Advertising.create(adsEnv, null, new java.util.Properties(), false).showInterstitial("level_end");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("interstitial shown: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		com.nordanix.plugins.aads.chartboost.ChartboostGlu.destroy();

		// social
		UnityLauncherActivityHelper.addStaticListener(ASocial.class.getName());
		// The graph path "me" is answered with this JSON, so GetUserInfo("name") below can report
		// Example Player.
		Request.GRAPH.put("me", new JSONObject("{\"id\":\"1\",\"name\":\"Example Player\"}"));
		FacebookImpl facebook = new FacebookImpl();
		// Init and Login run together on Unity's thread; Login then starts Facebook's login screen
		// on the activity.
		onUnityThread(() -> { facebook.Init("Social"); facebook.Login(); });
		Intent login = shadowOf(unity).getNextStartedActivityForResult().intent;
		System.out.println("Facebook's login screen " + login.getComponent().getClassName() + " answers: logged in");
		// The screen's answer carries an access token in the access_token extra.
		shadowOf(unity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "EXAMPLE"));
		// Waits up to about 10 seconds for a UnityPlayer log that contains onUserInfoRetreival,
		// spelled as the code spells it.
		for (int i = 0; i < 1000 && ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
				.noneMatch(item -> item.msg.contains("onUserInfoRetreival")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		printLogs();
		System.out.println("Facebook user: " + facebook.GetUserInfo("name"));

		System.out.println("Unity signs in to Google Play games services (games, plus and app state clients)");
		final UnityLauncherActivity game = unity;
		// The callbacks are a dynamic proxy: every method prints its name and returns null, which
		// suits void methods; a callback returning a primitive would throw NullPointerException.
		new com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu(() -> game,
				(com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks) java.lang.reflect.Proxy.newProxyInstance(
						getClass().getClassLoader(), new Class<?>[] { com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks.class },
						(proxy, method, args) -> {
							System.out.println("  Unity receives " + method.getName());
							return null;
						}));
		// 7 is CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE (1 + 2 + 4), so all three clients are
		// used.
		com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu.Init(7);
		com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu.SignIn();
		shadowOf(Looper.getMainLooper()).idle();
		Intent signInScreen = shadowOf(game).getNextStartedActivity();
		System.out.println("started activity: " + signInScreen.getAction() + "; the player signs in there");
		// The player is set before the answer, because a RESULT_OK makes GameHelper connect its
		// clients again.
		com.google.android.gms.PlayServicesStandIn.player = new com.google.android.gms.games.Player("p1", "Player One");
		shadowOf(game).receiveResult(signInScreen, android.app.Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("SignedIn: " + com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu.SignedIn() + ", as "
				+ com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu.GetDisplayName());
	}
}
