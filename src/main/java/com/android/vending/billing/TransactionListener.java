/*
 * Receives each retried purchase's response, item id and round number.
 */
package com.android.vending.billing;

import com.telmezo.ams.service.data.StatusResponse;

public interface TransactionListener {

	void onTransactionSubmitted(StatusResponse response, String itemId, int currentRetry);

}
