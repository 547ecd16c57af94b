/*
 * Callback reporting that the action with a given integer id completed.
 */
package com.telmezo.ams.action;

public interface AmsActionListener {
    public void onActionCompleted(int actionId);
}
