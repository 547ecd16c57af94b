/*
 * Wraps the in-app billing service (billing API version 3) behind static methods: it binds to the
 * service, loads product details for the SKUs that RemoteGateway offers for sale, and runs
 * purchase and consume calls. State is shared through static fields: mService is set and cleared
 * by the connection callbacks, and products is filled by initProducts and read by getProduct and
 * areProductsInitialized. The expected order is create, then initProducts once the binding has
 * arrived, which InitProductsTask runs off the main thread with retries. startPurchase and
 * consumeProduct need a bound service. When isAmazon() is true, every billing call is skipped.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.service.data.StatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
	private static final String TAG = "Billing";
	/**
	 * Binder proxy to the billing service; null until onServiceConnected runs after bindService,
	 * and null again after a disconnect or destroy, so initProducts waits for it and startPurchase
	 * refuses to run without it.
	 */
	private static IInAppBillingService mService;

	/**
	 * Response codes reported by the billing service; each value doubles as the index of its
	 * message in resultMessages, so the two must stay in the same order.
	 */
	public class BillingResult {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}
	
	/**
	 * The response code for a Billing service request
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Descriptions indexed by BillingResult code and read through getResponseDesc; for example,
	 * code 4 maps to the message about an unavailable product.
	 */
	private static String[] resultMessages = {"Success",
			"User pressed back or canceled a dialog",
			"Network connection is down",
			"Billing API version is not supported for the type requested",
			"Requested product is not available for purchase",
			"Invalid arguments provided to the API",
			"Fatal error during the API action",
			"Failure to purchase since item is already owned",
			"Failure to consume since item is not owned"};
	
	private static final int BILLING_API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String PARAM_KEY_BUY_INTENT = "BUY_INTENT";
	
	// Key in the bundle returned by getSkuDetails().
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	
	// Key of the SKU list in the bundle passed to getSkuDetails().
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	
	private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";
	
	/**
	 * Product details keyed by SKU, filled by initProducts on a background thread and read by
	 * other methods; an empty map is what areProductsInitialized and InitProductsTask treat as not
	 * yet loaded.
	 */
	private static Map<String, Product> products = new HashMap<String, Product>();
	
	/**
	 * Compares the application id against two fixed values; when either matches, the billing paths
	 * below return early or do nothing.
	 */
	private static boolean isAmazon() {
		return AmsApplication.getApplicationId() == 11
				|| AmsApplication.getApplicationId() == 10;
	}
	
	// if we're not connected to a billing service, establish a connection
    private static void create(Context ctx) {
    	// Binds only once, since a non-null mService means a connection already exists.
    	// bindService is asynchronous, so mService is still null when this returns and is set
    	// later through mServiceConn.
    	if (!isAmazon() && mService == null) {
    		Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION); 
    		serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
    		ctx.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	    }
    }

    // unbind from the billing service
    public static void destroy(Context ctx) {
    	// Unbinds only when a connection was established, and clears mService at once because
    	// onServiceDisconnected is not called for a deliberate unbind.
    	if (!isAmazon() && mService != null) {
    		ctx.unbindService(mServiceConn);
    		mService = null;
    	}
	}

    /**
     * The same callback instance is used for bindService and unbindService, which requires the
     * connection passed to both to be identical.
     */
    private static ServiceConnection mServiceConn = new ServiceConnection() {
    	@Override
	    public void onServiceDisconnected(ComponentName name) {
	        mService = null;
	    }
	
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        // Turns the raw binder into the service interface; from this point the polling loop in
	        // initProducts can go on.
	        mService = IInAppBillingService.Stub.asInterface(service);
	    }
    };

	/**
	 * Collects the SKUs offered by RemoteGateway, waits for the binding, asks the billing service
	 * for their details, merges each reply with the gateway's JSON for that SKU into a Product,
	 * and then consumes every purchase the store still lists as owned. It sleeps and makes binder
	 * calls, so it is run from InitProductsTask rather than the main thread.
	 */
	private static void initProducts() {
		if (!isAmazon()) {
		    ArrayList<String> skuList = new ArrayList<String>();
		    Map<String, JSONObject> productsForSale = RemoteGateway.getProductsForSale();
		    
		    if (productsForSale != null) {
		    	// Only the keys are sent to the billing service; the JSON values are used later to
		    	// add properties to each Product.
		    	skuList.addAll(productsForSale.keySet());
		    }
		    
		    if (skuList.size() == 0) {
		        Log.d(TAG, "queryPrices: nothing to do because there are no SKUs.");
		        return;
		    }
		    
		    Bundle querySkus = new Bundle();
		    querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		    
		    Bundle skuDetails;
		    try {
		    	// Polls every 500 ms up to 30 times, so it waits at most about 15 seconds for
		    	// onServiceConnected; an interrupt is only logged and counts as one try.
		    	if (mService == null) {
			    	int retryCount = 0;
		    		while (mService == null && retryCount < 30) {
		    			try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.e(TAG, "error: " + e.getMessage(), e);
						}
			    		retryCount++;
			    	}
			    	
			    	if (mService == null) {
				    	Log.d(TAG, "queryPrices failed: no connection to the billing service.");
			    		return;
			    	}
		    	}
		    	
				// The literal 3 is the billing API version and "inapp" the item type; the reply
				// holds either DETAILS_LIST or a response code that explains why not.
				skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
		        // A missing list with an error code logs that code's description. A missing list
		        // with OK, or with no code at all (which getResponseCodeFromBundle treats as OK),
		        // is logged as an unexpected reply. In both cases products stays unchanged and the
		        // consume step is skipped.
		        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
		        	int response = getResponseCodeFromBundle(skuDetails);
		            if (response != BillingResult.OK) {
		            	Log.d(TAG, "getSkuDetails() failed: " + getResponseDesc(response));
		                return;
		            } else {
		                Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
		                return; 
		            }
		        }
		        
		        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		        
		        for (String marketJson :responseList) {
	                try {
	                	// Each entry is the store's JSON for one SKU. A malformed entry is logged
	                	// and skipped without stopping the others, and a later entry with the same
	                	// SKU replaces an earlier one.
	                	Product product = new Product(ITEM_TYPE_INAPP, marketJson);
	                	product.parseAdditionalProperties(productsForSale.get(product.getSku()));
	                	Log.d(TAG, "Got sku details: " + product);
		            	products.put(product.getSku(), product);
					} catch (JSONException e) {
						 Log.e(TAG, "Could not parse product: " + marketJson);
					}
		       }
			} catch (RemoteException e) {
				Log.e(TAG, "Could not load prices.");
			}
		        
	        
		    // Consume owned items
		    try {
				// Reached only after the details query succeeded or threw RemoteException, since
				// the earlier returns skip it. Each purchase still listed as owned is consumed so
				// that it can be bought again. Any failure here, such as an entry without
				// purchaseToken, stops the remaining consumes.
				Bundle purchases = mService.getPurchases(3, getPackageName(), "inapp", null);
				ArrayList<CharSequence> purchaseData = purchases.getCharSequenceArrayList("INAPP_PURCHASE_DATA_LIST");
				if (purchaseData != null) {
					for (int i = 0; i < purchaseData.size(); i++) {
						JSONObject jo = new JSONObject((String)purchaseData.get(i));
						String purchaseToken = jo.getString("purchaseToken");
						consumeProduct(purchaseToken);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not load products.", e);
			}
		}
	}
	
	public static boolean areProductsInitialized() {
		// True when billing is skipped, so callers do not wait for products that never load;
		// otherwise true once at least one product has been loaded.
		return isAmazon() || (products != null && !products.isEmpty());
	}
	
	private static String getResponseDesc(int code) {
		// Codes at or beyond the table length get a generic text; for example, 9 gives "Unknown
		// error".
		if (code < resultMessages.length) {
			return resultMessages[code];
		}
		else {
			return "Unknown error";
		}
	}
	
	public static Product getProduct(String sku) {
		// Returns null both when nothing has been loaded yet and when the SKU is unknown; only the
		// second case is logged.
		if (products == null || products.size() == 0 || sku == null || isAmazon()) {
			return null;
		}
		
		Product p = products.get(sku);
		if (p == null) {
			Log.w(TAG, "No product found for id: " + sku);
		}
		return p;
	}
	
	/**
	 * Checks the service and billing support, registers the purchase with RemoteGateway, then
	 * launches the store's buy flow. An OK result only means the flow was launched; the outcome
	 * reaches the activity's onActivityResult under request code 1018.
	 */
	public static StatusResponse startPurchase(Activity activity, String sku, String itemId) {
		if (mService == null || isAmazon()) {
			Log.d(TAG, "startPurchase failed: ["+BillingResult.SERVICE_UNAVAILABLE+", " +
					getResponseDesc(BillingResult.SERVICE_UNAVAILABLE)+"]");
			return new StatusResponse(BillingResult.SERVICE_UNAVAILABLE,
				getResponseDesc(BillingResult.SERVICE_UNAVAILABLE));
		}
		
		StatusResponse result;
		try {
			if (mService.isBillingSupported(3, getPackageName(), ITEM_TYPE_INAPP) != BillingResult.OK) {
				Log.d(TAG, "isBillingSupported failed: ["+BillingResult.BILLING_UNAVAILABLE+", " +
						getResponseDesc(BillingResult.BILLING_UNAVAILABLE)+"]");
				return new StatusResponse(BillingResult.BILLING_UNAVAILABLE,
						getResponseDesc(BillingResult.BILLING_UNAVAILABLE));
			}
			
			// The server is told about the purchase before the store is asked; a non-zero status
			// from it is returned as is, and the store is never contacted.
			result = RemoteGateway.startPurchase(sku, itemId);
			if (result.getStatusCode() != 0) {
				return result;
			}
			
			// itemId goes in the developer payload position, so it comes back with the purchase
			// data.
			Bundle buyBundle = mService.getBuyIntent(3, getPackageName(), sku, ITEM_TYPE_INAPP, itemId);
			int response = BillingResult.ERROR;
			// A null bundle leaves response at ERROR.
			if (buyBundle != null) {
				response = buyBundle.getInt(RESPONSE_CODE, BillingResult.ERROR);
				Log.d(TAG, "getBuyIntent: ["+response+"]");
		    }
			// A store failure after the server was notified is reported back through endPurchase,
			// with the code and its description as the third argument and null as the fourth.
			if (response != BillingResult.OK) {
				RemoteGateway.endPurchase(sku, itemId, response + ", " +
						getResponseDesc(response), null);
				
				return new StatusResponse(response, getResponseDesc(response));
			}
	        // The buy intent is started for a result; the three zero arguments add no intent flags
	        // and no flag mask.
	        PendingIntent pendingIntent = buyBundle.getParcelable(PARAM_KEY_BUY_INTENT);
	        activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1018, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
			
			return new StatusResponse(BillingResult.OK, getResponseDesc(BillingResult.OK));
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, e.getMessage(), e);
			return new StatusResponse(BillingResult.ERROR, resultMessages[BillingResult.ERROR]);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage(), e);
			return new StatusResponse(BillingResult.ERROR, resultMessages[BillingResult.ERROR]);
		}
	}
	
	/**
	 * Consumes the purchase named by the token so the same SKU can be bought again; a remote
	 * failure is only logged.
	 */
	public static void consumeProduct(String purchaseToken) {
		try {
			if (!isAmazon()) {
				mService.consumePurchase(3, getPackageName(), purchaseToken);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Fixed package name passed to every billing call, instead of one read from a Context.
	 */
	private static String getPackageName() {
		return "com.telmezo.ams";
	}
	
	/**
     * Extracts the response code from the bundle.
     * A missing code is treated as OK, a code of unexpected type
     * as ERROR.
     *
     * @param bundle
     *            A bundle returned by the billing service.
     * @return The response code, as defined in BillingResult.
     */
    private static int getResponseCodeFromBundle(Bundle bundle) {
        Object codeObj = bundle.get(RESPONSE_CODE);
        if (codeObj == null) {
            Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return BillingResult.OK;
        } else if (codeObj instanceof Integer) {
            return ((Integer)codeObj).intValue();
        } else if (codeObj instanceof Long) {
            return (int)((Long)codeObj).longValue();
        } else {
        	Log.e(TAG, "Unexpected type for bundle response code.");
        	Log.e(TAG, codeObj.getClass().getName());
            
            return BillingResult.ERROR;
        }
    }
	
    /**
     * Called by InitProductsTask on its own thread once products has entries.
     */
    public interface OnProductsInitializedListener {
    	void onProductsInitialized();
    }
    
	/**
	 * Binds and loads products with up to three attempts spaced 500 ms apart, stopping early once
	 * products is filled or cancel() is called.
	 */
	public static class InitProductsTask extends Thread {
		private int retryCount;
		private OnProductsInitializedListener onProductsInitializedListener;
		/**
		 * Checked before starting, between attempts and before notifying; it does not stop an
		 * attempt already in progress.
		 */
		private boolean canceled;
		
		public void setOnProductsInitializedListener(OnProductsInitializedListener listener) {
			onProductsInitializedListener = listener;
		}
		
		public void cancel() {
			canceled = true;
		}
		
		public void run() {
			if (isAmazon() || canceled) {
				return;
			}
			
			// If an earlier run already loaded products, nothing is done and the listener is not
			// called either.
			if (products == null || products.isEmpty()) {
				// Init in app products
				
				while (retryCount < 3 && !canceled && (products == null || products.isEmpty())) {
					if (retryCount > 0) {
						Log.i(TAG, "Products were not initalized successfully. Sleep for 500 millis and retry once more.");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.e(TAG, "Thread was interrupted during sleep.", e);
						}
					}
					
					try {
						// create binds only if needed; initProducts then waits up to about 15
						// seconds for the binding, so one attempt can take that long.
						PurchaseManager.create(AmsApplication.getContext());
						PurchaseManager.initProducts();
					}
					catch (Exception e) {
						Log.e(TAG, "Problem initializing in app products retry once again.", e);
					}
					retryCount++;
				}
				
				// The listener fires only on success; after three failed attempts the thread ends
				// with nothing but log output.
				if (products != null && !products.isEmpty()) {
					Log.i(TAG, "Products initialized successfully: " + products.size());
					if (onProductsInitializedListener != null && !canceled) {
						onProductsInitializedListener.onProductsInitialized();
					}
				}
			}
		}
	}
}
