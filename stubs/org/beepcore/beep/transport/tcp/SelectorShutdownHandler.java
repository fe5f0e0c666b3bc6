/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.transport.tcp;

/**
 * Told when a TCPSelector shuts down.
 */
public interface SelectorShutdownHandler {
    void onShutdown();
}
