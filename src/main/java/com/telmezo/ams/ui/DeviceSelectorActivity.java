package com.telmezo.ams.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.ui.view.DeviceSelector;
import com.telmezo.ams.ui.view.RenderersAdapter;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

/**
 * A screen with a device panel (R.id.vd_renderers holding the list R.id.renderers): the phone,
 * the TVs the sharing service knows and the fixed entries DeviceSelector builds. Choosing a row
 * makes it the selected device of every such screen and calls deviceSelected. The list follows
 * devices coming and going while the screen is shown.
 */
public abstract class DeviceSelectorActivity extends AmsActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "IMS:DeviceSelector";

	public enum DeviceSelectorType {
		/** The panel of the details screen. */
		INFO_DIALOG_SELECTOR,
		/** The panel of the player screens. */
		PLAYER_CONTROLLER_SELECTOR
	}

	/** UDN of the TV chosen last, on any screen; null when the chosen device is no TV. */
	public static String udn;

	/** The device chosen last, on any screen. */
	public static IconedListItem selectedDevice;

	/** The row chosen on this screen, and the one chosen before it. */
	protected IconedListItem selectedItem;
	protected IconedListItem previousItem;

	protected DeviceSelector deviceSelector;

	private DeviceSelectorType deviceSelectorType = DeviceSelectorType.PLAYER_CONTROLLER_SELECTOR;
	private boolean lightTheme = false;
	private RenderersAdapter renderersAdapter;

	private final ISharingServiceListener.Stub devicesListener = new SharingServiceListenerAdapter() {
		@Override
		public void onDeviceAdded(String deviceType, ParcelableDevice device) throws RemoteException {
			refreshFromService();
		}

		@Override
		public void onDeviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException {
			refreshFromService();
		}
	};

	/**
	 * The item the screen plays or shows; it decides which devices are offered.
	 */
	protected abstract ControllerItem getItem();

	/**
	 * Called after the user chose a row (selectedItem; previousItem is the one before).
	 */
	protected abstract void deviceSelected(IconedListItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceSelector = new DeviceSelector();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshRenderers();
		ISharingService service = AmsApplication.getApplication().getSharingService();
		if (service != null) {
			try {
				service.registerSharingListener(devicesListener);
			} catch (RemoteException e) {
				Log.w(TAG, "no device updates", e);
			}
		}
	}

	@Override
	protected void onPause() {
		ISharingService service = AmsApplication.getApplication().getSharingService();
		if (service != null) {
			try {
				service.unregisterSharingListener(devicesListener);
			} catch (RemoteException e) {
			}
		}
		super.onPause();
	}

	public void setDeviceSelectorType(DeviceSelectorType type) {
		if (type != null && type != deviceSelectorType) {
			deviceSelectorType = type;
			// rows of the other kind
			renderersAdapter = null;
			if (findViewById(R.id.renderers) != null && deviceSelector != null) {
				refreshRenderers();
			}
		}
	}

	/**
	 * Dark text on a light panel, for the tablet dialogs.
	 */
	public void setLightTheme(boolean lightTheme) {
		this.lightTheme = lightTheme;
		if (renderersAdapter != null) {
			renderersAdapter.setLightTheme(lightTheme);
		}
	}

	private void refreshFromService() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					refreshRenderers();
				}
			}
		});
	}

	/**
	 * Builds the rows again from what the service knows now, for the item of the screen.
	 */
	protected void refreshRenderers() {
		if (deviceSelector == null) {
			return;
		}
		deviceSelector.updateRenderersData(getItem());
		if (selectedItem == null) {
			selectedItem = selectedDevice;
		}
		ListView list = (ListView) findViewById(R.id.renderers);
		if (list == null) {
			return;
		}
		if (renderersAdapter == null || list.getAdapter() != renderersAdapter) {
			int rowLayout = deviceSelectorType == DeviceSelectorType.INFO_DIALOG_SELECTOR
					? R.layout.renderers_item_v2 : R.layout.renderers_item;
			renderersAdapter = new RenderersAdapter(this, rowLayout, deviceSelector.getItems());
			renderersAdapter.setLightTheme(lightTheme);
			list.setAdapter(renderersAdapter);
			list.setOnItemClickListener(this);
		} else {
			renderersAdapter.setItems(deviceSelector.getItems());
		}
	}

	/**
	 * Rows of the device list choose the device; subclasses handle their other lists and call
	 * this first.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == null || parent.getId() != R.id.renderers) {
			return;
		}
		IconedListItem item = (IconedListItem) parent.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		previousItem = selectedItem;
		selectedItem = item;
		if (renderersAdapter != null) {
			for (int i = 0; i < renderersAdapter.getCount(); i++) {
				IconedListItem row = renderersAdapter.getItem(i);
				row.isSelected = row == item;
			}
			renderersAdapter.notifyDataSetChanged();
		} else {
			item.isSelected = true;
		}
		selectedDevice = item;
		udn = item.udn;
		toggleDevicePanel(true);
		deviceSelected(item);
	}

	public void toggleDevicePanel() {
		toggleDevicePanel(false);
	}

	/**
	 * Opens the device panel when it is closed (unless onlyClose), closes it when it is open.
	 * Opening refreshes the list and asks the network for TVs again.
	 */
	public void toggleDevicePanel(boolean onlyClose) {
		View panel = findViewById(R.id.vd_renderers);
		if (panel == null) {
			return;
		}
		if (panel.getVisibility() == View.VISIBLE) {
			panel.setVisibility(View.GONE);
		} else if (!onlyClose) {
			refreshRenderers();
			searchForDevices();
			panel.setVisibility(View.VISIBLE);
		}
	}

	private void searchForDevices() {
		final ISharingService service = AmsApplication.getApplication().getSharingService();
		if (service == null) {
			return;
		}
		new Thread("DeviceSearch") {
			public void run() {
				try {
					service.search();
				} catch (Exception e) {
					Log.w(TAG, "device search failed", e);
				}
			}
		}.start();
	}

	/**
	 * The phone chosen as the device. Photos go to the phone's own viewer (the result comes back
	 * with requestCode). A screen with its own video surface (R.id.surface1) plays other items
	 * itself, so false is returned to it; any other screen opens the player on the phone.
	 * Returns true when the item was taken care of here.
	 */
	protected boolean handleMyPhone(ControllerItem item, int requestCode, int pos) {
		if (item == null) {
			return true;
		}
		if (item.isPhoto()) {
			String url = item.getDirectLink() != null && item.getDirectLink().startsWith("http")
					? item.getDirectLink() : item.getResource();
			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), item.getMediaType());
				try {
					startActivityForResult(intent, requestCode);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.lstr_no_application_message, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		if (findViewById(R.id.surface1) != null) {
			return false;
		}
		updateNowPlaying(item, pos, null, true, true);
		return true;
	}

	/**
	 * Xbox, PS3 and other players browse the phone's media server themselves: the user is told
	 * where to find the item on that device.
	 */
	protected void handleSpecialPlayer(ControllerItem item, int deviceId) {
		String message = DeviceSelector.createRemoteControlMessage(
				item != null ? item.getMediaType() : null, deviceId);
		if (isFinishing() || message == null || message.length() == 0) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.lstr_now_playing_title)
				.setMessage(message)
				.setPositiveButton(R.string.lstr_button_ok_title, null)
				.show();
	}
}
