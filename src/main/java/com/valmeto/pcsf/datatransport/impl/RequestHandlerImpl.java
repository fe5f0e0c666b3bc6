package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.DataTransportRequestHandler;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;

import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.RequestHandler;

/**
 * RequestHandlerImpl handles the callback from the BEEP library when a new message
 * is received on an active BEEP channel. Each new message is parsed as a DataTransportMessage
 * and passed onto registered listeners via the onReceiveRequest event.
 */
public class RequestHandlerImpl implements RequestHandler {

    /** Pass through to forward requests as DataTransportRequests  */
    private DataTransportRequestHandler requestHandler;

    /** Do the actual serialization work as a helper */
    private NetworkSerializer serializer;

    /** CompressionConfiguration contains all compression related settings */
    private CompressionConfiguration compressionConfiguration = null;

    /**
     * Initialize a new RequestHandlerImpl
     *
     * @param requestHandler DataTransportRequestHandler to
     *                                    pass onReceiveRequest events through to
     * @param serializer serializer for converting messages to bytes
     *                                       and back
     */
    protected RequestHandlerImpl(DataTransportRequestHandler requestHandler,
                                 NetworkSerializer serializer) {
        // With this constructor the compression configuration stays null, and null is passed on
        // with every request.
        super();
        this.requestHandler = requestHandler;
        this.serializer = serializer;
    }

    /**
     * Initialize a new RequestHandlerImpl
     *
     * @param requestHandler DataTransportRequestHandler to
     *                                    pass onReceiveRequest events through to
     * @param serializer serializer for converting messages to bytes
     *                                       and back
     * @param config CompressionConfiguration to be used for uncompressing data
     */
    
    protected RequestHandlerImpl(DataTransportRequestHandler requestHandler,
                                 NetworkSerializer serializer,
                                 CompressionConfiguration config) {
        super();
        this.requestHandler = requestHandler;
        this.serializer = serializer;
        this.compressionConfiguration = config;
    }

    /**
     * MessageMSG received on active BEEP channel. Parse the incoming DataTransportMessage and
     * pass on to registered request listeners (including compression details in DataTransportRequest)
     * @see org.beepcore.beep.core.RequestHandler#receiveMSG(
     *      org.beepcore.beep.core.MessageMSG)
     */
    public void receiveMSG(MessageMSG msg) {
        // Runs on the thread the BEEP library calls in on. No parsing happens here: the raw
        // message, serializer and compression settings go to a new DataTransportRequestImpl for
        // each MSG.
        this.requestHandler.onReceiveRequest(
            new DataTransportRequestImpl(msg, this.serializer, compressionConfiguration));
    }
}
