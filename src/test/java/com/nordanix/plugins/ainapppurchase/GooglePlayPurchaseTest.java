/*
 * Runs each purchase test against a PlayStoreBillingService fake. Robolectric returns the fake
 * when the plugin binds the billing action. The fake signs purchase data with the private key of
 * KEYS, and the plugin gets PUBLIC_KEY, so signatures verify unless a test rebinds a store built
 * with OTHER_KEYS. A test first stocks the fake with items, owned goods or payments, then calls
 * connect(), then makes requests. buy() plays the round trip of the purchase screen through the
 * activity. Each store numbers its tokens from token1.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.nordanix.plugins.ainapppurchase.googlev3.AInAppPurchaseOpenHelper;
import com.nordanix.plugins.ainapppurchase.googlev3.Security;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Google Play purchases, entered through UnityAInAppPurchase as Unity does; answers read from UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest extends UnityShop {
	/**
	 * Two RSA pairs are made once for the class: purchases verify against KEYS, and OTHER_KEYS
	 * gives a deliberate mismatch. Any failure in keyPair() becomes an AssertionError.
	 */
	private static final KeyPair KEYS = keyPair(), OTHER_KEYS = keyPair();
	/**
	 * The X.509 encoding of the public key of KEYS, in Base64 without line breaks, which is the
	 * form the plugin constructor and Security.verifyPurchase take.
	 */
	private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

	private PlayStoreBillingService store;
	private UnityAInAppPurchase iap;
	/**
	 * The purchase screen request that buy() answered last; the next buy waits for a different
	 * one, so a stale request is never answered twice.
	 */
	private ShadowActivity.IntentSenderRequest lastBuy;

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android: only a dying service disconnects
		store = playStore(KEYS);
	}

	/**
	 * Builds a fake with two in-app items and one subscription and registers it for the billing
	 * action in the store's package. Calling it again replaces that binding, so a later connect()
	 * reaches the new store.
	 */
	private PlayStoreBillingService playStore(KeyPair keys) throws Exception {
		PlayStoreBillingService s = new PlayStoreBillingService(app, keys.getPrivate());
		s.addItem("gems", "inapp", "Gems", "A bag of gems", "$0.99");
		s.addItem("sword", "inapp", "Sword", "A sharp sword", "$1.99");
		s.addItem("vip", "subs", "VIP", "Monthly perks", "$4.99");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), s);
		return s;
	}

	/** Unity's constructor and init(), with the build properties the game shipped. */
	private void connect(String properties) throws Exception {
		iap = new UnityAInAppPurchase("Shop", "google", false, PUBLIC_KEY, properties(properties), "");
		iap.init();
		// Connected with an empty message means the bind in init() succeeded; it must be the first
		// message this test reads.
		assertEquals("", next("OnInAppPurchaseConnected"));
	}

	/** Unity asks for a purchase; the Play Store's screen opens and the user closes it. */
	private void buy(String sku, InAppPurchaseType type) throws Exception {
		iap.requestPurchase(sku, type.toInt(), "payload-" + sku);
		// The test compares references with lastBuy, because a new request appears only once the
		// plugin has launched a fresh buy intent from the activity.
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != lastBuy);
		lastBuy = shadowOf(activity).getLastIntentSenderRequest();
		// The fake decides the outcome: it cancels unless pay() was called for that item first.
		Instrumentation.ActivityResult result = store.finishPurchase();
		shadowOf(activity).callOnActivityResult(lastBuy.requestCode, result.getResultCode(), result.getResultData());
	}

	private long unconsumed() {
		// Counts rows in the plugin's unconsumed table; the confirm test shows one row stays while
		// a consume fails, and none remain after a successful retry.
		return DatabaseUtils.queryNumEntries(new AInAppPurchaseOpenHelper(app).getReadableDatabase(), "unconsumed");
	}

	@Test
	public void connectsOrFailsWhenTheBillingServiceCannotBeBound() throws Exception {
		connect("");
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// A second instance, given an empty properties path, must report the bind failure through
		// Failed instead of Connected.
		new UnityAInAppPurchase("Shop", "google", false, PUBLIC_KEY, "", "").init();
		assertEquals("Unable to bind to billing service", next("OnInAppPurchaseFailed"));
	}

	@Test
	public void storeItemsAndTheirDetails() throws Exception {
		// Sword is written with a capital S yet still makes the store's sword managed, so this
		// list is matched without regard to case.
		connect("IAP_MANAGED_ITEMS=Sword|shield\n");
		iap.queryStoreItems(true, new String[] { "gems", "sword", "vip", "missing" });
		assertEquals("gems|sword|vip|missing", next("OnInAppPurchaseQueryStoreItemsSuccessful"));
		assertEquals("$0.99", iap.getPrice("gems"));
		assertEquals("Gems", iap.getTitle("gems"));
		assertEquals("A bag of gems", iap.getDescription("gems"));
		// gems is in-app and not listed as managed, so it reads as unmanaged; an unknown SKU reads
		// as UNKNOWN and has null details.
		assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt(), iap.getType("gems"));
		assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt(), iap.getType("sword"));
		assertEquals(InAppPurchaseType.SUBSCRIPTION.toInt(), iap.getType("vip"));
		assertEquals(InAppPurchaseType.UNKNOWN.toInt(), iap.getType("missing"));
		assertEquals(null, iap.getPrice("missing"));
	}

	@Test
	public void storeItemsAreAskedTwentyAtATimeAndAFailureIsReported() throws Exception {
		// With twenty per request, 45 SKUs go out as 20, 20 and 5, and coin44 falls in the last
		// batch.
		String[] skus = new String[45];
		for (int i = 0; i < skus.length; i++) {
			skus[i] = "coin" + i;
			store.addItem(skus[i], "inapp", "Coins " + i, "coins", i + " EUR");
		}
		connect("");
		iap.queryStoreItems(false, skus);
		next("OnInAppPurchaseQueryStoreItemsSuccessful");
		assertEquals("44 EUR", iap.getPrice("coin44"));

		// While offline, the fake answers the details call with a code and text, which appear
		// inside the failure message.
		store.online = false;
		iap.queryStoreItems(false, skus);
		assertEquals("getSkuDetails() failed: 2:Service Unavailable", next("OnInAppPurchaseQueryStoreItemsFailed"));
	}

	@Test
	public void purchaseIsCancelledUnlessPaidAndKeepsAManagedType() throws Exception {
		connect("IAP_MANAGED_ITEMS=sword\n");
		buy("gems", InAppPurchaseType.INAPPPURCHASE);
		assertEquals("", next("OnInAppPurchasePurchaseCancelled"));

		store.pay("gems");
		buy("gems", InAppPurchaseType.INAPPPURCHASE);
		// The -1 limit keeps trailing empty fields. The fields are token, SKU, payload, purchase
		// JSON, signature, resolved type, amount and request flag.
		String[] receipt = next("OnInAppPurchasePurchaseSuccessful").split("\\|", -1);
		assertEquals("token1", receipt[0]);
		assertEquals("gems", receipt[1]);
		assertEquals("payload-gems", receipt[2]);
		assertTrue(receipt[3], receipt[3].contains("\"purchaseToken\":\"token1\""));
		assertTrue(Security.verifyPurchase(PUBLIC_KEY, receipt[3], receipt[4]));
		assertEquals(List.of("3", "0", "0"), List.of(receipt[5], receipt[6], receipt[7])); // unmanaged, amount, request

		store.pay("sword");
		buy("sword", InAppPurchaseType.INAPPPURCHASE);
		// Although it is asked for as plain INAPPPURCHASE, sword is reported as type 2 because
		// IAP_MANAGED_ITEMS names it.
		assertEquals("2", next("OnInAppPurchasePurchaseSuccessful").split("\\|")[5]);
	}

	@Test
	public void storeRefusalsAndBadSignaturesFailThePurchase() throws Exception {
		connect("");
		iap.requestPurchase("shield", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		// shield was never stocked, so getBuyIntent is refused; the failure holds the store's code
		// and text, an empty field, the SKU and 0.
		assertEquals("getBuyIntent() Failed: 4:Item Unavailable||shield|0", next("OnInAppPurchasePurchaseFailed"));
		store.own("sword", "");
		iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		assertEquals("getBuyIntent() Failed: 7:Item Already Owned||sword|0", next("OnInAppPurchasePurchaseFailed"));

		store = playStore(OTHER_KEYS); // purchase data signed with a key that is not the game's
		connect("");
		store.pay("gems");
		buy("gems", InAppPurchaseType.INAPPPURCHASE);
		// The data and signature arrive but do not verify against PUBLIC_KEY, so the purchase is
		// Rejected while still carrying token, SKU, payload and JSON.
		assertTrue(next("OnInAppPurchasePurchaseRejected").startsWith("token1|gems|payload-gems|{"));
	}

	@Test
	public void confirmConsumesAndAFailedConsumeIsRetriedOnConnectAndPurchase() throws Exception {
		connect("");
		String first = store.own("gems", "");
		iap.confirm(first, "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt());
		waitFor(() -> store.consumed.contains(first));
		// A managed item is not consumed; the final consumed list holds only gems tokens.
		iap.confirm(store.own("sword", ""), "sword", InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt());

		store.online = false;
		String second = store.own("gems", "");
		iap.confirm(second, "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt());
		// The second consume request fails while offline, and its token stays in the unconsumed
		// table.
		waitFor(() -> store.consumeRequests == 2);
		assertEquals(1, unconsumed());
		store.online = true;
		// Reconnecting after destroy() retries the stored consume, which empties the table.
		iap.destroy();
		connect("");
		waitFor(() -> store.consumed.contains(second));
		assertEquals(0, unconsumed());

		store.online = false;
		String third = store.own("gems", "");
		iap.confirm(third, "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt());
		// The four requests so far are first, second failing, second retried, and third failing.
		waitFor(() -> store.consumeRequests == 4);
		store.online = true;
		buy("gems", InAppPurchaseType.INAPPPURCHASE); // consumes first, so the store sells gems again
		// The purchase itself is cancelled because nothing was paid; what matters is the consume
		// retried before it.
		assertEquals("", next("OnInAppPurchasePurchaseCancelled"));
		assertEquals(List.of(first, second, third), store.consumed);
		assertEquals(0, unconsumed());
	}

	@Test
	public void ownedItemsOfEveryPage() throws Exception {
		// With pages of two, the three owned in-app items span two pages, so the plugin has to ask
		// again for the later page.
		store.pageSize = 2;
		String gems = store.own("gems", "a"), sword = store.own("sword", "b"), vip = store.own("vip", "c");
		store.addItem("shield", "inapp", "Shield", "A shield", "$2.99");
		store.own("shield", "d");
		connect("IAP_MANAGED_ITEMS=sword\n");
		iap.queryOwnedItems();
		// Messages come one per item: in-app items across both pages first, then the subscription.
		// The second argument of own() comes back as the payload.
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").startsWith(gems + "|gems|a|"));
		// Owned results end with 1 where a fresh purchase has 0; sword is managed (2) and vip is a
		// subscription (4).
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches(sword + "\\|sword\\|b\\|.*\\|2\\|0\\|1"));
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").startsWith("token4|shield|d|"));
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches(vip + "\\|vip\\|c\\|.*\\|4\\|0\\|1"));
	}

	@Test
	public void capabilitiesAndUserId() throws Exception {
		connect("");
		assertTrue(iap.areSubscriptionsSupported());
		assertTrue(iap.isQueryStoreItemsSupported());
		assertFalse(iap.isUserCanChooseAmountSupported());
		assertEquals(null, iap.getUserId());
	}

	@Test
	public void signatureCheck() throws Exception {
		String data = "{\"productId\":\"gems\"}";
		// This signs the same way the fake store does: SHA1withRSA over the UTF-8 bytes, Base64
		// without line breaks.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KEYS.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		assertTrue(Security.verifyPurchase(PUBLIC_KEY, data, signature));
		// Changed data, another key, an empty signature and a malformed key each yield false
		// rather than an exception.
		assertFalse(Security.verifyPurchase(PUBLIC_KEY, data.replace("gems", "gold"), signature));
		assertFalse(Security.verifyPurchase(Base64.encodeToString(OTHER_KEYS.getPublic().getEncoded(), Base64.NO_WRAP),
				data, signature));
		assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, ""));
		assertFalse(Security.verifyPurchase("not a key", data, signature));
	}
}
