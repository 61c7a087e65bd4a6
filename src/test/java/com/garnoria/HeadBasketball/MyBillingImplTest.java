/*
 * Drives MyBillingImpl through a launched AppActivity against the BillingClient of the stubs
 * folder, whose products and purchases are static and outlive each test. Every store answer is
 * posted to the main looper, so each step is followed by idle() before anything is checked.
 * Private MyBillingImpl state is read by reflection, and much of the checking counts log lines by
 * tag and message prefix. Renaming those fields or changing log texts therefore breaks these tests
 * at run time, not at compile time.
 */
package com.garnoria.HeadBasketball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyBillingImplTest {

    /**
     * Expected m_strPrices in MySku declaration order (coin_pack_small, coin_pack_large,
     * remove_ads); slot i holds the price reported for ordinal i.
     */
    private static final String[] STORE_PRICES = {"$0.99", "$4.99", "$2.99"};

    @Before
    public void freshBillingAndStore() throws Exception {
        // MyBillingImpl and the stand-in store outlive a test's activity.
        field("sInstance").set(null, null);
        // Also restores a product removed by an earlier test and drops any unused payNextFlow,
        // since resetStore reloads the product list and clears the next flow's state.
        BillingClient.resetStore();
    }

    private static Field field(String name) throws Exception {
        Field field = MyBillingImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static MyBillingImpl billing() throws Exception {
        return (MyBillingImpl) field("sInstance").get(null);
    }

    /**
     * skuStateMap maps a product id to a LiveData. The held value is printed with String.valueOf
     * and compared with names such as SKU_STATE_PENDING, and an unset value prints as null.
     */
    private static String skuState(MySku mySku) throws Exception {
        Map<?, ?> skuStateMap = (Map<?, ?>) field("skuStateMap").get(billing());
        return String.valueOf(((LiveData<?>) skuStateMap.get(mySku.getSku())).getValue());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches by prefix, so each billingSetPrice line counts once whatever index and price it
     * carries.
     */
    private static long count(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(message)).count();
    }

    private static boolean logged(String message) {
        return count(MyBillingImpl.TAG, message) > 0;
    }

    /**
     * setup() runs onCreate, which calls MyBillingImpl.getInstance; the idle then runs the posted
     * connection answer and whatever that posts in turn, such as the price query.
     */
    private static AppActivity start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * payNextFlow must come first, because the store reads and clears the purchase state when
     * launchBillingFlow is called, not when the posted answer runs.
     */
    private static void buy(AppActivity activity, MySku mySku, int purchaseState) throws Exception {
        BillingClient.payNextFlow(purchaseState);
        billing().launchBillingFlow(activity, mySku.getSku());
        idle();
    }

    @Test
    public void launcherStartsBillingAndEachProductGetsItsStorePrice() throws Exception {
        AppActivity activity = start();
        assertEquals(AppActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID).getComponent().getClassName());
        assertEquals(MySku.SKU_TYPE_NON_CONSUMABLE, billing().m_iCheckPriceSkuType);
        assertArrayEquals(STORE_PRICES, activity.m_strPrices);
    }

    @Test
    public void productTheStoreDoesNotListGetsNoPriceAndBuyingItOpensNothing() throws Exception {
        BillingClient.storeProducts.remove(MySku.REMOVE_ADS.getSku());
        AppActivity activity = start();
        // No billingSetPrice call reaches index 2, so its slot keeps the array default null.
        assertArrayEquals(new String[] {"$0.99", "$4.99", null}, activity.m_strPrices);
        billing().launchBillingFlow(activity, MySku.REMOVE_ADS.getSku());
        idle();
        assertTrue(logged("SkuDetails not found for: remove_ads"));
        assertFalse(logged("onPurchasesUpdated"));
    }

    @Test
    public void secondGetInstanceKeepsTheInstanceTakesTheTypeAndRunsSetupAgain() throws Exception {
        AppActivity activity = start();
        MyBillingImpl first = billing();
        assertSame(first, MyBillingImpl.getInstance(activity, MySku.SKU_TYPE_CONSUMABLE));
        assertEquals(MySku.SKU_TYPE_CONSUMABLE, first.m_iCheckPriceSkuType);
        idle();
        // Idling after the second getInstance repeats setup: 2 × 3 products gives six price lines,
        // and the purchase query has answered twice.
        assertEquals(2 * MySku.getSkuSize(), count(AppActivity.TAG, "billingSetPrice"));
        assertEquals(2, count(MyBillingImpl.TAG, "refreshPurchasesAsync - onQueryPurchasesResponse"));
    }

    @Test
    public void unpaidFlowCancelsClearsTheFlowFlagAndGrantsNothing() throws Exception {
        AppActivity activity = start();
        billing().launchBillingFlow(activity, MySku.COIN_PACK_SMALL.getSku());
        idle();
        assertTrue(logged("onPurchasesUpdated : USER_CANCELED"));
        assertEquals(Boolean.FALSE, ((LiveData<?>) field("billingFlowInProcess").get(billing())).getValue());
        assertEquals(0, activity.m_iConsumableCounts[MySku.COIN_PACK_SMALL.ordinal()]);
        assertTrue(BillingClient.storePurchases.isEmpty());
    }

    @Test
    public void paidPurchasesAreRefusedByThePurchaseCheckAndNothingIsConsumedAcknowledgedOrGranted() throws Exception {
        AppActivity activity = start();
        for (MySku mySku : MySku.values()) {
            buy(activity, mySku, Purchase.PurchaseState.PURCHASED);
        }
        // Each of the three products is paid once, so each tag logs three refusals. The purchases
        // stay in the store unacknowledged, and both grant arrays keep their zero and false
        // defaults.
        assertEquals(MySku.getSkuSize(), count(MySecurity.TAG, "Purchase verification failed"));
        assertEquals(MySku.getSkuSize(), count(MyBillingImpl.TAG, "Invalid signature on purchase"));
        assertEquals(MySku.getSkuSize(), BillingClient.storePurchases.size());
        for (Purchase purchase : BillingClient.storePurchases) {
            assertFalse(purchase.isAcknowledged());
        }
        assertArrayEquals(new int[MySku.getSkuSize()], activity.m_iConsumableCounts);
        assertArrayEquals(new boolean[MySku.getSkuSize()], activity.m_bNonConsumableOwned);
    }

    @Test
    public void restoreChecksHeldPurchasesAndMarksProductsNotOwnedUnpurchased() throws Exception {
        AppActivity activity = start();
        buy(activity, MySku.COIN_PACK_SMALL, Purchase.PurchaseState.PENDING);
        buy(activity, MySku.REMOVE_ADS, Purchase.PurchaseState.PURCHASED);
        // Index 0 is the pending coin purchase, since buy appended it first.
        BillingClient.storePurchases.remove(0);    // the pending purchase was dropped at the store
        // Clears earlier logs so the check below sees only what the refresh logs.
        ShadowLog.clear();
        billing().refreshPurchasesAsync();
        idle();
        assertTrue(logged("Invalid signature on purchase"));
        // The coin pack is absent from the refreshed purchases, so it is marked unpurchased.
        // remove_ads is held, but its signature is refused, so it is not granted.
        assertEquals("SKU_STATE_UNPURCHASED", skuState(MySku.COIN_PACK_SMALL));
        assertFalse(activity.m_bNonConsumableOwned[MySku.REMOVE_ADS.ordinal()]);
    }

    @Test
    public void pendingPurchaseIsRecordedPendingAndNothingIsConsumedOrGranted() throws Exception {
        AppActivity activity = start();
        buy(activity, MySku.COIN_PACK_SMALL, Purchase.PurchaseState.PENDING);
        assertEquals("SKU_STATE_PENDING", skuState(MySku.COIN_PACK_SMALL));
        assertEquals(1, BillingClient.storePurchases.size());
        assertEquals(0, activity.m_iConsumableCounts[MySku.COIN_PACK_SMALL.ordinal()]);
    }

    @Test
    public void disconnectRetriesAfterOneSecondDoublingUntilAGoodSetup() throws Exception {
        start();
        billing().onBillingServiceDisconnected();
        billing().onBillingServiceDisconnected();
        // The counts fit a 1 s wait for the first disconnect and a 2 s wait for the second. At 1 s
        // the start's setup plus one retry make 2, and that retry's setup fetches the three prices
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, count(MyBillingImpl.TAG, "onBillingSetupFinished"));
        assertEquals(2 * MySku.getSkuSize(), count(AppActivity.TAG, "billingSetPrice"));
        // At 2 s the second retry finishes, making 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, count(MyBillingImpl.TAG, "onBillingSetupFinished"));
        // The good setups reset the wait to 1 s.
        billing().onBillingServiceDisconnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, count(MyBillingImpl.TAG, "onBillingSetupFinished"));
    }
}
