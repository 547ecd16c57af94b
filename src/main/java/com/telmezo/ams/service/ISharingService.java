/*
 * Lets the app call the sharing service through one Java interface, whether the service runs in
 * the same process or in another one. A caller obtains an ISharingService with Stub.asInterface: a
 * binder that lives locally is returned as the service object itself, and any other binder is
 * wrapped in a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends it with a numbered transaction, and reads back an exception header and then the
 * result. On the service side, Stub.onTransact matches the same number, checks the token, reads
 * the arguments in the same order, calls the real method and writes the reply. Both sides must
 * agree on the descriptor, on the transaction numbers and on the order of every value in the
 * Parcel.
 */
package com.telmezo.ams.service;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.telmezo.ams.data.Channel;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.upnp.av.controller.GetPositionInfoResponse;

/**
 * Calls into the sharing service: the media server, the control point and the devices found.
 * Written in the form that the AIDL compiler generates, like ISharingServiceListener.
 */
public interface ISharingService extends IInterface {

	public void initialize() throws RemoteException;

	public boolean isServerCreated() throws RemoteException;

	public boolean isSharing() throws RemoteException;

	/**
	 * Both flags cross the binder as ints, 1 for true and 0 for false, in the order given here.
	 */
	public void startSharing(boolean loadChannels, boolean initMediaDirectories) throws RemoteException;

	public void stopSharing() throws RemoteException;

	public void setServerIp(int ip) throws RemoteException;

	public void clearConnectionType() throws RemoteException;

	public void search() throws RemoteException;

	public int getPid() throws RemoteException;

	public void sessionStarted(String gwSessionId) throws RemoteException;

	public void setYoutubeDS(boolean directStreaming) throws RemoteException;

	public void setFormulasLastUpdate(long lastUpdate) throws RemoteException;

	/**
	 * The listener crosses as a binder; on the service side it is rebuilt with
	 * ISharingServiceListener.Stub.asInterface, so a listener from another process arrives as a
	 * proxy.
	 */
	public void registerSharingListener(ISharingServiceListener listener) throws RemoteException;

	public void unregisterSharingListener(ISharingServiceListener listener) throws RemoteException;

	public void changeProgress(int progress) throws RemoteException;

	/**
	 * The device may be null; a leading int flag in the Parcel says whether a device follows.
	 */
	public void deviceAdded(String deviceType, ParcelableDevice device) throws RemoteException;

	public void deviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException;

	/**
	 * May return null: the reply then holds a 0 flag and no item.
	 */
	public ControllerItem createSingleItem(Uri uri, String mimeType) throws RemoteException;

	public int[] getItemsCount() throws RemoteException;

	public ControllerItem getItem(String nodeId) throws RemoteException;

	public ControllerItem[] getItemsById(String id, boolean flatten) throws RemoteException;

	/**
	 * The two range bounds are passed through unchanged; their meaning is up to the
	 * implementation.
	 */
	public ControllerItem[] getItemsByIdInRange(String id, boolean flatten, int start, int end) throws RemoteException;

	public int getItemsCountById(String id) throws RemoteException;

	public String getChildCount(String id) throws RemoteException;

	public int updateRemoteService(String id, int startIndex, String query) throws RemoteException;

	public void clearRemoteService(String id) throws RemoteException;

	public String updateNowPlaying(String nodeId, String mimeType, int sourceType, String parentId) throws RemoteException;

	public String getCurrentMediaServerUDN() throws RemoteException;

	public ParcelableDevice[] getMediaServers() throws RemoteException;

	public ControllerItem[] browseMediaServer(String id, boolean deviceChanged) throws RemoteException;

	/**
	 * RemotePlayer reads the result as an error message: null means the TV took the item, and any
	 * other string makes it log the text and fail the play.
	 */
	public String playItemById(String udn, String nodeId, int mode) throws RemoteException;

	public void pause(String udn) throws RemoteException;

	public void resume(String udn) throws RemoteException;

	public void stop(String udn) throws RemoteException;

	public void seek(String udn, int position) throws RemoteException;

	/**
	 * RemotePlayer passes a positive step here and sends the returned value on in a
	 * VolumeChangeEvent; volumeDown gets the step already made positive by RemotePlayer.
	 */
	public int volumeUp(String udn, int step) throws RemoteException;

	public int volumeDown(String udn, int step) throws RemoteException;

	/**
	 * RemotePlayer treats a null result as no answer from the TV and polls again a second later.
	 */
	public GetPositionInfoResponse getPositionInfo(String udn, int previousPosition) throws RemoteException;

	public boolean playWelcomePicture(String udn) throws RemoteException;

	public ParcelableDevice[] getParcelableRenderers() throws RemoteException;

	public boolean isPS() throws RemoteException;

	public void loginChannel(String code) throws RemoteException;

	public void logoutChannel(String code) throws RemoteException;

	public Channel[] getChannels() throws RemoteException;

	public void onServerNameChanged(String name) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISharingService {

		/**
		 * Written as the token at the head of every call, checked by enforceInterface and used as
		 * the key for queryLocalInterface; if the two sides disagree on this string, every call is
		 * refused.
		 */
		private static final String DESCRIPTOR = "com.telmezo.ams.service.ISharingService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering this object under the descriptor lets queryLocalInterface return it
			// later, so asInterface hands out the stub itself instead of a proxy when caller and
			// service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISharingService interface, generating a proxy if
		 * needed.
		 */
		public static ISharingService asInterface(IBinder obj) {
			// A null binder, as when no service is bound, gives a null interface rather than a
			// proxy around nothing.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds an object only when the binder was created in this process
			// by a Stub attached under the same descriptor.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISharingService))) {
				return ((ISharingService) iin);
			}
			// Otherwise every call must go through Binder transactions, so the binder is wrapped
			// in a Proxy that turns each method into a transact call.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// The stub is itself the binder, so it can be handed to the system or to another
			// process as it is.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each case must read the arguments in exactly the order its Proxy method wrote them;
			// a mismatch shifts every later read in the Parcel.
			switch (code) {
			// The system asks for the descriptor with this code; it carries no interface token, so
			// nothing is checked before answering.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_initialize: {
				// enforceInterface throws a SecurityException when the token the caller wrote is
				// not this descriptor, so a call meant for another interface never reaches the
				// implementation.
				data.enforceInterface(DESCRIPTOR);
				this.initialize();
				// The exception header goes first because the proxy calls readException before
				// reading anything else; an exception thrown by the implementation skips this line
				// and never reaches the reply as a normal result.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isServerCreated: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isServerCreated();
				reply.writeNoException();
				// Booleans travel as ints; the proxy turns any non-zero int back into true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isSharing: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isSharing();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_startSharing: {
				data.enforceInterface(DESCRIPTOR);
				// Reads follow the proxy's write order: startSharing(true, false) arrives as
				// token, 1, 0, so loadChannels is true and initMediaDirectories false.
				boolean _arg_loadChannels = (0 != data.readInt());
				boolean _arg_initMediaDirectories = (0 != data.readInt());
				this.startSharing(_arg_loadChannels, _arg_initMediaDirectories);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopSharing: {
				data.enforceInterface(DESCRIPTOR);
				this.stopSharing();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setServerIp: {
				data.enforceInterface(DESCRIPTOR);
				int _arg_ip = data.readInt();
				this.setServerIp(_arg_ip);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clearConnectionType: {
				data.enforceInterface(DESCRIPTOR);
				this.clearConnectionType();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_search: {
				data.enforceInterface(DESCRIPTOR);
				this.search();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getPid: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPid();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_sessionStarted: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_gwSessionId = data.readString();
				this.sessionStarted(_arg_gwSessionId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setYoutubeDS: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg_directStreaming = (0 != data.readInt());
				this.setYoutubeDS(_arg_directStreaming);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setFormulasLastUpdate: {
				data.enforceInterface(DESCRIPTOR);
				long _arg_lastUpdate = data.readLong();
				this.setFormulasLastUpdate(_arg_lastUpdate);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerSharingListener: {
				data.enforceInterface(DESCRIPTOR);
				// A null binder becomes a null listener, because asInterface returns null for
				// null.
				ISharingServiceListener _arg_listener = ISharingServiceListener.Stub.asInterface(data.readStrongBinder());
				this.registerSharingListener(_arg_listener);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterSharingListener: {
				data.enforceInterface(DESCRIPTOR);
				ISharingServiceListener _arg_listener = ISharingServiceListener.Stub.asInterface(data.readStrongBinder());
				this.unregisterSharingListener(_arg_listener);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_changeProgress: {
				data.enforceInterface(DESCRIPTOR);
				int _arg_progress = data.readInt();
				this.changeProgress(_arg_progress);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_deviceAdded: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_deviceType = data.readString();
				ParcelableDevice _arg_device;
				// The flag written by the proxy says whether a device follows; only then is the
				// CREATOR asked to read one, which keeps the following fields aligned.
				if ((0 != data.readInt())) {
					_arg_device = ParcelableDevice.CREATOR.createFromParcel(data);
				} else {
					_arg_device = null;
				}
				this.deviceAdded(_arg_deviceType, _arg_device);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_deviceRemoved: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_deviceType = data.readString();
				ParcelableDevice _arg_device;
				if ((0 != data.readInt())) {
					_arg_device = ParcelableDevice.CREATOR.createFromParcel(data);
				} else {
					_arg_device = null;
				}
				this.deviceRemoved(_arg_deviceType, _arg_device);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_createSingleItem: {
				data.enforceInterface(DESCRIPTOR);
				Uri _arg_uri;
				if ((0 != data.readInt())) {
					_arg_uri = Uri.CREATOR.createFromParcel(data);
				} else {
					_arg_uri = null;
				}
				String _arg_mimeType = data.readString();
				// The same flag scheme is used for the returned item: 1 and the item, or 0 alone
				// for null.
				ControllerItem _result = this.createSingleItem(_arg_uri, _arg_mimeType);
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE tells the item it is being written as a result
					// of a call rather than as an argument.
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getItemsCount: {
				data.enforceInterface(DESCRIPTOR);
				int[] _result = this.getItemsCount();
				reply.writeNoException();
				// writeIntArray keeps a null array distinct from an empty one, and the proxy reads
				// it back with createIntArray.
				reply.writeIntArray(_result);
				return true;
			}
			case TRANSACTION_getItem: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_nodeId = data.readString();
				ControllerItem _result = this.getItem(_arg_nodeId);
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getItemsById: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				boolean _arg_flatten = (0 != data.readInt());
				ControllerItem[] _result = this.getItemsById(_arg_id, _arg_flatten);
				reply.writeNoException();
				// writeTypedArray writes the length and then each item, and a null array as a
				// length of -1, which createTypedArray on the proxy side turns back into null.
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getItemsByIdInRange: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				boolean _arg_flatten = (0 != data.readInt());
				int _arg_start = data.readInt();
				int _arg_end = data.readInt();
				// Four values are read here, in the order id, flatten, start, end, matching
				// getItemsByIdInRange in the Proxy.
				ControllerItem[] _result = this.getItemsByIdInRange(_arg_id, _arg_flatten, _arg_start, _arg_end);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getItemsCountById: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				int _result = this.getItemsCountById(_arg_id);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getChildCount: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				String _result = this.getChildCount(_arg_id);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_updateRemoteService: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				int _arg_startIndex = data.readInt();
				String _arg_query = data.readString();
				int _result = this.updateRemoteService(_arg_id, _arg_startIndex, _arg_query);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_clearRemoteService: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				this.clearRemoteService(_arg_id);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateNowPlaying: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_nodeId = data.readString();
				String _arg_mimeType = data.readString();
				int _arg_sourceType = data.readInt();
				String _arg_parentId = data.readString();
				// Two strings, an int and another string are read in that order; each string may
				// be null, since writeString and readString carry null across.
				String _result = this.updateNowPlaying(_arg_nodeId, _arg_mimeType, _arg_sourceType, _arg_parentId);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getCurrentMediaServerUDN: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getCurrentMediaServerUDN();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getMediaServers: {
				data.enforceInterface(DESCRIPTOR);
				ParcelableDevice[] _result = this.getMediaServers();
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_browseMediaServer: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_id = data.readString();
				boolean _arg_deviceChanged = (0 != data.readInt());
				ControllerItem[] _result = this.browseMediaServer(_arg_id, _arg_deviceChanged);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_playItemById: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				String _arg_nodeId = data.readString();
				int _arg_mode = data.readInt();
				// A null error string from the implementation is written and read back as null, so
				// success stays distinguishable from an empty message.
				String _result = this.playItemById(_arg_udn, _arg_nodeId, _arg_mode);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				this.pause(_arg_udn);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resume: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				this.resume(_arg_udn);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				this.stop(_arg_udn);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_seek: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				int _arg_position = data.readInt();
				this.seek(_arg_udn, _arg_position);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_volumeUp: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				int _arg_step = data.readInt();
				// The int returned by the implementation goes back as it is; RemotePlayer does not
				// check it before firing its event.
				int _result = this.volumeUp(_arg_udn, _arg_step);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_volumeDown: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				int _arg_step = data.readInt();
				int _result = this.volumeDown(_arg_udn, _arg_step);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getPositionInfo: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				int _arg_previousPosition = data.readInt();
				// A position request that gets no answer can come back as null; the 0 flag carries
				// that to the proxy, which returns null to RemotePlayer.
				GetPositionInfoResponse _result = this.getPositionInfo(_arg_udn, _arg_previousPosition);
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_playWelcomePicture: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_udn = data.readString();
				boolean _result = this.playWelcomePicture(_arg_udn);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getParcelableRenderers: {
				data.enforceInterface(DESCRIPTOR);
				ParcelableDevice[] _result = this.getParcelableRenderers();
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_isPS: {
				data.enforceInterface(DESCRIPTOR);
				// The reply is only a 1 or 0 after the exception header, as for every boolean
				// result here.
				boolean _result = this.isPS();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_loginChannel: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_code = data.readString();
				this.loginChannel(_arg_code);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_logoutChannel: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_code = data.readString();
				this.logoutChannel(_arg_code);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getChannels: {
				data.enforceInterface(DESCRIPTOR);
				// Channels go back as a typed array, so each Channel is written through its own
				// writeToParcel and read back with Channel.CREATOR.
				Channel[] _result = this.getChannels();
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_onServerNameChanged: {
				data.enforceInterface(DESCRIPTOR);
				String _arg_name = data.readString();
				this.onServerNameChanged(_arg_name);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not matched above, such as other system requests, are left to Binder's own
			// handling, which returns false for a code it does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Runs in the caller's process; every method blocks until the service has answered, so
		 * calls should not be made on a thread that must stay responsive.
		 */
		private static class Proxy implements ISharingService {
			/**
			 * The binder of the service; all calls go through it and it is never replaced.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returning the remote binder lets the proxy be passed on or compared as the
				// service itself.
				return mRemote;
			}

			/**
			 * The same descriptor the stub checks, available to callers that want to know which
			 * interface this proxy speaks.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void initialize() throws RemoteException {
				// Parcels come from a shared pool and must be handed back with recycle once the
				// call is over.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token goes first because onTransact calls enforceInterface before
					// reading any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags of 0 make this a two-way call: transact waits for the reply, and a
					// dead service process shows up as a RemoteException thrown here.
					mRemote.transact(Stub.TRANSACTION_initialize, _data, _reply, 0);
					// readException consumes the header written by writeNoException and rethrows
					// an exception the service reported instead, so no result is read after a
					// failure.
					_reply.readException();
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isServerCreated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isServerCreated, _data, _reply, 0);
					_reply.readException();
					// The result is read inside the try because the reply Parcel must not be
					// touched after it has been recycled.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				// Returned only after both Parcels are back in the pool; a thrown exception skips
				// this line.
				return _result;
			}

			@Override
			public boolean isSharing() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSharing, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void startSharing(boolean loadChannels, boolean initMediaDirectories) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order the stub reads them: for startSharing(true, false) the
					// Parcel holds the token, 1 and 0.
					_data.writeInt(((loadChannels) ? (1) : (0)));
					_data.writeInt(((initMediaDirectories) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_startSharing, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopSharing() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopSharing, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setServerIp(int ip) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ip);
					mRemote.transact(Stub.TRANSACTION_setServerIp, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void clearConnectionType() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_clearConnectionType, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void search() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_search, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getPid() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPid, _data, _reply, 0);
					_reply.readException();
					// The int follows the exception header directly, with no presence flag, so a
					// plain int result cannot be null.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void sessionStarted(String gwSessionId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(gwSessionId);
					mRemote.transact(Stub.TRANSACTION_sessionStarted, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setYoutubeDS(boolean directStreaming) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((directStreaming) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setYoutubeDS, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setFormulasLastUpdate(long lastUpdate) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A long takes one writeLong here and one readLong in the stub; the two calls
					// must match in width.
					_data.writeLong(lastUpdate);
					mRemote.transact(Stub.TRANSACTION_setFormulasLastUpdate, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerSharingListener(ISharingServiceListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, which the stub turns back into a
					// null listener.
					_data.writeStrongBinder(((((listener) != null)) ? ((listener).asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerSharingListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterSharingListener(ISharingServiceListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((((listener) != null)) ? ((listener).asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterSharingListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void changeProgress(int progress) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(progress);
					mRemote.transact(Stub.TRANSACTION_changeProgress, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void deviceAdded(String deviceType, ParcelableDevice device) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(deviceType);
					// A 1 flag followed by the device, or a 0 alone; the stub reads the flag first
					// to know whether to call the CREATOR.
					if ((device != null)) {
						_data.writeInt(1);
						// Arguments are written with flags of 0, while results on the service side
						// use PARCELABLE_WRITE_RETURN_VALUE.
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_deviceAdded, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void deviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(deviceType);
					if ((device != null)) {
						_data.writeInt(1);
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_deviceRemoved, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public ControllerItem createSingleItem(Uri uri, String mimeType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((uri != null)) {
						_data.writeInt(1);
						// Uri is itself Parcelable, so it uses the same flag-then-object layout as
						// the devices above.
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(mimeType);
					mRemote.transact(Stub.TRANSACTION_createSingleItem, _data, _reply, 0);
					_reply.readException();
					// The stub wrote 1 and the item, or 0 for null; reading the flag first keeps
					// the Parcel in step.
					if ((0 != _reply.readInt())) {
						_result = ControllerItem.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int[] getItemsCount() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getItemsCount, _data, _reply, 0);
					_reply.readException();
					// createIntArray returns null when the service sent a null array, so callers
					// must allow for a null result.
					_result = _reply.createIntArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ControllerItem getItem(String nodeId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					mRemote.transact(Stub.TRANSACTION_getItem, _data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = ControllerItem.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ControllerItem[] getItemsById(String id, boolean flatten) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeInt(((flatten) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_getItemsById, _data, _reply, 0);
					_reply.readException();
					// createTypedArray builds each ControllerItem with its CREATOR and returns
					// null when the stub wrote a null array.
					_result = _reply.createTypedArray(ControllerItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ControllerItem[] getItemsByIdInRange(String id, boolean flatten, int start, int end) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeInt(((flatten) ? (1) : (0)));
					// The range bounds follow id and flatten; swapping these two writes would swap
					// start and end on the service side without any error.
					_data.writeInt(start);
					_data.writeInt(end);
					mRemote.transact(Stub.TRANSACTION_getItemsByIdInRange, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ControllerItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getItemsCountById(String id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					mRemote.transact(Stub.TRANSACTION_getItemsCountById, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getChildCount(String id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					mRemote.transact(Stub.TRANSACTION_getChildCount, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int updateRemoteService(String id, int startIndex, String query) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeInt(startIndex);
					// The query string follows the int, matching the read order id, startIndex,
					// query in onTransact.
					_data.writeString(query);
					mRemote.transact(Stub.TRANSACTION_updateRemoteService, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void clearRemoteService(String id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					mRemote.transact(Stub.TRANSACTION_clearRemoteService, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String updateNowPlaying(String nodeId, String mimeType, int sourceType, String parentId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					_data.writeString(mimeType);
					// sourceType is the only int among the strings; its position between mimeType
					// and parentId must match the stub.
					_data.writeInt(sourceType);
					_data.writeString(parentId);
					mRemote.transact(Stub.TRANSACTION_updateNowPlaying, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getCurrentMediaServerUDN() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurrentMediaServerUDN, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ParcelableDevice[] getMediaServers() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ParcelableDevice[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getMediaServers, _data, _reply, 0);
					_reply.readException();
					// Devices are read with ParcelableDevice.CREATOR, the same type the stub wrote
					// with writeTypedArray.
					_result = _reply.createTypedArray(ParcelableDevice.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ControllerItem[] browseMediaServer(String id, boolean deviceChanged) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeInt(((deviceChanged) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_browseMediaServer, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ControllerItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String playItemById(String udn, String nodeId, int mode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					_data.writeString(nodeId);
					// RemotePlayer passes its one-shot photo slide mode here; the value is sent as
					// it is.
					_data.writeInt(mode);
					mRemote.transact(Stub.TRANSACTION_playItemById, _data, _reply, 0);
					_reply.readException();
					// A null string result means success to RemotePlayer, so it is read as a
					// possibly null string.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void pause(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resume(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_resume, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void seek(String udn, int position) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					// The position is sent as an int; RemotePlayer gives it in seconds, as its
					// player events are.
					_data.writeInt(position);
					mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int volumeUp(String udn, int step) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					_data.writeInt(step);
					mRemote.transact(Stub.TRANSACTION_volumeUp, _data, _reply, 0);
					_reply.readException();
					// The volume the service reports after the step, read as a plain int.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int volumeDown(String udn, int step) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					_data.writeInt(step);
					mRemote.transact(Stub.TRANSACTION_volumeDown, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public GetPositionInfoResponse getPositionInfo(String udn, int previousPosition) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				GetPositionInfoResponse _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					// The position from the previous poll goes along with each request, so the
					// service can see what was last reported.
					_data.writeInt(previousPosition);
					mRemote.transact(Stub.TRANSACTION_getPositionInfo, _data, _reply, 0);
					_reply.readException();
					// A 0 flag means the service returned null, which RemotePlayer counts as a
					// poll without an answer.
					if ((0 != _reply.readInt())) {
						_result = GetPositionInfoResponse.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean playWelcomePicture(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_playWelcomePicture, _data, _reply, 0);
					_reply.readException();
					// The 1 or 0 written by the stub becomes a boolean again; any non-zero int
					// reads as true.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ParcelableDevice[] getParcelableRenderers() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ParcelableDevice[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getParcelableRenderers, _data, _reply, 0);
					_reply.readException();
					// A null array from the service comes back as null rather than an empty array.
					_result = _reply.createTypedArray(ParcelableDevice.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isPS() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPS, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void loginChannel(String code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The code is sent as a string and may be null.
					_data.writeString(code);
					mRemote.transact(Stub.TRANSACTION_loginChannel, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void logoutChannel(String code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(code);
					mRemote.transact(Stub.TRANSACTION_logoutChannel, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Channel[] getChannels() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Channel[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getChannels, _data, _reply, 0);
					_reply.readException();
					// Channel.CREATOR must read exactly what Channel.writeToParcel wrote on the
					// service side.
					_result = _reply.createTypedArray(Channel.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void onServerNameChanged(String name) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					// Like every void call here, this waits for the reply so that an exception
					// from the service still reaches the caller through readException.
					mRemote.transact(Stub.TRANSACTION_onServerNameChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Each code is FIRST_CALL_TRANSACTION (1) plus an offset; both the Proxy and onTransact
		 * use these same constants, so a call and its handler always match within one build.
		 */
		static final int TRANSACTION_initialize = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isServerCreated = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isSharing = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_startSharing = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_stopSharing = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setServerIp = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_clearConnectionType = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_search = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_sessionStarted = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setYoutubeDS = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_setFormulasLastUpdate = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_registerSharingListener = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_unregisterSharingListener = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_changeProgress = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_deviceAdded = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_deviceRemoved = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_createSingleItem = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_getItemsCount = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_getItem = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_getItemsById = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_getItemsByIdInRange = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_getItemsCountById = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_getChildCount = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_updateRemoteService = (IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_clearRemoteService = (IBinder.FIRST_CALL_TRANSACTION + 25);
		static final int TRANSACTION_updateNowPlaying = (IBinder.FIRST_CALL_TRANSACTION + 26);
		static final int TRANSACTION_getCurrentMediaServerUDN = (IBinder.FIRST_CALL_TRANSACTION + 27);
		static final int TRANSACTION_playItemById = (IBinder.FIRST_CALL_TRANSACTION + 28);
		static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 29);
		static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 30);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 31);
		/**
		 * seek is sent as code 33, that is FIRST_CALL_TRANSACTION 1 plus 32; a peer that numbers
		 * seek differently would run another method with the seek arguments.
		 */
		static final int TRANSACTION_seek = (IBinder.FIRST_CALL_TRANSACTION + 32);
		static final int TRANSACTION_volumeUp = (IBinder.FIRST_CALL_TRANSACTION + 33);
		static final int TRANSACTION_volumeDown = (IBinder.FIRST_CALL_TRANSACTION + 34);
		static final int TRANSACTION_getPositionInfo = (IBinder.FIRST_CALL_TRANSACTION + 35);
		static final int TRANSACTION_playWelcomePicture = (IBinder.FIRST_CALL_TRANSACTION + 36);
		static final int TRANSACTION_getParcelableRenderers = (IBinder.FIRST_CALL_TRANSACTION + 37);
		static final int TRANSACTION_isPS = (IBinder.FIRST_CALL_TRANSACTION + 38);
		static final int TRANSACTION_loginChannel = (IBinder.FIRST_CALL_TRANSACTION + 39);
		static final int TRANSACTION_logoutChannel = (IBinder.FIRST_CALL_TRANSACTION + 40);
		static final int TRANSACTION_getChannels = (IBinder.FIRST_CALL_TRANSACTION + 41);
		/**
		 * The offsets are not tied to declaration order: onServerNameChanged is declared last but
		 * has offset 42.
		 */
		static final int TRANSACTION_onServerNameChanged = (IBinder.FIRST_CALL_TRANSACTION + 42);
		/**
		 * getMediaServers and browseMediaServer are declared among the earlier methods yet get the
		 * last two offsets, 43 and 44; both processes must be built with these same numbers for
		 * calls to land on the right method.
		 */
		static final int TRANSACTION_getMediaServers = (IBinder.FIRST_CALL_TRANSACTION + 43);
		/**
		 * The highest code in use is FIRST_CALL_TRANSACTION plus 44; a new method needs a number
		 * not taken by any of these.
		 */
		static final int TRANSACTION_browseMediaServer = (IBinder.FIRST_CALL_TRANSACTION + 44);
	}
}
