/*
 * Volume operations: raise or lower by a step, and start or stop volume control.
 */
package com.telmezo.ams.player;

public interface VolumeControl {
	public void volumeDown(int step);
	public void volumeUp(int step);
	public void startVolumeControl();
	public void stopVolumeControl();		
}
