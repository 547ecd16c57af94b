package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.HomeActivity;

/**
 * Tablet variant; HomeActivity itself holds every tablet branch (sectioned channel grid,
 * in-screen settings menu).
 */
public class HomeActivityXLarge extends HomeActivity {
}
