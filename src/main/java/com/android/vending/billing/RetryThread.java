/*
 * Runs forever in the background, retrying purchases stored as JSON strings in the default shared
 * preferences under pendingPurchases by reporting each one to RemoteGateway.endPurchase. Rounds
 * are spaced further apart each time; entries that get status 0 or -1 are dropped, and the rest
 * are written back. On success it marks the channel dirty and the feed item purchased, sets a
 * rental end time from the Product, and consumes the purchase. Each response is passed to the
 * registered TransactionListeners.
 */
package com.android.vending.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.service.data.StatusResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class RetryThread extends Thread {

	private static final int THREAD_SLEEP_TIME = 2000;
	/**
	 * Multiplier for the delay between rounds: with 2000 ms ticks, round n starts after n × 30
	 * seconds of waiting.
	 */
	private static final int RETRY_TIMEOUT = 15;
	
	/**
	 * Counts rounds started since this thread began; it feeds both the delay and the listeners.
	 */
	private int currentRetry = 0;
	/**
	 * Time slept since the last round, increased only while something is pending.
	 */
	private int waitTime = 0;
	
	/**
	 * Static, so the listeners are shared by all RetryThread instances.
	 */
	private static List<TransactionListener> listeners = new ArrayList<TransactionListener>();
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(THREAD_SLEEP_TIME);
			} catch (InterruptedException e) {
				//Well somenoe is disturbing our sleep
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
			// The set returned by getStringSet must not be modified, which is why the entries kept
			// for retry are gathered in a new set.
			Set<String> pendingPurchases = prefs.getStringSet("pendingPurchases", new HashSet<String>());
			Set<String> newPendingPurchases = new HashSet<String>();

			if (pendingPurchases.size() > 0) {
				waitTime += THREAD_SLEEP_TIME;
				
				// With currentRetry at 0 the threshold is 0, so a new pending purchase is tried on
				// the first tick; after that, round 1 waits 30 000 ms (15 ticks), round 2 waits 60
				// 000 ms, and so on.
				if (waitTime >= currentRetry * THREAD_SLEEP_TIME * RETRY_TIMEOUT) {
					waitTime = 0;
					currentRetry++;
					
					for (String pendingPurchaseStr : pendingPurchases) {
						try {
							if (pendingPurchaseStr == null) {
								continue;
							}
							// A malformed entry, or one missing any key read below, throws into
							// the empty catch and is left out of newPendingPurchases, so it is
							// dropped when the set is saved.
							JSONObject pendingPurchase = new JSONObject(pendingPurchaseStr);
							StatusResponse response = RemoteGateway.endPurchase(pendingPurchase.getString("productId"), pendingPurchase.getString("itemId"), pendingPurchase.getString("signature"), pendingPurchase.getString("payload"));
							
							//If response is anything else but  OK or APPLICATION ERROR retry
							//OK - because retry might already be succesful
							//APPLICATIOM ERROR - because there is no way to recover
							if (response.getStatusCode() != 0 && response.getStatusCode() != -1) {
								newPendingPurchases.add(pendingPurchaseStr);
							}
							
							if (response.getStatusCode() == 0) {
					    		// Only a success changes local state, looked up by the ids kept in
					    		// the stored JSON.
					    		Channel channel = AmsApplication.getApplication().getSharingService().getChannelById(pendingPurchase.getInt("channelId"));
					    		if (channel != null) {
					    			channel.setDirtyData(true);
					    		}
					    		
					    		FeedItem item = AmsApplication.getApplication().getSharingService().getItemById(pendingPurchase.getString("itemId"));
					    		if (item != null) {
					    			item.setIsPurchased(true);
					    			Product product = PurchaseManager.getProduct(item.getMarketProductId());
					    			if (product != null && product.isRental() && product.getValidityDays() > 0) {
					    				Calendar time = Calendar.getInstance();
					    				time.add(Calendar.DAY_OF_MONTH, product.getValidityDays());
				    					// The rental end time is now plus the validity days,
				    					// stored in seconds since the epoch.
				    					item.setPurchasedTo(time.getTimeInMillis() / 1000);
					    			}
					    		}
								// Consumed only after the server accepted the purchase, so a
								// failed report leaves it owned in the store until a later round.
								PurchaseManager.consumeProduct(pendingPurchase.getString("purchaseToken"));
							}
							// Listeners hear every response, including ones that will be retried,
							// together with the current round number.
							notifyListeners(response, pendingPurchase.getString("itemId"));
						}
						catch (Exception e) {
						}
					}
					// Writes only when the set changed; commit blocks until the write has
					// finished.
					if (!newPendingPurchases.equals(pendingPurchases)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putStringSet("pendingPurchases", newPendingPurchases);
						editor.commit();
					}
				}
			}
		}
	}

	/**
	 * Listeners are called on this background thread.
	 */
	private void notifyListeners(StatusResponse response, String itemId) {
		for (TransactionListener listener : listeners) {
			listener.onTransactionSubmitted(response, itemId, currentRetry);
		}
	}
	
	public static void addListener(TransactionListener listener) {
		listeners.add(listener);
	}
	
	public static void removeListener(TransactionListener listener) {
		listeners.remove(listener);
	}
}
