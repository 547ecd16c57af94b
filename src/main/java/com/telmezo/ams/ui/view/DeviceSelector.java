/*
 * Builds the list of playback targets shown in the device picker. updateRenderersData asks the
 * sharing service for renderers and rebuilds renderersData in place. It may put a MY_PHONE entry
 * first, maps each renderer to an icon by type and screen size, adds PS3_ID when the service
 * reports it, and adds OTHER_ID when no real device was listed. It reads and writes the static udn
 * and selectedDevice on DeviceSelectorActivity, and getItems and getDeviceById read the list, so
 * updateRenderersData must run before them. Static helpers pick a remote-control message by MIME
 * type and id, and count devices sharing a short name.
 */
package com.telmezo.ams.ui.view;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.ui.DeviceSelectorActivity;
import com.telmezo.ams.ui.IconedListItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelector {

	/**
	 * Null until the first updateRenderersData call; after that it is cleared and refilled on
	 * every rebuild, not replaced.
	 */
	private ArrayList<IconedListItem> renderersData;
	
	/**
	 * Fixed negative ids for entries that are not discovered renderers; discovered non-XBOX
	 * renderers take the hash code of their UDN as id instead.
	 */
	public static final int XBOX_ID = -1;
	public static final int PS3_ID = -2;
	public static final int OTHER_ID = -3;
	public static final int MY_PHONE = -4;

	public DeviceSelector ()
	{
		
	}
	
	public List<IconedListItem> getItems()
	{
		// Returns a new list holding the same item objects, so callers can reorder or trim it
		// without touching renderersData.
		List<IconedListItem> data = new ArrayList<IconedListItem>(renderersData.size());
		for (IconedListItem item : renderersData)
		{
			data.add(item);
		}
		
		return data;
	}
	
	public IconedListItem getDeviceById(int id)
	{
		for (IconedListItem item : renderersData)
		{
			// Linear scan; the first item with a matching id wins, and null comes back when none
			// matches.
			if (item.id == id) return item;
		}
		
		return null;
	}
	
	/**
	 * Synchronized so two rebuilds cannot clear and fill the shared list at the same time.
	 */
	public synchronized void updateRenderersData(ControllerItem item)
	{
		// An empty array if the service call fails, so the list then holds at most the phone,
		// PS3_ID and OTHER_ID entries.
		ParcelableDevice[] devices = getRenderers();
		
		if (renderersData == null)
		{
			renderersData = new ArrayList<IconedListItem>(devices.length);
		}
		renderersData.clear();
		// UDN of the renderer picked earlier; the matching new entry is marked selected in the
		// loop below.
		String udn = DeviceSelectorActivity.udn;
		// True when the phone entry was the previous selection, so the freshly built phone item
		// can take over that selection.
		boolean uiVisible = DeviceSelectorActivity.selectedDevice != null && DeviceSelectorActivity.selectedDevice.id == MY_PHONE;
		boolean isMyPhoneAdded = false;
		
		// Images can only be played on the phone itself when their source type is 3
		if (item != null && 
			item.getMediaType() != null &&
			(!item.getMediaType().startsWith("image") ||
			item.getSourceType() == 3)
			&& !item.isM3U8())
		{
			// Example: an audio/mpeg item that is not M3U8 gets the phone entry, while an
			// image/jpeg item with source type 1 does not. When the phone was selected,
			// selectedDevice is pointed at this new object, not the one from the last build.
			IconedListItem devItem = new IconedListItem(MY_PHONE, StringUtil.getString(R.string.lstr_device_type_my_phone_title), R.drawable.phone);
			devItem.isSelected = uiVisible;
			if (uiVisible)
				DeviceSelectorActivity.selectedDevice = devItem;
			renderersData.add(devItem);
			isMyPhoneAdded = true;
		}
		
		for (ParcelableDevice dev : devices)
		{
			// Every XBOX renderer gets the same XBOX_ID, so getDeviceById returns only the first
			// of them.
			if (dev.isXbox())
			{
				// Extra-large screens show the device's own icon; other screens use a bundled
				// drawable.
				if (AmsApplication.isXLarge())
				{
					renderersData.add(new IconedListItem(XBOX_ID, 
										dev.getFriendlyName(),
										dev.getIcon()));
				}
				else
				{
					renderersData.add(new IconedListItem(XBOX_ID, 
							dev.getFriendlyName(),
							R.drawable.icon_disc_xbox));
				}
			}
			else
			{
				IconedListItem devItem;
				
				// Friendly-name prefixes are matched case-insensitively and tested before the
				// isAppleTV and icon-resource checks, so a name match decides the icon even for a
				// device that would pass those later tests.
				if (dev.getFriendlyName().toLowerCase().startsWith("o!play gallery"))
				{
					devItem = new IconedListItem(dev.getUdn().hashCode(),
												 dev.getFriendlyName(),
												 R.drawable.gallery);					
				}
				else if (dev.getFriendlyName().toLowerCase().startsWith("o!play hd2"))
				{
					devItem = new IconedListItem(dev.getUdn().hashCode(),
												 dev.getFriendlyName(),
												 R.drawable.hd2);					
				}
				else if (dev.getFriendlyName().toLowerCase().startsWith("o!play live"))
				{
					devItem = new IconedListItem(dev.getUdn().hashCode(),
												 dev.getFriendlyName(),
												 R.drawable.live);					
				}
				else if(dev.isAppleTV())
				{
					if (AmsApplication.isXLarge())
					{
						devItem = new IconedListItem(dev.getUdn().hashCode(),
								 dev.getFriendlyName(),
								 R.drawable.appletv);					
					}
					else
					{
						devItem = new IconedListItem(dev.getUdn().hashCode(),
								 dev.getFriendlyName(),
								 R.drawable.icon_disc_apple_tv);					
					}
				}
				else if (dev.getIconResId() != -1)
				{
					devItem = new IconedListItem(dev.getUdn().hashCode(),
							 					 dev.getFriendlyName(),
							 					 dev.getIconResId());
				}
				else
				{
					if (AmsApplication.isXLarge())
					{
						devItem = new IconedListItem(dev.getUdn().hashCode(),
								 dev.getFriendlyName(),
								 dev.getIcon());
					}
					else
					{
						devItem = new IconedListItem(dev.getUdn().hashCode(),
								 dev.getFriendlyName(),
								 R.drawable.icon_disc_tv);
					}
				}

				// Check udn
				if (udn != null && udn.equals(dev.getUdn()))
				{
					// Selection follows the UDN, so a chosen renderer stays highlighted across
					// rebuilds and selectedDevice points at the new item.
					devItem.isSelected = true;
					DeviceSelectorActivity.selectedDevice = devItem;
				}
				devItem.udn = dev.getUdn();
				renderersData.add(devItem);
			}
		}
		
		boolean ps3Available = false;
		// A failure while querying the service is logged and treated as no PS3_ID entry.
		try
		{
			ps3Available =  AmsApplication.getApplication().getSharingService().isPS();
		}
		catch (Exception e)
		{
			Log.w("IMS:DeviceSelector", "error checking for PS3", e);
		}
		if (ps3Available)
		{
			if (AmsApplication.isXLarge())
			{
				renderersData.add(new IconedListItem(PS3_ID, 
						StringUtil.getString(R.string.lstr_device_type_ps3),
						R.drawable.ps3));
			}
			else
			{
				renderersData.add(new IconedListItem(PS3_ID, 
						StringUtil.getString(R.string.lstr_device_type_ps3),
						R.drawable.icon_disc_ps3));			}
		}
		if (NetworkUtil.ConnectionType.MOBILE.equals(NetworkUtil.getConnectionType()))
		{
		}
		if ((isMyPhoneAdded && renderersData.size()==1) || renderersData.size() == 0) // Only the my-phone item or nothing at all
		{
			// Example: phone added and no renderers gives size 1, so OTHER_ID is appended; one
			// renderer found gives size 2 and no fallback.
			renderersData.add(new IconedListItem(OTHER_ID, 
					StringUtil.getString(R.string.lstr_device_type_other_title),
					R.drawable.why_why));
		}
	}
	
	private ParcelableDevice[] getRenderers()
	{
		ParcelableDevice[] dev;
		try
		{
			// Any exception from the service is caught below, so callers always get an array,
			// never an exception.
			dev = AmsApplication.getApplication().getSharingService().getParcelableRenderers();
		}
		catch (Exception e)
		{
			Log.w("IMS:"+getClass().getSimpleName(), "Unable to get renderers list.", e);
			dev = new ParcelableDevice[0];
		}
		
		return dev;
	}
	
	/**
	 * 
	 * @param mime_type content type of the played item
	 * @param id Id of the device item in the renderer list
	 * @return
	 */
	public static String createRemoteControlMessage(String mime_type, int id)
	{
		// A null type gives the other-videos message. For XBOX_ID, PS3_ID and OTHER_ID an image or
		// audio prefix picks the pictures or music text and anything else the videos text. Any
		// other id, such as a renderer's UDN hash, gives "". Example: ("audio/mpeg", PS3_ID) gives
		// the PS3 music message.
		return mime_type == null ? StringUtil.getString(R.string.lstr_now_playing_videos_other_message) :
		       id == XBOX_ID ? (mime_type.startsWith("image") ? StringUtil.getString(R.string.lstr_now_playing_pictures_xbox_message) :
	             mime_type.startsWith("audio") ? StringUtil.getString(R.string.lstr_now_playing_music_xbox_message) :
	             StringUtil.getString(R.string.lstr_now_playing_videos_xbox_message)) :
		       id == PS3_ID ? (mime_type.startsWith("image") ? StringUtil.getString(R.string.lstr_now_playing_pictures_ps3_message) :
		             mime_type.startsWith("audio") ? StringUtil.getString(R.string.lstr_now_playing_music_ps3_message) :
		             StringUtil.getString(R.string.lstr_now_playing_videos_ps3_message)) :
		       id == OTHER_ID ? (mime_type.startsWith("image") ? StringUtil.getString(R.string.lstr_now_playing_pictures_other_message) :
				             mime_type.startsWith("audio") ? StringUtil.getString(R.string.lstr_now_playing_music_other_message) :
				             StringUtil.getString(R.string.lstr_now_playing_videos_other_message)) : "";
	}

	/**
	 * True when more than one of the devices goes by this short name (case ignored).
	 */
	public static boolean hasMoreThanOneSameShortName(String shortName, Device[] devices)
	{
		// A null name, a null array or null entries all count nothing, so those inputs give false.
		int count = 0;
		if (shortName != null && devices != null)
		{
			for (Device device : devices)
			{
				if (device != null && shortName.equalsIgnoreCase(device.getShortName()))
				{
					count++;
				}
			}
		}
		return count > 1;
	}
}
