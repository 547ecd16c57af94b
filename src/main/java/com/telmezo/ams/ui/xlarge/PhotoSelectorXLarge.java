package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.PhotoSelector;

/**
 * Tablet screen of the phone's photos, opened by name from the home grid ("PhotoSelector" +
 * "XLarge"); Selector holds the tablet branches itself.
 */
public class PhotoSelectorXLarge extends PhotoSelector {
}
