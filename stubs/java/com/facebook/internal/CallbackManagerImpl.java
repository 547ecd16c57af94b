// Stand-in for the Facebook SDK 4.x internal CallbackManagerImpl (local sign-in service); only the members the app and the stand-in call.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

	/** Request codes of the screens the stand-in starts for a result. */
	public enum RequestCodeOffset {
		Login(0),
		Share(1),
		AppInvite(2);

		private static final int BASE = 0xface;
		private final int offset;

		RequestCodeOffset(int offset) {
			this.offset = offset;
		}

		public int toRequestCode() {
			return BASE + offset;
		}
	}

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	/** A later registration for the same request code replaces the earlier one. */
	public synchronized void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback;
		synchronized (this) {
			callback = callbacks.get(requestCode);
		}
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
