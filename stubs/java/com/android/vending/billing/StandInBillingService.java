// Stand-in for Google Play's in-app billing service (the binder that com.android.vending.billing.InAppBillingService.BIND returns): it always answers unpaid, with only the calls the app makes.
package com.android.vending.billing;

import android.os.Bundle;

import com.android.vending.billing.PurchaseManager.BillingResult;

import java.util.ArrayList;

/**
 * A store where nothing is for sale and nothing was bought: billing v3 is there, no SKU has
 * details, there are no purchases, every buy intent is refused with ITEM_UNAVAILABLE and every
 * consume with ITEM_NOT_OWNED. It is the binder a bind of
 * "com.android.vending.billing.InAppBillingService.BIND" (package com.android.vending) gets;
 * the store lives outside the app, so a test hands it to the bind (Robolectric:
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
public class StandInBillingService extends IInAppBillingService.Stub {

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (packageName == null) {
			return BillingResult.DEVELOPER_ERROR;
		}
		if (apiVersion < 3 || !("inapp".equals(type) || "subs".equals(type))) {
			return BillingResult.BILLING_UNAVAILABLE;
		}
		return BillingResult.OK;
	}

	/** No SKU is listed in this store, so the details list is empty. */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		int check = isBillingSupported(apiVersion, packageName, type);
		if (check != BillingResult.OK) {
			return response(check);
		}
		if (skusBundle == null || skusBundle.getStringArrayList("ITEM_ID_LIST") == null) {
			return response(BillingResult.DEVELOPER_ERROR);
		}
		Bundle answer = response(BillingResult.OK);
		answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		int check = isBillingSupported(apiVersion, packageName, type);
		if (check != BillingResult.OK) {
			return response(check);
		}
		if (sku == null) {
			return response(BillingResult.DEVELOPER_ERROR);
		}
		return response(BillingResult.ITEM_UNAVAILABLE);
	}

	/** Nothing was bought: the three lists are empty and there is no continuation. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		int check = isBillingSupported(apiVersion, packageName, type);
		if (check != BillingResult.OK) {
			return response(check);
		}
		Bundle answer = response(BillingResult.OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int check = isBillingSupported(apiVersion, packageName, "inapp");
		if (check != BillingResult.OK) {
			return check;
		}
		if (purchaseToken == null || purchaseToken.length() == 0) {
			return BillingResult.DEVELOPER_ERROR;
		}
		return BillingResult.ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt(PurchaseManager.RESPONSE_CODE, code);
		return answer;
	}
}
