/*
 * Inherits all behavior from NoInternetActivity unchanged and adds no members.
 */
package com.telmezo.ams.ui.xlarge;

import com.telmezo.ams.ui.NoInternetActivity;

public class NoInternetActivityXLarge extends NoInternetActivity {
}
