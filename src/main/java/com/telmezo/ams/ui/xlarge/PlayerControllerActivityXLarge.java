package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.player.PlayerActivity;

/**
 * Tablet player, started by AmsActivity with the same extras as PlayerActivity, which holds the
 * tablet branches itself.
 */
public class PlayerControllerActivityXLarge extends PlayerActivity {
}
