package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.VideoSelector;

/**
 * Tablet screen of the phone's videos, opened by name from the home grid ("VideoSelector" +
 * "XLarge"); Selector holds the tablet branches itself.
 */
public class VideoSelectorXLarge extends VideoSelector {
}
