/*
 * Callback interface with one method for when discovery starts and one for when it stops.
 */
package com.telmezo.ams.service;

public interface DiscoveryListener {
    void onDiscoveryStarted();
    void onDiscoveryStopped();
}
