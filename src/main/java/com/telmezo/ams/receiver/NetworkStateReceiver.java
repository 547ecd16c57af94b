/*
 * Turns Wi-Fi broadcasts into starting or stopping media sharing. The single instance ignores the
 * first broadcast it receives. After that, a network-state change reads the NetworkInfo extra: a
 * CONNECTED detailed state restarts sharing on the current Wi-Fi IP address, and any other state
 * stops it. Stopping clears the connection type in NetworkUtil and in the application's sharing
 * service before that service stops sharing.
 */
package com.telmezo.ams.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AmsManager;
import com.telmezo.ams.util.NetworkUtil;

public class NetworkStateReceiver extends StateReceiver {

	/**
	 * Cleared by the first onReceive; because only one instance exists, only one broadcast is
	 * skipped per class load.
	 */
	private boolean firstTime = true;

	

	private static NetworkStateReceiver INSTANCE = new NetworkStateReceiver();

	

	private NetworkStateReceiver() {

	}

	

	public static NetworkStateReceiver getInstance() {

		return INSTANCE;

	}

	

	@Override

	public void onReceive(Context context, Intent intent) {

		// the first notification received is skipped

		if (firstTime) {

			firstTime = false;

		} else {



			String action = intent.getAction();

			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				NetworkInfo networkInfo = (NetworkInfo) intent

						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				handleNetworkStateChanged(networkInfo);



			} else if (action

					.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

				boolean connected = intent.getBooleanExtra(

						WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

				handleSupplicantConnectionChanged(connected);



			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				int state = intent

						.getIntExtra(

								WifiManager.EXTRA_WIFI_STATE,

								WifiManager.WIFI_STATE_UNKNOWN);

				handleWifiStateChanged(state);

			}

		}

	}

	

	private void handleWifiStateChanged(int state) {

	}

	

	private void handleSupplicantConnectionChanged(boolean connected) {

		

	}

	

	/**
	 * Intermediate states such as CONNECTING or OBTAINING_IPADDR also lead to stopSharing.
	 */
	private void handleNetworkStateChanged(NetworkInfo networkInfo) {

		DetailedState detailedState = networkInfo.getDetailedState();

		// sharing runs only while the network is fully connected

		if (detailedState != DetailedState.CONNECTED) {

			stopSharing();

		} else {

			startSharing();

		}

	}

	

	private void stopSharing() {

		// Runs outside the try, so the local connection type is cleared even when the sharing
		// service cannot be reached; service failures are only logged.
		NetworkUtil.clearConnectionType();

		try {

			AmsApplication.getApplication().getSharingService()

					.clearConnectionType();

			AmsApplication.getApplication().getSharingService().stopSharing();

		} catch (Exception e) {

			Log.e("NetworkStateReceiver", "could not stop sharing", e);

		}

	}

	

	private void startSharing() {

		// Stopping first means each CONNECTED broadcast restarts sharing from a cleared state with
		// the current address.
		stopSharing();

		try {

			WifiManager wifiManager = (WifiManager) AmsApplication.getContext().getSystemService(

					Context.WIFI_SERVICE);

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			// The IPv4 address as a packed int, 0 when none is assigned; it is handed on
			// unconverted.
			int ipAddress = wifiInfo.getIpAddress();

			AmsApplication.getApplication().getSharingService().setServerIp(ipAddress);

			AmsManager.getInstance().startSharing(false, false);

		} catch (Exception ex) {

			Log.e("NetworkStateReceiver", "could not start sharing", ex);

		}

	}

	

}
