/*
 * Base receiver that remembers registered activities; navigateHome stops sharing, finishes each of
 * them and starts MainActivity.
 */
package com.telmezo.ams.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AmsManager;
import com.telmezo.ams.MainActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class StateReceiver extends BroadcastReceiver {

	

	private List<Activity> activities;

	

	public StateReceiver() {

	}

	

	protected void navigateHome() {

		AmsManager manager = AmsManager.getInstance();
		manager.stopSharing();

		if (activities != null) {
			for (Activity a : activities) {
				a.finish();
			}
		}

		Intent i = new Intent(AmsApplication.getContext(), MainActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		// The new-task flag is needed because the start comes from the application context rather
		// than an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AmsApplication.getApplication().startActivity(i);
	}

	

	public void addRunningActivity(Activity a) {
		if (activities == null) {
			activities = new ArrayList<Activity>();
		}
		// Walks backwards so remove(j) never shifts an entry not yet checked; drops an earlier
		// copy of a and finishing activities, so a appears once.
		for (int j = activities.size() - 1; j >= 0; j--) {
			Activity old = activities.get(j);
			if (old == a || old.isFinishing()) {
				activities.remove(j);
			}
		}
		activities.add(a);
	}

	

	public List<Activity> getRunningActivities() {

		return activities;

	}

	

}
