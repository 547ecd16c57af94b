package com.telmezo.ams.player;

import android.os.RemoteException;

import com.telmezo.ams.player.event.AdPlayerEvent;
import com.telmezo.ams.player.event.PlaybackFinishingEvent;
import com.telmezo.ams.player.event.PlaybackPositionEvent;
import com.telmezo.ams.player.event.PlaybackStartingEvent;
import com.telmezo.ams.player.event.PlayerEvent;
import com.telmezo.ams.player.event.StateChangeEvent;
import com.telmezo.ams.upnp.av.controller.AdItem;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * A player of ControllerItems. Observers (an EventDispatcher) get every PlayerEvent the player
 * fires. Positions and durations are in seconds.
 */
public abstract class Player extends Observable {

	public enum State {
		STOPPED, PREPARING, PLAYING, PAUSED
	}

	private volatile State state = State.STOPPED;

	/** The item given to the last play call; an ad while an ad plays. */
	protected volatile ControllerItem currentItem;

	private String savedNodeId;
	private int savedPosition = -1;

	/** Ad tracking events already sent for the current ad. */
	private final Set<String> sentAdEvents = new HashSet<String>();

	/**
	 * Starts the item. A seek position above 0 is applied once playback has started.
	 */
	public abstract void play(ControllerItem item, int seekPosition) throws RemoteException;

	public abstract void pause() throws RemoteException;

	public abstract void resume() throws RemoteException;

	public abstract void stop() throws RemoteException;

	public abstract void seek(int position) throws RemoteException;

	public abstract int getCurrentPosition();

	public abstract int getVideoDuration();

	public abstract void startVolumeControl();

	public abstract void stopVolumeControl();

	public abstract void volumeUp(int step);

	public abstract void volumeDown(int step);

	/**
	 * Drops every observer, so events of this player reach no screen any more.
	 */
	public void release() {
		deleteObservers();
	}

	/**
	 * Remembers the current item and position, so a later play of the same item without a seek
	 * position continues from there.
	 */
	public void saveState() {
		ControllerItem item = currentItem;
		if (item != null && !(item instanceof AdItem)) {
			savedNodeId = item.getNodeId();
			savedPosition = getCurrentPosition();
		}
	}

	public void clearState() {
		savedNodeId = null;
		savedPosition = -1;
	}

	/**
	 * The saved position for this item, used once; -1 when none was saved for it.
	 */
	protected int takeSavedPosition(ControllerItem item) {
		int position = -1;
		if (item != null && savedNodeId != null && savedNodeId.equals(item.getNodeId())) {
			position = savedPosition;
		}
		clearState();
		return position;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.PLAYING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isAdPlaying() {
		return state != State.STOPPED && isCurrentItemAd();
	}

	protected boolean isCurrentItemAd() {
		return currentItem instanceof AdItem;
	}

	public void fireEvent(PlayerEvent event) {
		setChanged();
		notifyObservers(event);
	}

	protected void changeState(State newState) {
		changeState(newState, 0);
	}

	/**
	 * Sets the state and tells the observers; a message resource id of 0 means no own message.
	 */
	protected void changeState(State newState, int messageResId) {
		state = newState;
		StateChangeEvent event = new StateChangeEvent();
		event.setState(newState);
		event.setMessageResId(messageResId);
		fireEvent(event);
	}

	/**
	 * Sets the state without telling anyone, for states the screen must not react to.
	 */
	protected void setStateSilently(State newState) {
		state = newState;
	}

	// ///// playback events

	/**
	 * Playback began: the observers get its size and duration, and an ad sends "start".
	 */
	protected void playbackStarted(int width, int height, int duration) {
		boolean ad = isCurrentItemAd();
		PlaybackStartingEvent event = new PlaybackStartingEvent(width, height, duration);
		event.setAd(ad);
		fireEvent(event);
		if (ad) {
			adStarted();
		}
	}

	/**
	 * Where playback is, once a second; an ad also sends the quartiles it has passed.
	 */
	protected void positionChanged(int position, int duration) {
		boolean ad = isCurrentItemAd();
		fireEvent(new PlaybackPositionEvent(position, duration, ad));
		if (ad) {
			adProgress(position, duration);
		}
	}

	/**
	 * Playback ended: the player stops, an ad sends its last events, and the observers hear that
	 * the item is finishing with no time left.
	 */
	protected void playbackEnded(boolean ad, boolean completed) {
		changeState(State.STOPPED);
		if (ad) {
			adEnded(completed);
		}
		PlaybackFinishingEvent event = new PlaybackFinishingEvent();
		event.setRemainingTime(0);
		event.setAd(ad);
		fireEvent(event);
	}

	// ///// ad tracking

	protected void adStarted() {
		synchronized (sentAdEvents) {
			sentAdEvents.clear();
		}
		fireAdEvent("start");
	}

	/**
	 * Sends the quartile events the position has passed, each once per ad.
	 */
	protected void adProgress(int position, int duration) {
		if (duration <= 0) {
			return;
		}
		if (position * 4 >= duration) {
			fireAdEvent("firstQuartile");
		}
		if (position * 2 >= duration) {
			fireAdEvent("midpoint");
		}
		if (position * 4 >= duration * 3) {
			fireAdEvent("thirdQuartile");
		}
	}

	/**
	 * "complete" when the ad ran to its end, then "stop" in every case, which decides whether ads
	 * are checked again for the channel.
	 */
	protected void adEnded(boolean completed) {
		if (completed) {
			fireAdEvent("complete");
		}
		fireAdEvent("stop");
	}

	private void fireAdEvent(String eventType) {
		ControllerItem item = currentItem;
		if (!(item instanceof AdItem)) {
			return;
		}
		synchronized (sentAdEvents) {
			if (!sentAdEvents.add(eventType)) {
				return;
			}
		}
		fireEvent(new AdPlayerEvent(eventType, (AdItem) item));
	}
}
