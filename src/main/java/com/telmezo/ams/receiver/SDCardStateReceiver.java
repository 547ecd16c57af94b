/*
 * On any broadcast, sends the app back to MainActivity through navigateHome unless external
 * storage is in the "mounted" state.
 */
package com.telmezo.ams.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

public class SDCardStateReceiver extends StateReceiver {
	

	

	private static SDCardStateReceiver INSTANCE = new SDCardStateReceiver();


	private SDCardStateReceiver() {
	}
	

	public static SDCardStateReceiver getInstance() {
		return INSTANCE;
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any other state, such as removed, unmounted or shared, triggers the navigation.
		if (!Environment.getExternalStorageState().equals("mounted")) {

			navigateHome();
		}
	}
	

}
