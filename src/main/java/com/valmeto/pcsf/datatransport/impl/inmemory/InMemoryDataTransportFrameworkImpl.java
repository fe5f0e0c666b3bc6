/*
 * Builds an in-memory session together with its default channel and hands that channel to the
 * session handler, so it can attach a request handler for the named service.
 */
package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.InMemoryDataTransportFramework;
import com.valmeto.pcsf.datatransport.SessionHandler;

public class InMemoryDataTransportFrameworkImpl implements InMemoryDataTransportFramework {

	@Override
	public DataTransportSession createSession(
			SessionHandler sessionHandler, String serviceName,
			AuthenticationInfo authInfo) throws DataTransportException {
		
		InMemoryDataTransportSessionImpl dtSession = new InMemoryDataTransportSessionImpl(authInfo);
		dtSession.setClientConnectionInfo(new InMemoryClientConnectionInfoImpl());

		InMemoryDataTransportChannelImpl dtChannel = new InMemoryDataTransportChannelImpl(dtSession);
		dtChannel.setDefault(true);
		// The default channel is registered before onStartChannel runs, because the session's
		// startChannel throws until a default channel exists.
		dtSession.setDefaultChannel(dtChannel);
		sessionHandler.onStartChannel(dtChannel, serviceName);
		
		return dtSession;
	}
}
