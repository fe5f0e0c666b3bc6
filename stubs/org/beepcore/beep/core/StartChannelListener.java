/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * The side of a profile that answers a peer's requests to start and close its channels.
 */
public interface StartChannelListener {
    /** Whether the session's greeting lists this profile. */
    boolean advertiseProfile(Session session) throws BEEPException;

    void startChannel(Channel channel, String encoding, String data) throws StartChannelException;

    void closeChannel(Channel channel) throws CloseChannelException;
}
