package com.valmeto.pcsf.datatransport;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;

import java.util.concurrent.Executor;

/**
 * A connection to one peer, carrying a default channel and any further channels.
 */
public interface DataTransportSession {

    void close() throws DataTransportException;

    /**
     * Ends the session at once, without the orderly close.
     */
    void terminate(String reason);

    boolean isOpen();

    /**
     * Opens a further channel; the default channel must exist first.
     */
    DataTransportChannel startChannel(String initialMessage) throws DataTransportException;

    DataTransportChannel getDefaultChannel();

    void setSessionHandler(SessionHandler handler);

    void setExecutor(Executor executor);

    Executor getExecutor();

    void setAppData(Object obj);

    Object getAppData();

    /**
     * The authentication of the peer.
     */
    AuthenticationInfo getAuthenticationInfo();

    /**
     * The credential string of this session.
     */
    String getCredential();

    ClientConnectionInfo getClientConnectionInfo();
}
