import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
	private int logsShown;

	private void printLogs() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
			if (item.tag.equals("DownloaderActivity") || item.tag.equals(UnityPlayer.TAG)) {
				System.out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		logsShown = ShadowLog.getLogs().size();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The vendor's properties and upgrade servers are not rebuilt: .gludebug points them at this machine,
		// where a server has no newer properties and no upgrade file.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Files.write(new File(Environment.getExternalStorageDirectory(), ".gludebug").toPath(),
				("PROPERTIES_URL=" + base + "/properties.dat\nUPGRADE_URL=" + base + "/upgrade.xml\n")
						.getBytes(StandardCharsets.UTF_8));

		System.out.println("Android starts the launcher: DownloaderActivity");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, launcher).setup().get();
		int statusId = app.getResources().getIdentifier("id/statusText", null, app.getPackageName());
		String status = "";
		AlertDialog dialog = null;
		UnityLauncherActivity unity = null;
		for (int i = 0; i < 3000 && unity == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			printLogs();
			TextView statusText = (TextView) downloader.findViewById(statusId);
			if (statusText != null && !statusText.getText().toString().equals(status)) {
				status = statusText.getText().toString();
				System.out.println("status: " + status);
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getMessage());
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				System.out.println("Android runs the service " + service.getComponent().getClassName());
				Class<Service> cls = (Class<Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			Intent started = shadowOf(downloader).getNextStartedActivity();
			if (started != null) {
				System.out.println("started activity: " + started.getComponent().getClassName());
				unity = Robolectric.buildActivity(UnityLauncherActivity.class, started).setup().get();
			}
			Thread.sleep(10);
		}
		server.stop(0);
		if (unity == null) {
			throw new AssertionError("UnityLauncherActivity was not started");
		}
		System.out.println("UnityLauncherActivity runs; UnityPlayer.currentActivity is "
				+ UnityPlayer.currentActivity.getClass().getSimpleName());
		printLogs();

		// Unity's part: the game's scripts call the plugins; what they receive is printed.

		// stats

		// purchases

		// ads
		com.nordanix.plugins.aads.AAdsPlatformEnvironment adsEnv = () -> UnityPlayer.currentActivity;
		com.playhaven.src.publishersdk.content.PHReward coins = new com.playhaven.src.publishersdk.content.PHReward();
		coins.name = "coins";
		coins.quantity = 5;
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
	}
}
