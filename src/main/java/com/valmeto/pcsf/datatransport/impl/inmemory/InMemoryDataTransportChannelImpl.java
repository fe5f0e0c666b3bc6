/*
 * Delivers each request synchronously by passing it straight to the registered request handler on
 * the caller's thread, then returns the reply buffer the handler filled through the request
 * object. Every send builds a fresh buffer and request, so replies from one call cannot reach
 * another. Besides its session, the channel keeps a default flag set by the framework, a request
 * handler and opaque app data.
 */
package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.DataTransportRequestHandler;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.ReplyBuffer;

public class InMemoryDataTransportChannelImpl implements
		DataTransportChannel {
	
	private InMemoryDataTransportSessionImpl dtSession = null;
	private boolean isDefaultChannel = false;
	/**
	 * Must be set before sendRequest is called, because dispatch calls it with no null check.
	 */
	DataTransportRequestHandler requestHandler = null;
	private Object appData = null;

	public InMemoryDataTransportChannelImpl(InMemoryDataTransportSessionImpl dtSession) {
		this.dtSession = dtSession;
	}

	@Override
	public void close() throws DataTransportException {
		// noop
	}

	@Override
	public boolean isDefaultChannel() {
		return isDefaultChannel;
	}
	
	public void setDefault(boolean isDefaultChannel) {
		this.isDefaultChannel = isDefaultChannel;
	}

	@Override
	public boolean isOpen() {
		// close() does nothing, so the channel stays open.
		return true;
	}
	
	@Override
	public Object getAppData() {
		return appData;
	}

	@Override
	public DataTransportSession getSession() {
		return dtSession;
	}

	@Override
	public ReplyBuffer sendRequest(DataTransportMessage message)
			throws DataTransportException {
		InMemoryReplyBufferImpl replyBuffer = new InMemoryReplyBufferImpl();
		InMemoryDataTransportRequestImpl dtRequest = new InMemoryDataTransportRequestImpl(message, replyBuffer, this);
		
		// replies sent through dtRequest are stored in replyBuffer
		requestHandler.onReceiveRequest(dtRequest);

		return replyBuffer;
	}

	@Override
	public ReplyBuffer sendRequest(DataTransportMessage message,
			long timeoutInMillis) throws DataTransportException {
		// The timeout is ignored because the reply is already in the buffer when the plain send
		// returns.
		return sendRequest(message);
	}

	@Override
	public void setAppData(Object obj) {
		this.appData = obj;
	}

	@Override
	public void setRequestHandler(DataTransportRequestHandler requestHandler) {

		this.requestHandler = requestHandler;
	}
}
