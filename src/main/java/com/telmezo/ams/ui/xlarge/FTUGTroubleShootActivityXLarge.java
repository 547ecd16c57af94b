package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.FTUGTroubleShootActivity;

/**
 * Tablet variant; all behaviour comes from FTUGTroubleShootActivity.
 */
public class FTUGTroubleShootActivityXLarge extends FTUGTroubleShootActivity {
}
