// Stand-in for com.qs.samsungbadger.Badge (no Samsung badge provider here: the badge is kept in SharedPreferences); only the members the app calls.
package com.qs.samsungbadger;

import android.content.Context;
import android.content.SharedPreferences;

/** One launcher badge per package: the activity class it sits on and its count. */
public class Badge {

	private static final String STORE = "com.qs.samsungbadger.badges";

	public String mPackage;
	public String mClass;
	public int mBadgeCount;

	/** The stand-in's store is always there. */
	public static boolean isBadgingSupported(Context context) {
		return true;
	}

	/** The badge saved for the context's package, or null. */
	public static Badge getBadge(Context context) {
		SharedPreferences store = store(context);
		String pkg = context.getPackageName();
		if (!store.contains(pkg + ".class")) {
			return null;
		}
		Badge badge = new Badge();
		badge.mPackage = pkg;
		badge.mClass = store.getString(pkg + ".class", null);
		badge.mBadgeCount = store.getInt(pkg + ".count", 0);
		return badge;
	}

	/** Adds the badge; false if its package already has one. */
	public boolean save(Context context) {
		SharedPreferences store = store(context);
		if (mPackage == null || store.contains(mPackage + ".class")) {
			return false;
		}
		return write(store);
	}

	/** Changes the saved badge; false if its package has none. */
	public boolean update(Context context) {
		SharedPreferences store = store(context);
		if (mPackage == null || !store.contains(mPackage + ".class")) {
			return false;
		}
		return write(store);
	}

	private boolean write(SharedPreferences store) {
		return store.edit()
				.putString(mPackage + ".class", mClass != null ? mClass : "")
				.putInt(mPackage + ".count", mBadgeCount)
				.commit();
	}

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}
}
