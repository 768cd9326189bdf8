/*
 * Tests the Amazon Appstore path of UnityAInAppPurchase against PurchasingManager's static
 * catalogue, user id, sandbox flag and page size. setUp resets these and adds three items, one
 * consumable, one entitled and one subscription. Each test builds the purchase object with
 * provider "amazon", calls init, and reads the plugin's answers by message name through next,
 * inherited from UnityShop.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Amazon Appstore purchases, entered through UnityAInAppPurchase as Unity does; answers read from UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest extends UnityShop {
	private UnityAInAppPurchase iap;

	@Before
	public void setUp() {
		// PurchasingManager's state is static, so it is reset before the catalogue is filled
		// again.
		PurchasingManager.reset();
		PurchasingManager.userId = "amzn1.account.player";
		PurchasingManager.addItem(new Item("gems", "$0.99", Item.ItemType.CONSUMABLE, "A bag of gems", "Gems"));
		PurchasingManager.addItem(new Item("sword", "$1.99", Item.ItemType.ENTITLED, "A sharp sword", "Sword"));
		PurchasingManager.addItem(new Item("vip", "$4.99", Item.ItemType.SUBSCRIPTION, "Monthly perks", "VIP"));
	}

	private void connect() throws Exception {
		iap = new UnityAInAppPurchase("Shop", "amazon", false, "", "", "");
		iap.init();
		// Connecting is reported with an empty message.
		assertEquals("", next("OnInAppPurchaseConnected"));
	}

	@Test
	public void connectsWithTheUserIdOrFailsAndTellsItsCapabilities() throws Exception {
		connect();
		assertEquals("amzn1.account.player", iap.getUserId());
		assertTrue(iap.areSubscriptionsSupported());
		assertTrue(iap.isQueryStoreItemsSupported());
		assertFalse(iap.isUserCanChooseAmountSupported());

		// With no user id, init reports a FAILED status and getUserId gives null.
		PurchasingManager.userId = null; // nobody signed in to the Appstore
		iap = new UnityAInAppPurchase("Shop", "amazon", false, "", "", "");
		iap.init();
		assertEquals("Status 'FAILED'", next("OnInAppPurchaseFailed"));
		assertNull(iap.getUserId());
	}

	@Test
	public void storeItemsAreAskedAHundredAtATimeAndUnavailableOnesLeftOut() throws Exception {
		// 150 coin items, more than one batch of a hundred, plus "sword" and "missing", which is
		// not in the catalogue.
		String[] skus = new String[152];
		for (int i = 0; i < 150; i++) {
			skus[i] = "coin" + i;
			PurchasingManager.addItem(new Item(skus[i], i + " coins", Item.ItemType.CONSUMABLE, "coins", "Coins " + i));
		}
		skus[150] = "sword";
		skus[151] = "missing";
		connect();
		assertNull(unity(() -> {
			iap.queryStoreItems(false, skus);
			return null;
		}));
		// The success message lists every requested sku, "missing" included, joined by "|".
		assertEquals(String.join("|", skus), next("OnInAppPurchaseQueryStoreItemsSuccessful"));
		// coin149 falls in the second batch and still gets its price.
		assertEquals("149 coins", iap.getPrice("coin149"));
		assertEquals("Sword", iap.getTitle("sword"));
		assertEquals("A sharp sword", iap.getDescription("sword"));
		// Consumable maps to unmanaged, entitled to managed, and a sku the store didn't return to
		// UNKNOWN.
		assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt(), iap.getType("coin0"));
		assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED.toInt(), iap.getType("sword"));
		assertEquals(InAppPurchaseType.UNKNOWN.toInt(), iap.getType("missing"));
	}

	@Test
	public void purchaseFailsUnpaidAndSucceedsPaidWithSandboxTokensMarked() throws Exception {
		connect();
		iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		// Without a payment registered through pay, the purchase fails.
		assertEquals("Status 'FAILED'|||0", next("OnInAppPurchasePurchaseFailed"));
		PurchasingManager.pay("sword");
		iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		assertEquals("purchase1|sword||{\"sku\":\"sword\",\"itemType\":\"ENTITLED\",\"purchaseToken\":\"purchase1\"}||2|0|0",
				next("OnInAppPurchasePurchaseSuccessful"));
		iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		// A second purchase of an entitled item fails as already entitled.
		assertEquals("Status 'ALREADY_ENTITLED'|||0", next("OnInAppPurchasePurchaseFailed"));

		PurchasingManager.sandbox = true;
		connect();
		PurchasingManager.pay("gems");
		iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE.toInt(), "");
		// In sandbox mode the token gets "SNDBX" and digits appended; the counter carries on to 2
		// across connects because PurchasingManager's state is static.
		assertTrue(next("OnInAppPurchasePurchaseSuccessful").matches("purchase2SNDBX\\d+\\|gems\\|.*\\|3\\|0\\|0"));
	}

	@Test
	public void ownedItemsOverSeveralPages() throws Exception {
		// With pages of two, three owned items take two pages, yet each item still arrives as its
		// own message, in the order owned.
		PurchasingManager.pageSize = 2;
		PurchasingManager.addItem(new Item("shield", "$2.99", Item.ItemType.ENTITLED, "A shield", "Shield"));
		PurchasingManager.own("sword");
		PurchasingManager.own("vip");
		PurchasingManager.own("shield");
		connect();
		iap.queryOwnedItems();
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches("purchase1\\|sword\\|.*\\|2\\|0\\|1"));
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches("purchase2\\|vip\\|.*\\|4\\|0\\|1"));
		assertTrue(next("OnInAppPurchaseQueryOwnedItemsSuccessful").matches("purchase3\\|shield\\|.*\\|2\\|0\\|1"));
	}
}
