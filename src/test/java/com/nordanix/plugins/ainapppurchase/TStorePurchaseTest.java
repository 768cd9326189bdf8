/*
 * Checks T store purchases against the static IapPlugin fake, which setUp() resets and stocks
 * before every test. SKUs reach product ids only through the IAP_TSTORE_PRODUCT_IDS mapping. In
 * that mapping, shield (mapped but never stocked) and broken (stocked without a name) drive the
 * error paths. connect() runs init() on a separate thread while the main looper is idled; later
 * calls come from the test thread, and next() reads the answers.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** T store purchases, entered through UnityAInAppPurchase as Unity does; answers read from UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class TStorePurchaseTest extends UnityShop {
	/**
	 * The product id line ends without a newline, so connect() settings that start with a pipe
	 * extend this mapping.
	 */
	private static final String SETTINGS = "IAP_TSTORE_APP_ID=OA00012345\nIAP_MANAGED_ITEMS=sword\n"
			+ "IAP_TSTORE_PRODUCT_IDS=gems=0910001|sword=0910002|shield=0910003|broken=0910004";
	private UnityAInAppPurchase iap;

	@Before
	public void setUp() throws Exception {
		IapPlugin.reset();
		IapPlugin.addProduct("0910001", "Gems", "1000", "consumable");
		IapPlugin.addProduct("0910002", "Sword", "3000", "non-consumable");
		IapPlugin.addProduct("0910004", null, "500", "consumable"); // the server's reply lacks its name
	}

	private void connect(String settings, String testMode) throws Exception {
		// A test mode of "true" selects development mode and an empty string selects release, as
		// the first test checks.
		iap = new UnityAInAppPurchase("Shop", "tstore", false, "", properties(SETTINGS + settings + "\n"), testMode);
		// unity() answers what init() threw, so null means it threw nothing.
		assertNull(unity(() -> {
			iap.init();
			return null;
		}));
		assertEquals("", next("OnInAppPurchaseConnected"));
	}

	private void purchase(String sku) {
		iap.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE.toInt(), "");
	}

	@Test
	public void connectsInDevelopmentModeAndTellsItsCapabilities() throws Exception {
		connect("", "true");
		assertEquals("development", IapPlugin.mode);
		assertFalse(iap.areSubscriptionsSupported());
		assertTrue(iap.isQueryStoreItemsSupported());
		assertFalse(iap.isUserCanChooseAmountSupported());
		assertNull(iap.getUserId());
		connect("", "");
		assertEquals("release", IapPlugin.mode);
	}

	@Test
	public void storeItemsAreAskedFortyAtATimeWithWonPrices() throws Exception {
		StringBuilder mapping = new StringBuilder();
		// 85 coins plus sword make 86 SKUs; at forty per request that is 40, 40 and 6, with coin84
		// and sword in the last batch.
		String[] skus = new String[86];
		for (int i = 0; i < 85; i++) {
			skus[i] = "coin" + i;
			// coin i maps to product id 07 followed by i, so coin84 maps to 0784, priced at 100 ×
			// 84 = 8400.
			mapping.append("|coin").append(i).append("=07").append(i);
			IapPlugin.addProduct("07" + i, "Coins " + i, Integer.toString(100 * i), "consumable");
		}
		skus[85] = "sword";
		connect(mapping.toString(), null);
		iap.queryStoreItems(false, skus);
		assertEquals(String.join("|", skus), next("OnInAppPurchaseQueryStoreItemsSuccessful"));
		// A price is the won sign followed by the store's amount.
		assertEquals("\u20a98400", iap.getPrice("coin84"));
		assertEquals("Coins 84", iap.getTitle("coin84"));
		assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt(), iap.getType("coin0"));
		assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt(), iap.getType("sword"));

		iap.queryStoreItems(false, new String[] { "gems", "unmapped" }); // a SKU without a product id is skipped
		assertEquals("gems|unmapped", next("OnInAppPurchaseQueryStoreItemsSuccessful"));
		assertEquals("\u20a91000", iap.getPrice("gems"));
		assertNull(iap.getPrice("unmapped"));
	}

	@Test
	public void purchaseIsPaidCancelledOrFailedAndAnOwnedItemWaitsForItsConfirm() throws Exception {
		connect("", null);
		purchase("gems");
		assertEquals("gems", next("OnInAppPurchasePurchaseCancelled")); // 9100
		purchase("shield");
		// shield has a product id but the fake has no such product, so the failure carries the
		// store's text, an empty field, the SKU and 0.
		assertEquals("Failed request: \"Unknown product\"||shield|0", next("OnInAppPurchasePurchaseFailed"));

		IapPlugin.pay("0910001");
		purchase("gems");
		String[] receipt = next("OnInAppPurchasePurchaseSuccessful").split("\\|", -1);
		assertEquals("gems", receipt[1]);
		assertTrue(receipt[3].startsWith("receipt-0910001"));
		assertEquals("3", receipt[5]);
		// Until it is confirmed, a bought item blocks a new purchase: requestPurchase throws on
		// the calling thread, and characters 12 to 25 of the message read "already owned".
		assertEquals("already owned", assertThrows(IllegalStateException.class, () -> purchase("gems")).getMessage()
				.substring(12, 25));

		// Once the main looper runs, confirm releases gems, so the next purchase reaches the fake
		// again and is cancelled as unpaid.
		iap.confirm(receipt[0], "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt());
		shadowOf(Looper.getMainLooper()).idle();
		purchase("gems");
		assertEquals("gems", next("OnInAppPurchasePurchaseCancelled"));
	}

	@Test
	public void ownedItemsFromThePurchaseHistory() throws Exception {
		IapPlugin.own("0910002");
		IapPlugin.own("0910001");
		connect("", null);
		iap.queryOwnedItems();
		// History entries get FAKE_ tokens in the order they were owned, with empty payload, data
		// and signature fields, and a type taken from IAP_MANAGED_ITEMS.
		assertEquals("FAKE_0|sword||||2|0|1", next("OnInAppPurchaseQueryOwnedItemsSuccessful"));
		assertEquals("FAKE_1|gems||||3|0|1", next("OnInAppPurchaseQueryOwnedItemsSuccessful"));
		// Items found in the history block a purchase as well.
		assertThrows(IllegalStateException.class, () -> purchase("sword"));
	}

	@Test
	public void clientErrorsAndMalformedRepliesAreFailures() throws Exception {
		connect("", null);
		iap.queryOwnedItems();
		iap.queryStoreItems(false, new String[] { "gems" }); // the plugin still runs the first request
		assertEquals("Client error '1'", next("OnInAppPurchaseQueryStoreItemsFailed"));
		// Idling lets the first request, the owned query, finish so the fake takes new ones.
		shadowOf(Looper.getMainLooper()).idle();
		iap.queryStoreItems(false, new String[] { "broken" });
		assertEquals("Invalid server response", next("OnInAppPurchaseQueryStoreItemsFailed"));
		// A blank reply body is reported as No content.
		IapPlugin.nextReply = " ";
		iap.queryStoreItems(false, new String[] { "gems" });
		assertEquals("No content", next("OnInAppPurchaseQueryStoreItemsFailed"));

		// a failed owned items query is told, which the Unity side logs
		List<String> warnings = new ArrayList<>();
		Logger.getLogger(UnityAInAppPurchaseCallbacks.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// The store query keeps the fake busy, so the owned query right after it fails, and the
		// Unity callbacks log that failure.
		iap.queryStoreItems(false, new String[] { "gems" });
		iap.queryOwnedItems();
		assertTrue(warnings.toString(), warnings.get(0).startsWith("onQueryOwnedItemsFailed"));
	}
}
