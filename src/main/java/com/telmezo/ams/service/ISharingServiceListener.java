/*
 * Binder interface through which sharing events reach a listener, possibly in another process.
 * Stub receives transactions, checks the interface token, unpacks the arguments and calls the
 * abstract callbacks. Proxy packs the same arguments into a Parcel and sends every call with
 * FLAG_ONEWAY, so senders never wait for or get a reply. Both sides share DESCRIPTOR and the
 * TRANSACTION codes, and each Proxy method must write its values in the order the matching Stub
 * case reads them. asInterface gives the local object when the binder lives in this process,
 * otherwise a Proxy.
 */
package com.telmezo.ams.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**

 * One-way callbacks about the sharing state, the media server

 * and discovered devices.

 *

 */

public interface ISharingServiceListener extends IInterface {



	public void onSharingStarted() throws RemoteException;



	public void onSharingStopped() throws RemoteException;

	

	public void onMediaServerCreated() throws RemoteException;

	

	public void onSharingOperationFailed(int errorCode) throws RemoteException;

	

	/**
	 * Over Binder the string travels first and the device after an int presence flag, so a null
	 * device arrives as null.
	 */
	public void onDeviceAdded(String deviceType,

			ParcelableDevice device) throws RemoteException;

	

	public void onDeviceRemoved(String deviceType,

			ParcelableDevice device) throws RemoteException;

	

	public void onStartupProgressChange(int progress)

			throws RemoteException;

	

	

	/**

	 * Local-side IPC implementation stub class.

	 */

	public static abstract class Stub extends Binder implements

			ISharingServiceListener {

		/**
		 * Written as the token at the start of every Proxy call, checked by enforceInterface,
		 * returned for INTERFACE_TRANSACTION and used as the key of queryLocalInterface.
		 */
		private static final String DESCRIPTOR = "com.telmezo.ams.service.ISharingServiceListener";

		/** Construct the stub at attach it to the interface. */

		public Stub() {

			// Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
			// object itself.
			this.attachInterface(this, DESCRIPTOR);

		}

		

		/**

		 * Cast an IBinder object into an ISharingServiceListener interface, generating a

		 * proxy if needed.

		 */

		public static ISharingServiceListener asInterface(IBinder obj) {

			// A null binder gives a null listener rather than a Proxy.
			if ((obj == null)) {

				return null;

			}

			IInterface iin = (IInterface) obj

					.queryLocalInterface(DESCRIPTOR);

			// In the same process the stub is returned directly, and calls run as plain method
			// calls without parceling.
			if (((iin != null) && (iin instanceof ISharingServiceListener))) {

				return ((ISharingServiceListener) iin);

			}

			return new Proxy(obj);

		}

		

		@Override

		public IBinder asBinder() {

			return this;

		}

		

		@Override

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)

				throws RemoteException {

			// Dispatches on the code the Proxy sent; the reply parcel is only written for
			// INTERFACE_TRANSACTION, since Proxy calls are one-way.
			switch (code) {

			case INTERFACE_TRANSACTION: {

				reply.writeString(DESCRIPTOR);

				return true;

			}

			case TRANSACTION_onSharingStarted: {

				data.enforceInterface(DESCRIPTOR);

				this.onSharingStarted();

				return true;

			}

			case TRANSACTION_onSharingStopped: {

				data.enforceInterface(DESCRIPTOR);

				this.onSharingStopped();

				return true;

			}

			case TRANSACTION_onMediaServerCreated: {

				data.enforceInterface(DESCRIPTOR);

				this.onMediaServerCreated();

				return true;

			}

			case TRANSACTION_onSharingOperationFailed: {

				data.enforceInterface(DESCRIPTOR);

				int errorType = data.readInt();

				this.onSharingOperationFailed(errorType);

				return true;

			}

			case TRANSACTION_onDeviceAdded: {

				data.enforceInterface(DESCRIPTOR);

				String udn = data.readString();

				ParcelableDevice device = null;

				// A non-zero presence flag means a parceled device follows; 0 means the sender
				// passed null.
				if ((0 != data.readInt())) {

					device = ParcelableDevice.CREATOR

							.createFromParcel(data);

				} else {

					device = null;

				}

				this.onDeviceAdded(udn, device);

				return true;

			}

			case TRANSACTION_onDeviceRemoved: {

				data.enforceInterface(DESCRIPTOR);

				String udn = data.readString();

				ParcelableDevice device = null;

				if ((0 != data.readInt())) {

					device = ParcelableDevice.CREATOR

							.createFromParcel(data);

				} else {

					device = null;

				}

				this.onDeviceRemoved(udn, device);

				return true;

			}

			case TRANSACTION_onStartupProgressChange: {

				data.enforceInterface(DESCRIPTOR);

				int type = data.readInt();

				this.onStartupProgressChange(type);

				return true;

			}

			}

			// Codes this interface does not define go to Binder's own handling.
			return super.onTransact(code, data, reply, flags);

		}

		

		private static class Proxy implements ISharingServiceListener {

			/**
			 * The remote binder every call is sent through; also what asBinder hands out.
			 */
			private IBinder mRemote;



			Proxy(IBinder remote) {

				mRemote = remote;

			}

			

			@Override

			public IBinder asBinder() {

				return mRemote;

			}

			

			public String getInterfaceDescriptor() {

				return DESCRIPTOR;

			}

			



			@Override

			public void onSharingStarted() throws RemoteException {

				// Taken from the parcel pool; the finally block recycles it even when transact
				// throws.
				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					// A null reply with FLAG_ONEWAY returns without waiting for the listener, and
					// exceptions thrown inside the listener do not come back to this caller.
					mRemote.transact(TRANSACTION_onSharingStarted, _data, null,

							IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

			



			@Override

			public void onSharingStopped() throws RemoteException {

				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					mRemote.transact(TRANSACTION_onSharingStopped, _data, null,

							IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

			



			@Override

			public void onMediaServerCreated() throws RemoteException {

				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					mRemote.transact(TRANSACTION_onMediaServerCreated, _data, null,

							IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

			



			@Override

			public void onSharingOperationFailed(int errorType) throws RemoteException {

				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					// The error code is the only argument; the Stub reads it back with readInt.
					_data.writeInt(errorType);

					mRemote.transact(TRANSACTION_onSharingOperationFailed, _data, null,

							IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

			



			@Override

			public void onDeviceAdded(String type, ParcelableDevice data) throws RemoteException {

				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeString(type);

					// Presence flag matching the Stub's check: 1 followed by the device's fields,
					// or 0 alone for null.
					if ((data != null)) {

						_data.writeInt(1);

						data.writeToParcel(_data, 0);

					} else {

						_data.writeInt(0);

					}

					mRemote.transact(TRANSACTION_onDeviceAdded, _data, null,

							IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

	



			

			@Override

			public void onDeviceRemoved(String type, ParcelableDevice data) throws RemoteException {

				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeString(type);

					if ((data != null)) {

						_data.writeInt(1);

						data.writeToParcel(_data, 0);

					} else {

						_data.writeInt(0);

					}

					mRemote.transact(TRANSACTION_onDeviceRemoved, _data, null,

							IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

			







			@Override

			public void onStartupProgressChange(int progress)

					throws RemoteException {

				Parcel _data = Parcel.obtain();

				try {

					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeInt(progress);

					mRemote.transact(TRANSACTION_onStartupProgressChange, _data,

							null, IBinder.FLAG_ONEWAY);

				} finally {

					_data.recycle();

				}

			}

			

		}

		

		/**
		 * Codes are FIRST_CALL_TRANSACTION plus 0 to 6 and must be identical on both sides; a new
		 * callback needs its own code, a Stub case and a Proxy method.
		 */
		static final int TRANSACTION_onSharingStarted = IBinder.FIRST_CALL_TRANSACTION + 0;

		static final int TRANSACTION_onSharingStopped = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_onMediaServerCreated = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_onSharingOperationFailed = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int TRANSACTION_onDeviceAdded = IBinder.FIRST_CALL_TRANSACTION + 4;

		static final int TRANSACTION_onDeviceRemoved = IBinder.FIRST_CALL_TRANSACTION + 5;

		

		static final int TRANSACTION_onStartupProgressChange = IBinder.FIRST_CALL_TRANSACTION + 6;

		

	}

}
