/*
 * Checks PurchaseManager's product loading and purchase start against a billing service bound
 * through Robolectric's shadow of the application. Each test first calls loadProducts. It
 * registers the given StandInBillingService for the store's bind intent and runs
 * PurchaseManager.InitProductsTask on its own thread while the main looper is pumped. The tests
 * then read products, call startPurchase on a built activity, and check the returned status, any
 * intent sender the activity was asked to start, and the requests recorded by AppHost.gateway().
 */
package com.telmezo.ams.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PurchaseManager;
import com.android.vending.billing.StandInBillingService;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.service.data.StatusResponse;
import com.telmezo.ams.stubs.GatewayStandIn;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the products-initialized listener registered in loadProducts, so it stays false
     * when the task never reports products.
     */
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void aPurchaseIsAnsweredUnpaidAndNothingUnlocks() throws Exception {
        // The plain store adds no product details, so the test expects the listener not to fire
        // and the product to be unknown.
        loadProducts(new StandInBillingService());
        assertFalse(initialized);
        assertNull(PurchaseManager.getProduct("movie_rent_1"));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With the product unknown, startPurchase is expected to answer ITEM_UNAVAILABLE and not
        // ask the activity to start any intent sender.
        StatusResponse answer = PurchaseManager.startPurchase(screen, "movie_rent_1", "item-7");
        assertEquals(PurchaseManager.BillingResult.ITEM_UNAVAILABLE, answer.getStatusCode());
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
        // the gateway hears that the purchase began and how it ended
        GatewayStandIn.Request end = last("e");
        // The "u" parameter carries the item id given as the third argument of startPurchase.
        assertEquals("item-7", end.params.get("u"));
        // The request body is URL-encoded, so it is decoded as UTF-8 before being compared with
        // the plain status text.
        assertEquals("signature=4, Requested product is not available for purchase", URLDecoder.decode(end.body, "UTF-8"));
        // Compares positions in the recorded list, so the latest "b" request must have been
        // recorded before the latest "e" request.
        assertTrue(AppHost.gateway().getRequests().indexOf(last("b")) < AppHost.gateway().getRequests().indexOf(end));
    }

    @Test
    public void aStoreThatSellsTheProductGivesItsPriceWithTheGatewaysTermsAndOpensTheBuyScreen() throws Exception {
        loadProducts(new StandInBillingService() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle answer = super.getSkuDetails(apiVersion, packageName, type, skus);
                // Adds one JSON entry to the base answer's DETAILS_LIST. The entry gives only id,
                // price and title, so the rental flag and the two validity days asserted below are
                // expected from the gateway's terms named in the test.
                answer.getStringArrayList("DETAILS_LIST").add("{\"productId\":\"movie_rent_1\",\"price\":\"$2.99\",\"title\":\"Rent\"}");
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putInt(PurchaseManager.RESPONSE_CODE, PurchaseManager.BillingResult.OK);
                // FLAG_IMMUTABLE is passed because recent platform levels refuse to create a
                // PendingIntent without a mutability flag.
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        });
        assertTrue(initialized);
        Product rent = PurchaseManager.getProduct("movie_rent_1");
        assertEquals("$2.99", rent.getPrice());
        assertTrue(rent.isRental());
        assertEquals(2, rent.getValidityDays());

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(PurchaseManager.BillingResult.OK, PurchaseManager.startPurchase(screen, "movie_rent_1", "item-7").getStatusCode());
        // 1018 is the request code the test expects startPurchase to use when it starts the buy
        // intent sender.
        assertEquals(1018, shadowOf(screen).getLastIntentSenderRequest().requestCode);
    }

    /** Binds the store as the platform would, and loads the products as the app's task does. */
    private void loadProducts(StandInBillingService store) throws InterruptedException {
        // The intent is pinned to the store package so it matches the key the shadow uses to
        // answer bindService with the given store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        PurchaseManager.InitProductsTask task = new PurchaseManager.InitProductsTask();
        task.setOnProductsInitializedListener(() -> initialized = true);
        task.start();
        // Polls the task: each turn runs the main looper's pending work, where the shadow delivers
        // the service connection, then waits up to 100 ms for the task thread to end.
        while (task.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            task.join(100);
        }
    }

    private static GatewayStandIn.Request last(String action) throws Exception {
        // Scans a copy, so requests recorded while scanning don't change the list being read.
        List<GatewayStandIn.Request> requests = new ArrayList<>(AppHost.gateway().getRequests());
        // Walks backwards so the most recent match wins, e.g. with actions [b, e, b] last("b")
        // returns the entry at index 2.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (action.equals(requests.get(i).action)) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no request " + action);
    }
}
