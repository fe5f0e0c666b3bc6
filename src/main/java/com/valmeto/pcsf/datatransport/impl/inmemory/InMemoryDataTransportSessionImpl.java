/*
 * Holds per-session state for a transport without a network: authentication info, placeholder
 * client connection info, the default channel, opaque app data and an open flag. The framework
 * sets the default channel right after construction. Before then startChannel throws. After that,
 * each call returns a fresh channel that points back at this session but is not flagged as default
 * and has no request handler. Closing and terminating only clear the open flag, and the executor
 * and session handler setters store nothing.
 */
package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;
import com.valmeto.pcsf.datatransport.ClientConnectionInfo;
import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionHandler;
import com.valmeto.pcsf.datatransport.impl.DtfMsg;

import java.util.concurrent.Executor;

/**
 * This is an implementation of DataTransportSession which is used in the absence of 
 * a network layer.
 */
public class InMemoryDataTransportSessionImpl implements
		DataTransportSession {
	
	private AuthenticationInfo authInfo = null;
	private ClientConnectionInfo clientConnInfo = null;
	private InMemoryDataTransportChannelImpl defaultChannel = null;
	private Object appData = null;
	private boolean isClosed = false;
	private long requestTimeoutInMillis = 0L;
	
	public InMemoryDataTransportSessionImpl(AuthenticationInfo authInfo) {
		this.authInfo = authInfo;
	}

	@Override
	public void close() throws DataTransportException {
		isClosed = true;
	}

	@Override
	public Object getAppData() {
		return appData;
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo() {
		return authInfo;
	}
	
	public void setAuthenticationInfo(AuthenticationInfo authInfo) {
		this.authInfo = authInfo;
	}

	@Override
	public String getCredential() {
		// This throws NullPointerException if the session was built with null authentication info.
		return authInfo.getCredential();
	}

	public void setDefaultChannel(
			InMemoryDataTransportChannelImpl channel) {
		this.defaultChannel = channel;
	}

	@Override
	public DataTransportChannel getDefaultChannel() {
		return defaultChannel;
	}

	@Override
	public boolean isOpen() {
		return (!isClosed);
	}

	@Override
	public void setAppData(Object obj) {
		this.appData = obj;
	}

	@Override
	public void setExecutor(Executor executor) {

	}

	@Override
	public Executor getExecutor() {
		// This is always null because setExecutor keeps nothing, so callers cannot get an executor
		// from this session.
		return null;
	}

	@Override
	public void setSessionHandler(SessionHandler handler) {
		
	}

	@Override
	public DataTransportChannel startChannel(String initialMessage)
			throws DataTransportException {
		
		if(defaultChannel == null)
			throw new DataTransportException(DtfMsg.CANNOT_CREATE_CHANNEL_BEFORE_DEFAULT);
		
		// The new channel has no request handler, so one must be set on it before sending.
		return new InMemoryDataTransportChannelImpl(this);
	}

	@Override
	public void terminate(String reason) {
		// The reason is not kept, so terminating has the same effect as close.
		isClosed = true;
	}
	
	public void setClientConnectionInfo(ClientConnectionInfo clientConnInfo) {
		this.clientConnInfo = clientConnInfo;
	}
	
	@Override
	public ClientConnectionInfo getClientConnectionInfo() {
		return this.clientConnInfo;
	}

}
