package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.MusicSelector;

/**
 * Tablet screen of the phone's music, opened by name from the home grid ("MusicSelector" +
 * "XLarge"); Selector holds the tablet branches itself.
 */
public class MusicSelectorXLarge extends MusicSelector {
}
