package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Unity's side of the purchase tests: the game activity, its build properties and what the game object receives. */
public abstract class UnityShop {
	protected Application app;
	protected UnityLauncherActivity activity;
	/**
	 * This counts the UnitySendMessage lines already taken by next(); messages must be read in the
	 * order they were sent.
	 */
	private int seen;

	@Before
	public void startGame() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
	}

	/** The path of a build properties file holding these, encrypted as the game ships them. */
	protected String properties(String properties) throws Exception {
		File file = new File(app.getFilesDir(), "iap-properties.dat");
		// CBC with PKCS5 padding always pads to the next 16 bytes, so 100 bytes of settings become
		// 112.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[] {
				-5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 }));
		// ISO_8859_1 writes one byte per character; a character above U+00FF would turn into '?'.
		Files.write(file.toPath(), cipher.doFinal(properties.getBytes(StandardCharsets.ISO_8859_1)));
		return file.getPath();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This tries up to 2000 rounds of 10 ms, about 20 s. Each round runs the main looper so
		// that work posted there can finish.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The next message the game object "Shop" receives, which must go to the given method. */
	protected String next(String method) throws InterruptedException {
		waitFor(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() > seen);
		String message = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(seen++).msg;
		String prefix = "Shop." + method + "(";
		assertTrue(message, message.startsWith(prefix));
		// This strips "Shop.method(" and the closing ")". For example,
		// "Shop.OnInAppPurchaseConnected()" gives "".
		return message.substring(prefix.length(), message.length() - 1);
	}

	/** Makes a call on Unity's own thread while the UI thread runs; answers what the call threw, or null. */
	protected static Throwable unity(Callable<?> call) throws InterruptedException {
		// The array lets the thread hand its throwable back to this method.
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				call.call();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		// Waiting through waitFor keeps the main looper running, so a call that needs the UI
		// thread cannot hang.
		waitFor(() -> !thread.isAlive());
		return thrown[0];
	}
}
