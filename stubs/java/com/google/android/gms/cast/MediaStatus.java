// Stand-in for the Cast SDK's com.google.android.gms.cast.MediaStatus: only the player state constants the app reads.
package com.google.android.gms.cast;

/** Player states a receiver reports. */
public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private MediaStatus() {
    }
}
