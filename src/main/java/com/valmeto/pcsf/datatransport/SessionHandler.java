package com.valmeto.pcsf.datatransport;

/**
 * Receives the session and channel events of a session.
 */
public interface SessionHandler {

    void onStartSession(DataTransportSession session);

    void onCloseSession(DataTransportSession session);

    /**
     * Called when the peer opens a channel; throwing refuses the channel.
     */
    void onStartChannel(DataTransportChannel channel, String initialMessage) throws DataTransportException;

    void onCloseChannel(DataTransportChannel channel);

    void onChannelStarted(DataTransportChannel channel);

    void onChannelClosed(DataTransportChannel channel);
}
