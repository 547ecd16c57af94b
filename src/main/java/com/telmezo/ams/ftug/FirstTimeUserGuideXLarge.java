/*
 * Subclass of FirstTimeUserGuide that declares no members, so it behaves exactly like its parent.
 */
package com.telmezo.ams.ftug;

public class FirstTimeUserGuideXLarge extends FirstTimeUserGuide {
	
}
