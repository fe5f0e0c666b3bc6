package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.SessionHandler;
import com.valmeto.pcsf.datatransport.compression.CompressionBufferSize;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;
import com.valmeto.pcsf.datatransport.compression.CompressionProtocol;

import java.util.Properties;

import org.beepcore.beep.BeepcoreMsg;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.CloseChannelException;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StartChannelException;
import org.beepcore.beep.core.StartChannelListener;
import org.beepcore.beep.profile.Profile;
import org.beepcore.beep.profile.ProfileConfiguration;

/**
 * TransportProfile is the DataTransport implementation of a BEEP Profile. It
 * takes requests from remote peers to open new DataTransport Channels and
 * subsequently closes the appropriate channels. The majority of work here
 * simply deals with the initialization of a new DataTransportChannelImpl.
 */
public class TransportProfile implements Profile, StartChannelListener {

    /**
     * The string that identifies this BEEP Profile to peers
     */
    public static final String TRANSPORT_PROFILE_URI = "http://www.valmeto.com/profiles/transport"; 

    /** Initial message (all messages before data) should be followed by some delimiter */
    public static final String INITIAL_MESSAGE_DELIMITER = ";";//$NON-NLS-1$

    /** Callback handler for session events */
    private SessionHandler handler;

    /**
     * Set by init from the ENCRYPTION property. When true, startChannel refuses channels on
     * unencrypted sessions.
     */
    boolean encryptionMust = false;

    /**
     * Built by init, with each compression setting defaulting to "NONE".
     */
    Properties compressionProps = null;

    /**
     * Sets up the TransportProfile with the handler to receive session events
     *
     * @param handler SessionHandler to notify of open and close channel request
     * events
     */
    protected TransportProfile(SessionHandler handler) {
        super();
        this.handler = handler;
    }

    /**
     * Initialize the profile for the given profile URI with the specified
     * ProfileConfiguration.
     *
     * @param uri         URI of the profile
     * @param config   ProfileConfiguration
     *
     * @throws BEEPException       if the profile cannot or should not be instantiated
     */
    @Override
    public StartChannelListener init(String uri, ProfileConfiguration config)
        throws BEEPException {

        // Only "true", in any case, enables this. Any other value leaves it false.
        this.encryptionMust = Boolean.valueOf(config.getProperty("ENCRYPTION","false")); 

        Properties p = new Properties();
        
        // The keys are the simple class names, matching the keys parseDataAndUpdateChannel uses.
        p.setProperty(CompressionProtocol.class.getSimpleName(), config.getProperty(CompressionProtocol.class.getSimpleName(), "NONE"));
        p.setProperty(CompressionBufferSize.class.getSimpleName(), config.getProperty(CompressionBufferSize.class.getSimpleName(), "NONE"));
        this.compressionProps = p;
        
        return this;
    }

    /**
     * Determines if the profile will be advertised to peers
     *
     * @return True (the profile can be advertised). False, otherwise.
     */
    public boolean advertiseProfile(Session sess) throws BEEPException {
        return true;
    }

    /**
     * Listens for a peer's request to open a channel. Rejects it if encryption
     * is required and the session is not encrypted, otherwise creates a new
     * DataTransportChannelImpl, applies any compression settings sent with the
     * request and notifies the handler of the open channel request.
     */
    public void startChannel(Channel chan, String encoding, String data)
        throws StartChannelException {

        // Setup the channel session
        Session sess = chan.getSession();
        // Refuses the channel with reply code 451 before any channel object is created.
        if (this.encryptionMust && !sess.getTuningProperties().getEncrypted()) {
            throw new StartChannelException(451, BeepcoreMsg.SECURE_SESSION_REQUIRED.getInfaMessage()
                .getMessage()); 
        }

        // The session's app data must already be a DataTransportSessionImpl.
        DataTransportSessionImpl sessImpl = (DataTransportSessionImpl) sess
            .getAppData();
        DataTransportChannelImpl chanImpl = new DataTransportChannelImpl(chan);
        String initialMessage = null;
        if(data != null)
        {
        	parseDataAndUpdateChannel(data, chanImpl);
        	initialMessage = getInitialMessage(data);
        }
        
        // The first channel opened on a session becomes its default channel.
        if (sessImpl.getDefaultChannel() == null) {
            sessImpl.setDefaultChannel(chanImpl);
            chanImpl.setDefault(true);
        }
        
        try {
            this.handler.onStartChannel(chanImpl, initialMessage);
        } catch (DataTransportException e) {
            // A handler failure refuses the channel with code 450 and the handler's message.
            throw new StartChannelException(450, e.getMessage());
        }
    }
    
    private String getInitialMessage(String data) {
		// The initial message is the text before the first ";", so "init;P;S" gives "init".
		String args[] = data.split(INITIAL_MESSAGE_DELIMITER);    		
		return args[0];
	}
    
    private  void parseDataAndUpdateChannel(String data, DataTransportChannelImpl channel){
    	String args[] = data.split(INITIAL_MESSAGE_DELIMITER);
    	Properties p;
    	if(args.length ==1){
    		//Initial Message alone -- do nothing, channel is not compressed
    	}
    	// Only exactly three fields are read as message;protocol;buffer size. Any other count
    	// leaves the channel's compression unchanged. split drops trailing empty fields, so "m;P;"
    	// counts as two.
    	if(args.length == 3){//Channel is potentially compressed
    		p = new Properties();
    		p.setProperty(CompressionProtocol.class.getSimpleName(), args[1]);
    		p.setProperty(CompressionBufferSize.class.getSimpleName(), args[2]);
    		channel.setCompressionConfiguration(CompressionConfiguration.createCompressionConfigFromProperties(p));	
    	}    	
    }

    /**
     * Notify any registered listeners of a close channel request by the peer.
     */
    public void closeChannel(Channel chan)
        throws CloseChannelException {
        // Expects the channel's app data to be the DataTransportChannelImpl for that channel.
        DataTransportChannelImpl chanImpl = (DataTransportChannelImpl) chan
            .getAppData();
        this.handler.onCloseChannel(chanImpl);
    }
}
