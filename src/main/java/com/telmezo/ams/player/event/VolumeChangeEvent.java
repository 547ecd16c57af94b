package com.telmezo.ams.player.event;

/**
 * The volume after a change; -1 when the device does not report one.
 */
public class VolumeChangeEvent implements PlayerEvent {

	private final int volume;

	public VolumeChangeEvent(int volume) {
		this.volume = volume;
	}

	public int getVolume() {
		return volume;
	}
}
