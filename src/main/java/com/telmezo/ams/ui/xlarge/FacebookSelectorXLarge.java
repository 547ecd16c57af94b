package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.FacebookSelector;

/**
 * Tablet Facebook channel screen, opened by name from the home grid ("FacebookSelector" +
 * "XLarge"); Selector holds the tablet branches itself.
 */
public class FacebookSelectorXLarge extends FacebookSelector {
}
