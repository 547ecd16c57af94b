/*
 * Callback that KidsModeTask calls on the main thread, with true when the restarted gateway
 * session has an id other than "-1".
 */
package com.telmezo.ams.ui.fragment;

public interface OnKidsModeResult {
    public void onKidsModeResult(boolean success);
}
