package com.telmezo.ams.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.fragment.WhatsNewFragment;

/**
 * Shows What's New: a header and dividers (tablets hide them) around a WhatsNewFragment.
 */
public class WhatsNewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_activity);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new WhatsNewFragment()).commit();
		}
	}
}
