/*
 * Extra-large variant of the channel login screen, adding no behaviour of its own.
 */
package com.telmezo.ams.ui.fragment.xlarge;

import com.telmezo.ams.ui.fragment.ChannelLoginFragment;

public class ChannelLoginFragmentXLarge extends ChannelLoginFragment {
	
}
