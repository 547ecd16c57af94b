package com.telmezo.ams.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.fragment.AboutFragment;

/**
 * Shows the About page: a header and dividers (tablets hide them) around an AboutFragment.
 */
public class AboutUsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new AboutFragment()).commit();
		}
	}
}
