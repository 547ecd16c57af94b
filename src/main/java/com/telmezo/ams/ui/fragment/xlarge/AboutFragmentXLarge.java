/*
 * Closes the about screen by having the hosting FragmentMediator activity remove only this
 * fragment.
 */
package com.telmezo.ams.ui.fragment.xlarge;

import com.telmezo.ams.ui.fragment.AboutFragment;
import com.telmezo.ams.ui.fragment.FragmentMediator;

public class AboutFragmentXLarge extends AboutFragment {
	
	@Override
	protected void close() {
		((FragmentMediator)getActivity()).removeFragment(this, null);
	}
	
}
