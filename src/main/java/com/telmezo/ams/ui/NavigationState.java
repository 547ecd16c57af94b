package com.telmezo.ams.ui;

/**
 * What the title bar's left button does: open the channel list (menu) or go back. The screen
 * keeps the state as the button's tag.
 */
public enum NavigationState {
    MENU_BUTTON,
    BACK_BUTTON
}
