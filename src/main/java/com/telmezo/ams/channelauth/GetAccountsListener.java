/*
 * Callback that receives the accounts response text, or null when fetching fails.
 */
package com.telmezo.ams.channelauth;

public interface GetAccountsListener {

    void onGetAccountsResult(String response);

}
