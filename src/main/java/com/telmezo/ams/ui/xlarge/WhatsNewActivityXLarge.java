/*
 * Tablet form of the what's-new screen: it hides the header and both dividers after the parent's
 * setup, and its fragment mediator methods are empty, so calls to them change nothing.
 */
package com.telmezo.ams.ui.xlarge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.WhatsNewActivity;
import com.telmezo.ams.ui.fragment.FragmentMediator;

public class WhatsNewActivityXLarge extends WhatsNewActivity implements
		FragmentMediator {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first so that the lookups below find the views the parent set up.
		super.onCreate(savedInstanceState);

		// No need header on tablets
		findViewById(R.id.header).setVisibility(View.GONE);
		findViewById(R.id.left_divider).setVisibility(View.GONE);
		findViewById(R.id.top_divider).setVisibility(View.GONE);
	}

	@Override
	public void addFragment(Fragment fragment) {
	}

	@Override
	public void removeFragment(Fragment fragment, Bundle data) {
	}

	@Override
	public void removeAllFragments() {
	}
}
