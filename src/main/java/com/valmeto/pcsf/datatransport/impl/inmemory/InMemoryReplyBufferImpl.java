package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.ReplyBuffer;

/**
 * Holds at most one reply, the last one set; reading it removes it, as on the network, so a
 * caller polling hasNext reads it once. getNextReply returns null when no reply is held.
 */
public class InMemoryReplyBufferImpl implements ReplyBuffer {

	private DataTransportMessage dtMessage = null;
	
	@Override
	public DataTransportMessage getNextReply() throws DataTransportException {
		DataTransportMessage reply = dtMessage;
		dtMessage = null;
		return reply;
	}

	@Override
	public DataTransportMessage getNextReply(long timeoutInMillis)
			throws DataTransportException {
		return getNextReply();
	}

	@Override
	public boolean hasNext() throws DataTransportException {
		return dtMessage != null;
	}

	@Override
	public int size() {
		return dtMessage == null ? 0 : 1;
	}

	public void setNextReply(DataTransportMessage dtMessage) {
		this.dtMessage = dtMessage;
	}

	@Override
	public boolean hasNext(long timeoutInMillis) throws DataTransportException {
		return hasNext();
	}
}
