/*
 * Closes the Facebook settings screen by having the hosting activity, which must implement
 * FragmentMediator, remove only this fragment.
 */
package com.telmezo.ams.ui.fragment.xlarge;

import com.telmezo.ams.ui.fragment.FacebookSettingsFragment;
import com.telmezo.ams.ui.fragment.FragmentMediator;

public class FacebookSettingsFragmentXLarge extends FacebookSettingsFragment {
	@Override
	protected void close() {
		((FragmentMediator)getActivity()).removeFragment(this, null);
	}
}
