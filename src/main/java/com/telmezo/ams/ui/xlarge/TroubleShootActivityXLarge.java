package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.TroubleShootActivity;

/**
 * Tablet variant; all behaviour comes from TroubleShootActivity.
 */
public class TroubleShootActivityXLarge extends TroubleShootActivity {
}
