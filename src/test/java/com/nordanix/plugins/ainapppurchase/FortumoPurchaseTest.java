/*
 * Tests the Fortumo path of UnityAInAppPurchase, set up through a properties string with one
 * "|"-joined entry per item: the sku, the service id that Fortumo.pay bills, another value, and
 * managed or unmanaged; sword also carries a name and description. A purchase starts Fortumo's
 * payment screen for a result; the test takes the recorded intent, gets a result from
 * Fortumo.finishPayment and sends it back through onActivityResult. Pending payments are kept
 * under PENDING_TRANSACTIONS in the "AInAppPurchase.Fortumo" preferences, which setUp clears along
 * with Fortumo's static state, and restart destroys the object and connects again to check what
 * survives.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;

import com.fortumo.android.Fortumo;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Fortumo purchases, entered through UnityAInAppPurchase as Unity does; answers read from UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class FortumoPurchaseTest extends UnityShop {
	private UnityAInAppPurchase iap;
	private SharedPreferences kept;

	@Before
	public void setUp() {
		Fortumo.reset();
		kept = app.getSharedPreferences("AInAppPurchase.Fortumo", Context.MODE_PRIVATE);
		kept.edit().clear().commit();
	}

	private void connect(String testMode) throws Exception {
		iap = new UnityAInAppPurchase("Shop", "fortumo", false, "", properties(
				"IAP_FORTUMO_ITEMS=gems,svc-gems,secret-1,unmanaged|sword,svc-sword,secret-2,managed,Sword,Buy a sword\n"),
				testMode);
		iap.init();
		assertEquals("", next("OnInAppPurchaseConnected"));
	}

	private void restart() throws Exception {
		iap.destroy();
		connect(null);
	}

	private ShadowActivity.IntentForResult purchase(String sku) {
		iap.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The user leaves Fortumo's payment screen. */
	private void finish(ShadowActivity.IntentForResult screen) {
		// The result comes from the payment registered with Fortumo.pay for this intent's service;
		// it goes back with the original request code.
		Instrumentation.ActivityResult result = Fortumo.finishPayment(screen.intent);
		shadowOf(activity).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultData());
	}

	@Test
	public void connectsValidatesSkusAndTellsItsCapabilities() throws Exception {
		connect("true");
		assertTrue(Fortumo.loggingEnabled);
		iap.validateSkus(new String[] { "gems", "sword" }, false);
		// validateSkus throws IllegalStateException naming the skus that are not configured.
		assertEquals("Unknown SKUs: shield", assertThrows(IllegalStateException.class,
				() -> iap.validateSkus(new String[] { "gems", "shield" }, false)).getMessage());
		assertFalse(iap.areSubscriptionsSupported());
		assertFalse(iap.isQueryStoreItemsSupported());
		assertTrue(iap.isUserCanChooseAmountSupported());
		assertNull(iap.getUserId());
		iap.queryStoreItems(false, new String[] { "gems" });
		assertEquals("queryStoreItems() is not supported", next("OnInAppPurchaseQueryStoreItemsFailed"));
	}

	@Test
	public void purchaseBilledFailedOrCancelledOneAtATime() throws Exception {
		connect(null);
		// Billing status 2 on this payment is reported as success; status 3 on the next one as
		// failure.
		Fortumo.pay("svc-gems", 2, 5);
		finish(purchase("gems"));
		assertTrue(next("OnInAppPurchasePurchaseSuccessful").matches("message1\\|gems\\|\\|\\{.*\"_billingStatus\":2.*\\}\\|\\|3\\|5\\|0"));
		Fortumo.pay("svc-gems", 3, 1);
		finish(purchase("gems"));
		assertEquals("Failed|message2|gems|0", next("OnInAppPurchasePurchaseFailed"));

		// No payment is registered for sword's service, so finishing its screen later reports a
		// cancel.
		ShadowActivity.IntentForResult screen = purchase("sword");
		assertEquals("Sword", screen.intent.getStringExtra("product_name"));
		iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		// A request made while a payment screen is open fails at once.
		assertEquals("There can be only one ongoing requestPurchase() at a time||gems|0", next("OnInAppPurchasePurchaseFailed"));
		finish(screen);
		assertEquals("sword", next("OnInAppPurchasePurchaseCancelled"));
	}

	@Test
	public void pendingPaymentBilledByTheBroadcastIsKeptUntilConfirmed() throws Exception {
		connect(null);
		// Status 1 is reported as pending, and a later broadcast with status 2 turns it into a
		// success.
		Fortumo.pay("svc-sword", 1, 1);
		finish(purchase("sword"));
		assertEquals("message1|sword|0", next("OnInAppPurchasePurchasePending"));
		Fortumo.notify(app, "message1", 2);
		assertTrue(next("OnInAppPurchasePurchaseSuccessful").matches("message1\\|sword\\|.*\\|2\\|1\\|2"));

		restart();
		iap.queryOwnedItems(); // the kept status comes again, then the purchase history
		assertTrue(next("OnInAppPurchasePurchaseSuccessful").matches("message1\\|sword\\|.*\\|2\\|1\\|2"));
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches("message1\\|sword\\|.*\\|2\\|1\\|1"));

		iap.confirm("message1", "sword", InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt());
		// After confirm, a restart no longer repeats the kept success; only the history entry
		// comes back.
		restart();
		iap.queryOwnedItems();
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches("message1\\|sword\\|.*\\|2\\|1\\|1"));
	}

	@Test
	public void statusesWaitForTheRunningPurchaseAndATamperedKeptListIsDropped() throws Exception {
		connect(null);
		Fortumo.pay("svc-gems", 1, 1);
		finish(purchase("gems"));
		assertEquals("message1|gems|0", next("OnInAppPurchasePurchasePending"));
		Fortumo.pay("svc-sword", 2, 1);
		ShadowActivity.IntentForResult screen = purchase("sword");
		// These statuses for the earlier payment arrive while sword's screen is open; they are
		// kept in preferences, and waitFor holds off until status 2 has been written.
		Fortumo.notify(app, "message1", 1);
		Fortumo.notify(app, "message1", 2);
		waitFor(() -> kept.getString("PENDING_TRANSACTIONS", "").contains("\"_billingStatus\":2"));
		finish(screen); // the purchase's own answer first, then the server's last word on each other payment
		assertTrue(next("OnInAppPurchasePurchaseSuccessful").matches("message2\\|sword\\|.*\\|0"));
		// Of the two statuses for message1, only the last, 2, is reported.
		assertTrue(next("OnInAppPurchasePurchaseSuccessful").matches("message1\\|gems\\|.*\\|2"));

		// The kept list is edited by hand so that it no longer matches.
		kept.edit().putString("PENDING_TRANSACTIONS", kept.getString("PENDING_TRANSACTIONS", "")
				.replace("message2", "message9")).commit();
		restart();
		// On connect the edited list is dropped as a whole, not repaired.
		assertFalse(kept.contains("PENDING_TRANSACTIONS"));
		iap.queryOwnedItems();
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches("message2\\|sword\\|.*\\|1"));
	}
}
