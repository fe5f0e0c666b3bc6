package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.ReplyBuffer;

/**
 * Holds at most one reply, the last one set; reading it does not remove it, so getNextReply
 * returns the same message each time, or null if none was set.
 */
public class InMemoryReplyBufferImpl implements ReplyBuffer {

	private DataTransportMessage dtMessage = null;
	
	@Override
	public DataTransportMessage getNextReply() throws DataTransportException {
		return dtMessage;
	}

	@Override
	public DataTransportMessage getNextReply(long timeoutInMillis)
			throws DataTransportException {
		return dtMessage;
	}

	@Override
	public boolean hasNext() throws DataTransportException {
		return false;
	}

	@Override
	public int size() {
		return 0;
	}

	public void setNextReply(DataTransportMessage dtMessage) {
		this.dtMessage = dtMessage;
	}

	@Override
	public boolean hasNext(long timeoutInMillis) throws DataTransportException {
		return false;
	}
}
