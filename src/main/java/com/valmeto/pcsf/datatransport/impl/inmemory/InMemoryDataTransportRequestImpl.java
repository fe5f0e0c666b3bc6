/*
 * Carries one request message to a handler and routes every reply into the reply buffer created
 * for that send. The buffer keeps only the latest reply, so a handler that replies several times
 * leaves just the last one for the caller.
 */
package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.DataTransportRequest;

public class InMemoryDataTransportRequestImpl implements DataTransportRequest {
	private DataTransportMessage dtRequestMessage = null;
	private InMemoryReplyBufferImpl replyBuffer = null;
	private InMemoryDataTransportChannelImpl dtChannel = null;
	
	public InMemoryDataTransportRequestImpl(DataTransportMessage dtMessage, InMemoryReplyBufferImpl replyBuffer, 
			InMemoryDataTransportChannelImpl dtChannel) {
		this.dtRequestMessage = dtMessage;
		this.replyBuffer = replyBuffer;
		this.dtChannel = dtChannel;
	}
	
	@Override
	public void close() throws DataTransportException {

		// keep it simple - nothing to do in here
	}

	@Override
	public DataTransportChannel getChannel() {
		return this.dtChannel;
	}

	@Override
	public DataTransportMessage getMessage() throws DataTransportException {
		return this.dtRequestMessage;
	}

	@Override
	public boolean isClosed() {
		
		// always false
		return false;
	}

	@Override
	public void sendReply(DataTransportMessage reply)
			throws DataTransportException {
		// This overwrites any earlier reply, since the buffer holds a single message.
		this.replyBuffer.setNextReply(reply);
	}

	@Override
	public void sendReplyAndClose(DataTransportMessage reply)
			throws DataTransportException {
		// This behaves the same as sendReply. Close does nothing and isClosed stays false, so
		// further replies still overwrite this one.
		this.replyBuffer.setNextReply(reply);
	}

}
