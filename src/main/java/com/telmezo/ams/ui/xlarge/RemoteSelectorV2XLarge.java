package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.RemoteSelectorV2;

/**
 * Tablet channel screen, opened by name from the home grid ("RemoteSelectorV2" + "XLarge");
 * RemoteSelectorV2 holds the tablet branches itself.
 */
public class RemoteSelectorV2XLarge extends RemoteSelectorV2 {
}
