// Stand-in for the PlayHaven SDK's content request (the network is not rebuilt). SERVED holds what the network
// serves per placement (a test puts it there): a PHReward or a PHPurchase, unlocked when the content shows, or
// anything else for plain content; a placement with nothing served fails. Content is a dialog on the activity.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PHPublisherContentRequest {
	public static final Map<String, Object> SERVED = new ConcurrentHashMap<>();

	private static long lastDismissed = -1;

	public interface PurchaseDelegate {
		void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
	}

	public interface RewardDelegate {
		void unlockedReward(PHPublisherContentRequest request, PHReward reward);
	}

	public interface ContentDelegate {
		void didDismissContent(PHPublisherContentRequest request);

		void didFail(PHPublisherContentRequest request, String error);
	}

	private final Activity activity;
	private final String placement;
	private PurchaseDelegate purchaseDelegate;
	private RewardDelegate rewardDelegate;
	private ContentDelegate contentDelegate;

	public PHPublisherContentRequest(Activity activity, String placement) {
		this.activity = activity;
		this.placement = placement;
	}

	public static synchronized boolean didDismissContentWithin(long milliseconds) {
		long since = SystemClock.uptimeMillis() - lastDismissed;
		return lastDismissed >= 0 && since >= 0 && since < milliseconds;
	}

	public void setOnPurchaseListener(PurchaseDelegate delegate) {
		purchaseDelegate = delegate;
	}

	public void setOnRewardListener(RewardDelegate delegate) {
		rewardDelegate = delegate;
	}

	public void setOnContentListener(ContentDelegate delegate) {
		contentDelegate = delegate;
	}

	public void send() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Object content = SERVED.get(placement);
				if (content == null) {
					Log.i(PHConfig.TAG, "no content " + placement);
					if (contentDelegate != null) {
						contentDelegate.didFail(PHPublisherContentRequest.this, "no content");
					}
					return;
				}
				AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(placement).show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						synchronized (PHPublisherContentRequest.class) {
							lastDismissed = SystemClock.uptimeMillis();
						}
						if (contentDelegate != null) {
							contentDelegate.didDismissContent(PHPublisherContentRequest.this);
						}
					}
				});
				Log.i(PHConfig.TAG, "show " + placement);
				if (content instanceof PHReward && rewardDelegate != null) {
					rewardDelegate.unlockedReward(PHPublisherContentRequest.this, (PHReward) content);
				} else if (content instanceof PHPurchase && purchaseDelegate != null) {
					purchaseDelegate.shouldMakePurchase(PHPublisherContentRequest.this, (PHPurchase) content);
				}
			}
		});
	}
}
