package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.NetworkSelector;

/**
 * Tablet screen of the network's media servers, opened by name from the home grid
 * ("NetworkSelector" + "XLarge"); Selector holds the tablet branches itself.
 */
public class NetworkSelectorXLarge extends NetworkSelector {
}
