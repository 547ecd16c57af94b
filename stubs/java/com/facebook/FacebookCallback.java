// Stand-in for the Facebook SDK 4.x FacebookCallback (local sign-in service); only the members the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
