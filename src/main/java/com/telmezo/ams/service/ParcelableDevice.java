/*
 * Device description carried in ISharingServiceListener's device callbacks. writeToParcel and the
 * private Parcel constructor handle the same six fields in the same order: udn, friendly name,
 * icon, the two flags as ints and the icon resource id. Changing one of them requires changing the
 * other.
 */
package com.telmezo.ams.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableDevice implements Parcelable {

	

	private String udn;

	private String friendlyName;
	
	private String icon;
	
	private boolean xbox;
	
	private boolean appleTV;
	
	/**
	 * Stays -1 unless set; a device made from udn and name also keeps a null icon and false flags.
	 */
	private int iconResId = -1;
	

	

	/**
	 * Used by the Stub's device callbacks to rebuild devices from a parcel; newArray gives an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<ParcelableDevice> CREATOR = new Creator<ParcelableDevice>() {
		
		@Override
		public ParcelableDevice[] newArray(int size) {

			return new ParcelableDevice[size];

		}

		@Override
		public ParcelableDevice createFromParcel(Parcel source) {

			return new ParcelableDevice(source);

		}

	};

	

	private ParcelableDevice(Parcel in) {

		udn = in.readString();

		friendlyName = in.readString();
		
		icon = in.readString();
		
		// Only 1 reads as true; writeToParcel writes 1 or 0.
		xbox = (in.readInt() == 1);
		
		appleTV = (in.readInt() == 1);
		
		iconResId = in.readInt();

	}

	

	public ParcelableDevice(String udn, String friendlyName) {

		this.udn = udn;

		this.friendlyName = friendlyName;

	}

	

	@Override
	public int describeContents() {

		return 0;

	}

	

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(udn);

		dest.writeString(friendlyName);

		dest.writeString(icon);
		
		dest.writeInt(xbox ? 1 : 0);
		
		dest.writeInt(appleTV ? 1 : 0);
		
		dest.writeInt(iconResId);

	}

	

	public String getUdn() {

		return udn;

	}

	

	public String getFriendlyName() {

		return friendlyName;

	}
	
	public String getIcon() {
		
		return icon;
		
	}
	
	public void setIcon(String icon) {
		
		this.icon = icon;
	}
	
	public boolean isXbox() {
		
		return xbox;
		
	}
	
	public void setXbox(boolean xbox) {
		
		this.xbox = xbox;
		
	}

	public boolean isAppleTV() {

		return appleTV;

	}
	
	public void setAppleTV(boolean appleTV) {
		
		this.appleTV = appleTV;
		
	}
	
	public int getIconResId() {
		
		return iconResId;
		
	}
	
	public void setIconResId(int iconResId) {
		
		this.iconResId = iconResId;
		
	}

	

	/**
	 * Shows the friendly name, which may be null.
	 */
	@Override
	public String toString() {

		return friendlyName;

	}

	

}
