/*
 * Closes the what's-new screen by having the hosting FragmentMediator activity remove only this
 * fragment.
 */
package com.telmezo.ams.ui.fragment.xlarge;

import com.telmezo.ams.ui.fragment.FragmentMediator;
import com.telmezo.ams.ui.fragment.WhatsNewFragment;

public class WhatsNewFragmentXLarge extends WhatsNewFragment {
	@Override
	protected void close() {
		((FragmentMediator)getActivity()).removeFragment(this, null);
	}
}
