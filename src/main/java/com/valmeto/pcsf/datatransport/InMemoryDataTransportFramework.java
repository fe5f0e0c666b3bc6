package com.valmeto.pcsf.datatransport;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;

/**
 * Creates sessions that hand requests directly to a handler in the same process.
 */
public interface InMemoryDataTransportFramework {

    DataTransportSession createSession(SessionHandler sessionHandler, String serviceName,
            AuthenticationInfo authInfo) throws DataTransportException;
}
