package com.valmeto.pcsf.datatransport;

import com.valmeto.pcsf.authenticationframework.UserAuthenticator;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Entry point of the network transport: initiates sessions and listens for incoming ones.
 */
public interface DataTransportFramework {

    /**
     * Connects without a timeout.
     */
    DataTransportSession createSession(URI uri, SessionFlags sessFlags, SessionHandler sessionHandler,
            String initialMessage) throws DataTransportException;

    /**
     * Connects anonymously; a timeout of 0 waits without limit.
     */
    DataTransportSession createSession(URI uri, SessionFlags sessionFlags, SessionHandler sessionHandler,
            String initialMessage, long timeout, TimeUnit unit) throws DataTransportException;

    /**
     * Connects and authenticates with a user name and password.
     */
    DataTransportSession createSession(URI uri, SessionFlags sessFlags, SessionHandler sessionHandler,
            String initialMessage, long timeout, TimeUnit unit, String namespace, String username,
            String password) throws DataTransportException;

    /**
     * Connects and authenticates with a credential string.
     */
    DataTransportSession createSession(URI uri, SessionFlags sessionFlags, SessionHandler sessionHandler,
            String initialMessage, long timeout, TimeUnit unit, String credentialString)
            throws DataTransportException;

    /**
     * Listens anonymously on the port (0 picks a free one) and returns the bound port.
     */
    int registerSessionListener(int port, SessionHandler sessionHandler) throws DataTransportException;

    /**
     * Listens on the port with the given flags and authenticator and returns the bound port.
     */
    int registerSessionListener(int port, SessionHandler sessionHandler, SessionFlags sessionFlags,
            UserAuthenticator authenticator) throws DataTransportException;

    void unregisterSessionListener(int port) throws DataTransportException;

    /**
     * Closes all listeners and initiated sessions.
     */
    void close() throws DataTransportException;
}
