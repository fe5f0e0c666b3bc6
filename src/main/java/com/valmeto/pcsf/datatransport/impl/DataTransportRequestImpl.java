package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.DataTransportRequest;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;
import com.valmeto.pcsf.datatransport.compression.impl.CompressionStreamBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.MessageMSG;

/**
 * The server side of an request received from the client.
 * 
 * 
 *
 */
public class DataTransportRequestImpl implements DataTransportRequest{
 
    /**
     * Reference to the underlying BEEP MessageMSG
     */
    private MessageMSG beepMessage;
    
    /**
     * Cached request message
     */
    private DataTransportMessage cachedMessage = null;
    
    /**
     * Is this request replied
     */
    private boolean replied = false;
    
    /**
     * Is this request closed
     */
    private boolean closed = false;
    
    /**
     * Reference to network serializer
     */
    private NetworkSerializer serializer;
    
    /**
     * Compression configuration
     */
    private CompressionConfiguration compressionConfiguration;
    
    /**
     * Constructor
     * 
     * @param beepMessage
     */
    public DataTransportRequestImpl(MessageMSG beepMessage, 
    	    NetworkSerializer serializer, CompressionConfiguration configuration) {
        this.beepMessage = beepMessage;
        this.serializer = serializer;
        this.compressionConfiguration = configuration;
    }
    
    /**
     * Returns the DataTransportMessage for this request.
     * 
     * @return
     * 		DataTransportMessage
     */
    public DataTransportMessage getMessage() throws DataTransportException {
        // The message is deserialized once and later calls reuse it, so the BEEP input stream is
        // read at most once unless deserialization yields null.
        if (cachedMessage == null) {
            InputStream inStream = beepMessage.getDataStream().getInputStream();
            cachedMessage = serializer.deserializeMessage(
                    CompressionStreamBuilder.buildInputStream(inStream, compressionConfiguration));
        }
        return cachedMessage;
    }
    
    /**
     * Returns the DataTransportChannel the request was received on.
     * 
     * @return
     * 		DataTransportChannel
     */
    public DataTransportChannel getChannel() {
        // This relies on the back-reference set by DataTransportChannelImpl's constructor, and
        // yields null for a channel never wrapped.
        return (DataTransportChannelImpl) beepMessage.getChannel().getAppData();
    }
    
    /**
     * Sends a reply message to the client
     * 
     * @param message
     * 			the message to be sent
     */
    public void sendReply(DataTransportMessage message)
    throws DataTransportException {
        try {
            beepMessage.sendANS(new ByteOutputDataStream(
                    serializeMessage(message, serializer)));
        } catch (BEEPException e) {
            throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
        } catch (IOException e) {
            throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
        }
        // The flag is set only after the ANS succeeds, so a failed send leaves sendReplyAndClose
        // free to answer with a single RPY.
        replied = true;
    }
    
    /**
     * Sends a reply message to the client and closes the request
     * 
     * @param message
     * 			the message to be sent
     */
    public void sendReplyAndClose(DataTransportMessage message)
    throws DataTransportException {
        boolean sendingNUL = false;
        try {
            // The flag is set before sending, so the request counts as closed even if the send
            // below fails.
            closed = true;        
            // Once an ANS has gone out, BEEP requires the exchange to continue with ANS and end
            // with NUL. RPY is valid only as the sole reply.
            if (replied) {
                beepMessage.sendANS(new ByteOutputDataStream(
                        serializeMessage(message, serializer)));
                // This marks the NUL phase, so a failure sending NUL is swallowed while a failure
                // of the ANS still throws.
                sendingNUL = true;
                beepMessage.sendNUL();
            } else {
                beepMessage.sendRPY(new ByteOutputDataStream(
                        serializeMessage(message, serializer)));
            }
        } catch (BEEPException e) {
            // if this is during NUL perform no actions, else throw exception
            if (!sendingNUL)
            	throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
        } catch (IOException e) {
            throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
        }
        replied = true;
    }
    
    /**
     * Closes the request.
     */
    public void close() throws DataTransportException {
        try {
            // The flag is set before NUL, so the request stays closed even if NUL fails.
            closed = true;
            // NUL ends the ANS series. It is also sent when no ANS preceded it, giving an empty
            // answer set.
            beepMessage.sendNUL();
        } catch (BEEPException e) {
        	throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
        }
    }

    /**
     * Returns if the request is closed.
     * 
     * @return
     * 		true if the request is closed
     */
    public boolean isClosed() {
        return closed;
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
        // The compression rule matches the client side, so replies are encoded the way the
        // client's reply buffer decodes them.
        serializer.serializeMessage(message, 
                CompressionStreamBuilder.buildOutputStream(byteOut, compressionConfiguration));
        byte[] bytes = byteOut.toByteArray();
        byteOut.close();

        return bytes;
    }
}
