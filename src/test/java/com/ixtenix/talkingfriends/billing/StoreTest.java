/*
 * Checks the in-app billing flow against a billing service installed before the game starts. The
 * purchase manager loads store data for comma-separated product ids and reports loads, cancels and
 * failures to the engine as printed messages. Only verified purchases are written to the purchase
 * database, whose history and purchased tables the tests read directly. Other tests cover
 * signature checks, per-product counts and which product ids are consumable.
 */
package com.ixtenix.talkingfriends.billing;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(DeviceRunner.class)
public class StoreTest {

	private TestGame game;

	@Before
	public void setUp() throws Exception {
		game = new TestGame();
	}

	@After
	public void finish() {
		game.finish();
	}

	/**
	 * Counts rows in the history table through a new PurchaseDatabase over the same activity, so
	 * it sees what the game stored.
	 */
	private long recordedPurchases(Activity activity) {
		return DatabaseUtils.queryNumEntries(new PurchaseDatabase(activity).database, "history");
	}

	@Test
	public void storeDataLoadsAndAPurchaseIsCancelledUnpaid() throws Exception {
		// With the default service, the buy below ends as CANCELED.
		TestGame.installPlayStore(new InAppBillingService());
		BubbleBattleNativeActivity activity = game.start();
		// The ids keep their order in the printed store data.
		activity.getPurchaseManager().startLoadingStoreData("coins_100,unlock_all");
		waitFor(() -> game.printed().contains("_OnStoreDataLoad [{\"id\":\"coins_100\"},{\"id\":\"unlock_all\"}]"));

		activity.getPurchaseManager().startBuying("coins_100");
		waitFor(() -> game.printed().contains("_OnBuyFail {\"coins_100\":\"CANCELED\"}"));
		// A cancelled purchase leaves no history row.
		assertEquals(0, recordedPurchases(activity));
	}

	@Test
	public void signatureCheckFailsClosedWithTheShippedKey() {
		BubbleBattleNativeActivity activity = game.start();
		PurchaseManager manager = activity.getSettings().getPurchaseManager(activity);
		// A signature that does not verify gives false, and so do empty data and an empty
		// signature.
		assertFalse(manager.verifyPurchase("{\"productId\":\"coins_100\"}", "c2lnbmF0dXJl"));
		assertFalse(manager.verifyPurchase("", ""));
	}

	@Test
	public void purchaseReportedWithBadSignatureIsAnErrorAndIsNotRecorded() throws Exception {
		// The store answers as if the user paid; the purchase comes back signed by someone else.
		TestGame.installPlayStore(new InAppBillingService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", 0);
				result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), 0));
				return result;
			}
		});
		BubbleBattleNativeActivity activity = game.start();
		activity.getPurchaseManager().startLoadingStoreData("coins_100");
		waitFor(() -> game.printed().contains("_OnStoreDataLoad"));
		activity.getPurchaseManager().startBuying("coins_100");
		// Lets startBuying launch the buy intent before the result is delivered.
		TestGame.idle(300);

		// Purchase data with purchaseState 0 and a signature that does not match it.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o1\",\"productId\":\"coins_100\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// Delivers the data as the buy flow's result, under request code 10001 with RESULT_OK.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, data);
		// The bad signature turns the paid-looking purchase into FAILURE.
		waitFor(() -> game.printed().contains("_OnBuyFail {\"coins_100\":\"FAILURE\"}"));
		assertFalse(game.printed().contains("_OnBuyComplete"));
		assertEquals(0, recordedPurchases(activity));
	}

	@Test
	public void databaseCountsOnlyPurchasedRowsPerProduct() {
		PurchaseDatabase database = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// recordPurchase returns the number of PURCHASED rows for the product after recording.
		// Coins is 1 after o1 and still 1 after the cancelled o2. Gems is 1 after o3. Coins
		// becomes 2 with o4 and stays 2 when o4 is recorded again.
		assertEquals(1, database.recordPurchase("o1", "coins", PurchaseState.PURCHASED, 1L, null));
		assertEquals(1, database.recordPurchase("o2", "coins", PurchaseState.CANCELED, 2L, null));
		assertEquals(1, database.recordPurchase("o3", "gems", PurchaseState.PURCHASED, 3L, null));
		assertEquals(2, database.recordPurchase("o4", "coins", PurchaseState.PURCHASED, 4L, null));
		assertEquals(2, database.recordPurchase("o4", "coins", PurchaseState.PURCHASED, 4L, null));
		// An ERROR purchase counts 0 and adds no row to the purchased table for hats.
		assertEquals(0, database.recordPurchase("o5", "hats", PurchaseState.ERROR, 5L, null));
		assertEquals(0, DatabaseUtils.queryNumEntries(database.database, "purchased", "_id=?", new String[] { "hats" }));
	}

	@Test
	public void consumableProducts() {
		// coins_100 and gold_unlimited are consumable; unlimited, unlock_all and double_coins are
		// not.
		assertTrue(PurchaseManager.Util.isConsumableProduct("coins_100"));
		assertTrue(PurchaseManager.Util.isConsumableProduct("gold_unlimited"));
		assertFalse(PurchaseManager.Util.isConsumableProduct("unlimited"));
		assertFalse(PurchaseManager.Util.isConsumableProduct("unlock_all"));
		assertFalse(PurchaseManager.Util.isConsumableProduct("double_coins"));
	}
}
