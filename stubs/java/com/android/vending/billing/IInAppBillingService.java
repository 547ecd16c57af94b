// Stand-in for Google Play's billing v3 AIDL interface com.android.vending.billing.IInAppBillingService, in the generated Stub/Proxy form; only the calls the app makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's in-app billing calls. Bundles travel with a presence marker: 1 followed by the
 * bundle, or 0 alone for null.
 */
public interface IInAppBillingService extends IInterface {

	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IInAppBillingService {

		/** Both ends use this token; enforceInterface rejects any other. */
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IInAppBillingService interface, generating a proxy if
		 * needed.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the binder already is the service, so calls go to it directly.
			if (((iin != null) && (iin instanceof IInAppBillingService))) {
				return ((IInAppBillingService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case reads the arguments in the order the matching Proxy method writes them.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isBillingSupported: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String type = data.readString();
				int result = this.isBillingSupported(apiVersion, packageName, type);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getSkuDetails: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String type = data.readString();
				Bundle skusBundle = readBundle(data);
				Bundle result = this.getSkuDetails(apiVersion, packageName, type, skusBundle);
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_getBuyIntent: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String sku = data.readString();
				String type = data.readString();
				String developerPayload = data.readString();
				Bundle result = this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_getPurchases: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String type = data.readString();
				String continuationToken = data.readString();
				Bundle result = this.getPurchases(apiVersion, packageName, type, continuationToken);
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_consumePurchase: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String purchaseToken = data.readString();
				int result = this.consumePurchase(apiVersion, packageName, purchaseToken);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static void writeBundle(Parcel parcel, Bundle bundle) {
			if ((bundle != null)) {
				parcel.writeInt(1);
				// The flags are always 0 here, for arguments and replies alike; the AIDL-generated
				// class passes Parcelable.PARCELABLE_WRITE_RETURN_VALUE when it writes a returned
				// Bundle into the reply.
				bundle.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		private static Bundle readBundle(Parcel parcel) {
			if ((0 != parcel.readInt())) {
				return Bundle.CREATOR.createFromParcel(parcel);
			}
			return null;
		}

		private static class Proxy implements IInAppBillingService {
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
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					mRemote.transact(TRANSACTION_isBillingSupported, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					writeBundle(_data, skusBundle);
					mRemote.transact(TRANSACTION_getSkuDetails, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(sku);
					_data.writeString(type);
					_data.writeString(developerPayload);
					mRemote.transact(TRANSACTION_getBuyIntent, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					_data.writeString(continuationToken);
					mRemote.transact(TRANSACTION_getPurchases, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(purchaseToken);
					mRemote.transact(TRANSACTION_consumePurchase, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/** The wire contract: both ends must agree on these codes. */
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;
	}
}
