package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.DataTransportRequestHandler;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.ReplyBuffer;
import com.valmeto.pcsf.datatransport.TimeoutException;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;
import com.valmeto.pcsf.datatransport.compression.impl.CompressionStreamBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.BEEPTimeoutException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.lib.InterruptibleReply;

/**
 * This class is an implementation of a DataTransportChannel using a BEEP channel
 * 
 */
public class DataTransportChannelImpl implements DataTransportChannel {

	/**
	 * The underlying BEEP channel
	 */
	private Channel beepChannel = null;

	/**
	 * Whether this is the default channel
	 */
	private boolean isDefaultChannel = false;

	/**
	 * Reference to the parent session
	 */	
	private DataTransportSessionImpl dtSession = null;

	/**
	 * Reference to application specific data
	 */
	private Object appData = null;

	/**
	 * Reference to Compression configuration
	 */
	private CompressionConfiguration compressionConfig = null;


	/**
	 * Constructor
	 * 
	 * @param beepChannel
	 * 			the BEEP channel to be used
	 */
	protected DataTransportChannelImpl(Channel beepChannel) {
		// A BEEP channel may back only one wrapper. This check runs only when assertions are
		// enabled.
		assert(beepChannel.getAppData() == null);
		this.beepChannel = beepChannel; 
		// This back-reference lets listeners and requests recover this wrapper from the raw BEEP
		// channel.
		beepChannel.setAppData(this);
		// The session's app data must already hold a DataTransportSessionImpl, or this cast fails.
		dtSession = (DataTransportSessionImpl) beepChannel.getSession().getAppData();
	}

	/**
	 * Set the request handler
	 * 
	 * @param requestHandler
	 * 			the request handler to be used
	 */	
	public void setRequestHandler(DataTransportRequestHandler requestHandler) {
		// The compression config is captured now. A later setCompressionConfiguration does not
		// reach a handler already installed, so set compression before the handler.
		RequestHandlerImpl beepRequestHandler = new RequestHandlerImpl(requestHandler, dtSession.getSerializer(),
				compressionConfig);
		beepChannel.setRequestHandler(beepRequestHandler);
	}

	/**
	 * Closes the DataTransportChannel
	 */
	public void close() throws DataTransportException {
		try {
			beepChannel.close();
		} catch (BEEPException e) {
			throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
		}
	}

	/**
	 * Returns if the channel is open
	 * 
	 */
	public boolean isOpen() {
		return ( beepChannel.getState() == Channel.STATE_ACTIVE );
	}

	/**
	 * Returns the DataTransportSession associated with the channel
	 */	
	public DataTransportSession getSession() {
		return dtSession;
	}

	/**
	 * Send a request
	 * 
	 * @param message
	 * 			the DataTransportMessage to be sent
	 */
	public ReplyBuffer sendRequest(DataTransportMessage message)
	throws DataTransportException {
		NetworkSerializer serializer = dtSession.getSerializer();
		InterruptibleReply beepReply = new InterruptibleReply(beepChannel.getSession());

		try {
			// The whole message is serialized, and compressed if configured, into memory before
			// sending.
			beepChannel.sendMSG(new ByteOutputDataStream(serializeMessage(message, serializer)), beepReply);
		} catch (BEEPException e) {
			throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
		} catch (IOException e) {
			throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
		}

		// The reply is decoded with this channel's compression config, so the peer must reply with
		// the same setting.
		return new ReplyBufferImpl(beepReply, serializer, dtSession.getExecutor(), compressionConfig);
	}

	/**
	 * Send a request with a timeout
	 * 
	 * @param message
	 * 			the DataTransportMessage to be sent
	 * @param requestTimeoutInMillis
	 * 			specifies how long to wait in milliseconds until the request times out
	 */					
	public ReplyBuffer sendRequest(DataTransportMessage message, long requestTimeoutInMillis )
	throws DataTransportException {
		NetworkSerializer serializer = dtSession.getSerializer();
		InterruptibleReply beepReply = new InterruptibleReply(beepChannel.getSession());

		try {
			beepChannel.sendMSG(new ByteOutputDataStream(serializeMessage(message, serializer)), beepReply, requestTimeoutInMillis);
		} catch (BEEPTimeoutException e) {
			// Timeouts surface as TimeoutException, separate from other BEEP failures, so callers
			// can tell the two apart.
			throw new TimeoutException(e, DtfMsg.TIMED_OUT_SEND_REQUEST_msg, e.getMessage());
		} catch (BEEPException e) {
			throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
		} catch (IOException e) {
			throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
		}

		return new ReplyBufferImpl(beepReply, serializer, dtSession.getExecutor(), compressionConfig);
	}

	@Override
	public String toString() {
		return beepChannel.toString();
	}

	protected void setDefault(boolean isDefaultChannel) {
		this.isDefaultChannel = isDefaultChannel;
	}

	public boolean isDefaultChannel() {
		return isDefaultChannel;
	}

	/**
	 * Store generic application data with the DataTransportChannel
	 * 
	 * @param obj
	 * 			Generic java object
	 */
	public void setAppData(Object obj) {
		appData = obj;
	}

	/**
	 * Retrieve generic application data with the DataTransportChannel
	 * 
	 */
	public Object getAppData() {
		return appData;
	}

	public CompressionConfiguration getCompressionConfiguration() {
		return compressionConfig;
	}

	public void setCompressionConfiguration(
			CompressionConfiguration configuration) {
		// This affects only later sends, reply buffers and setRequestHandler calls, not objects
		// already created.
		compressionConfig = configuration;
	}

	/**
	 * Serialize the message to a byte array.
	 * 
	 * @param message
	 *            message to be serialized
	 * @param serializer
	 *            serializer
	 * @throws IOException 
	 * @throws DataTransportException
	 */
	private byte[] serializeMessage(DataTransportMessage message,
			NetworkSerializer serializer) throws DataTransportException, IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		// Compression is chosen per call from the current config, so each message uses whatever is
		// set at send time.
		serializer.serializeMessage(message,
				CompressionStreamBuilder.buildOutputStream(byteOut, compressionConfig));
		byte[] bytes = byteOut.toByteArray();
		byteOut.close();

		return bytes;
	}	
}
