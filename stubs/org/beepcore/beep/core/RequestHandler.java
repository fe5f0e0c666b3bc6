/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * Receives the requests that arrive on a channel.
 */
public interface RequestHandler {
    void receiveMSG(MessageMSG message);
}
