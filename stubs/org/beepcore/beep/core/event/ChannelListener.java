/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core.event;

/**
 * Hears of the channels of a session starting and closing.
 */
public interface ChannelListener {
    void channelStarted(ChannelEvent e);

    void channelClosed(ChannelEvent e);
}
