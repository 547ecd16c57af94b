package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.UserGuideActivity;

/**
 * Tablet variant; UserGuideActivity itself holds the tablet branches (five pages, tablet device
 * icons, text placement).
 */
public class UserGuideActivityXLarge extends UserGuideActivity {
}
