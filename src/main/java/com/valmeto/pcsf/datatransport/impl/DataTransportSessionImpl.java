/*
 * Wraps one non-blocking BEEP TCP session as a data transport session. It puts itself in the BEEP
 * session's app data slot and installs channel and session listeners that forward events to the
 * SessionHandler. It opens channels on the transport profile. A default channel must exist, made
 * through createDefaultChannel, before startChannel can open others. Each new channel gets the
 * session's current compression configuration, which is also appended to the channel's initial
 * message. Closing is guarded by the isClosed flag under the object's monitor.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;
import com.valmeto.pcsf.authenticationframework.impl.AnonymousAuthInfoImpl;
import com.valmeto.pcsf.datatransport.ClientConnectionInfo;
import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionHandler;
import com.valmeto.pcsf.datatransport.TimeoutException;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;

import java.util.concurrent.Executor;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.BEEPTimeoutException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.SessionCredential;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;
import org.beepcore.beep.profile.sasl.SASLException;
import org.beepcore.beep.profile.sasl.external.SASLExternalProfile;
import org.beepcore.beep.transport.tcp.TCPNonBlockingSession;
import org.beepcore.beep.transport.tcp.handlers.SelectorHandler;

final public class DataTransportSessionImpl implements DataTransportSession {
	private TCPNonBlockingSession beepSession;
	/**
	 * Volatile because startChannel reads it without locking; it stays null until
	 * createDefaultChannel or setDefaultChannel sets it, and startChannel refuses to run while it
	 * is null.
	 */
	private volatile DataTransportChannel defaultChannel = null;
	private BEEPSessionListener beepSessionListener = null;
	private BeepChannelListener beepChannelListener = null;
	
	private SessionShutdownHandler sessionTracker;
	private SelectorHandler selectorHandler;
	private NetworkSerializer serializer;
	private Executor threadPool;
	private Object appData = null;
	/**
	 * Captured from the BEEP session at construction, so toString keeps returning the same text
	 * for the life of this object.
	 */
	private String toStringValue;
	/**
	 * Set only by close and never cleared; it makes isOpen false at once and turns later close and
	 * terminate calls into no-ops, whatever the BEEP state.
	 */
	private boolean isClosed = false;
	private ClientConnectionInfo clientConnectionInfo = null;
	private CompressionConfiguration compressionConfiguration = null;
	
	
	
	protected DataTransportSessionImpl(TCPNonBlockingSession beepSession, SessionHandler sessionHandler,
			SessionShutdownHandler sessionTracker, SelectorHandler selectorHandler, NetworkSerializer serializer, Executor threadPool) {
		// The BEEP session must not already belong to another wrapper, because its app data slot
		// is taken over next and BEEPSessionListener.sessionClosed casts that slot back to this
		// class.
		assert (beepSession.getAppData() == null);
		this.beepSession = beepSession;
		this.toStringValue = beepSession.toString();
		beepSession.setAppData(this);
		this.sessionTracker = sessionTracker;
		this.selectorHandler = selectorHandler;
		this.serializer = serializer;
		this.threadPool = threadPool;
		// Both listeners are kept in fields so setSessionHandler can remove exactly these
		// instances later.
		this.beepChannelListener = new BeepChannelListener(sessionHandler);
		beepSession.addChannelListener(this.beepChannelListener);
		this.beepSessionListener = new BEEPSessionListener(sessionHandler, sessionTracker);
		beepSession.addSessionListener(this.beepSessionListener);		

		// clientConnectionInfo is set before the handler runs, so onStartSession can read it.
		this.clientConnectionInfo = new ClientConnectionInfoImpl(beepSession.getSocket());
		if (sessionHandler != null) {
			sessionHandler.onStartSession(this);
		}
	}
	
	protected NetworkSerializer getSerializer() {
		return this.serializer;
	}

	public void close() throws DataTransportException {
		synchronized(this) {
			// The flag is set before the BEEP close, so a close that fails is not tried again by a
			// later call.
			if (isOpen() && !isClosed) {
				isClosed = true;
				try {
					beepSession.close();
				} catch (BEEPException e) {
					// If the orderly close fails, the session is torn down with terminate and the
					// failure still reaches the caller wrapped in DataTransportException.
					beepSession.terminate(e.getMessage());
					throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
				}
			}
		}
	}
	
	public void terminate(String reason) {
		synchronized(this) {
			// terminate does not set isClosed, so afterwards isOpen follows the BEEP session
			// state; once close has run, terminate does nothing.
			if (!isClosed) {
				beepSession.terminate(reason);
			}
		}
	}
	
	public boolean isOpen() {
		return (beepSession.getState() == Session.STATE_ACTIVE) && !isClosed;
	}

	public DataTransportChannel startChannel(String initialMessage) throws DataTransportException {
		if (this.defaultChannel == null)
			throw new DataTransportException(DtfMsg.CANNOT_CREATE_CHANNEL_BEFORE_DEFAULT);
		
		return createNewChannel(initialMessage);
	}

	/**
	 * Without a compression configuration and with a null message, the channel starts with no
	 * initial data; once a configuration is set the built message is never null, so the second
	 * branch is always taken.
	 */
	private DataTransportChannelImpl createNewChannel(String initialMessage) throws DataTransportException {
		Channel beepChannel = null;
		String initialMessageWithCompressionInfo = appendCompressionInformationToInitialMessage(initialMessage);
		
		try {
			if (initialMessageWithCompressionInfo == null) {
				beepChannel = beepSession.startChannel(TransportProfile.TRANSPORT_PROFILE_URI);
			} else {
				beepChannel = beepSession.startChannel(TransportProfile.TRANSPORT_PROFILE_URI, true, initialMessageWithCompressionInfo);
			}
		} catch (BEEPTimeoutException e) {
			throw new TimeoutException(e, DtfMsg.TIMED_OUT_CREATE_CHANNEL_msg, e.getMessage());
		} catch (BEEPException e) {
			throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
		}
		
		DataTransportChannelImpl dtc = new DataTransportChannelImpl(beepChannel);
		// The channel takes the session's configuration as it stands at creation time; null leaves
		// the channel without a compression setting.
		dtc.setCompressionConfiguration(this.compressionConfiguration);
		return dtc;
	}

	public void authenticateUser(SASLExternalProfile saslProfile,
			String namespace, String username, String password) throws SASLException {
		saslProfile.authenticateUser(beepSession, namespace, username, password);	
	}
	
	public void authenticateCredential(SASLExternalProfile saslProfile, 
			String credential) throws SASLException {
		saslProfile.authenticateCredential(beepSession,	credential);
	}

	public boolean checkIfProfileSupported(String profileURI) {
		// Looks the URI up in the profiles the peer advertised, by exact string match.
		return beepSession.getPeerSupportedProfiles().contains(profileURI);
	}
	
	public DataTransportChannel getDefaultChannel() {
		return this.defaultChannel;
	}

	protected void setDefaultChannel(DataTransportChannel chan) {
		this.defaultChannel = chan;
	}

	/**
	 * A TransportProfile for the new handler is registered for incoming channel starts. Each
	 * listener is removed before its replacement is added, so the old handler stops getting
	 * channel and session callbacks. The session tracker from construction is kept.
	 */
	public void setSessionHandler(SessionHandler handler) {
		TransportProfile beepChannelHandler = new TransportProfile(handler);
		beepSession.getProfileRegistry().addStartChannelListener(TransportProfile.TRANSPORT_PROFILE_URI, beepChannelHandler, null);
		beepSession.removeChannelListener(this.beepChannelListener);
		this.beepChannelListener = new BeepChannelListener(handler);
		beepSession.addChannelListener(this.beepChannelListener);
		beepSession.removeSessionListener(this.beepSessionListener);
		this.beepSessionListener = new BEEPSessionListener(handler, this.sessionTracker);
		beepSession.addSessionListener(this.beepSessionListener);		
	}
	
	protected void createDefaultChannel(String initialMessage) throws DataTransportException {
		// Only one default channel per session; it is the channel that startChannel requires to
		// exist.
		assert(defaultChannel == null);
		
		defaultChannel = createNewChannel(initialMessage);
		((DataTransportChannelImpl)defaultChannel).setDefault(true);
	}


	/**
	 * Forwards BEEP session events; only closes are acted on, while greetings and resets are
	 * ignored.
	 */
	private class BEEPSessionListener implements SessionListener {
		SessionHandler sessionHandler;
		SessionShutdownHandler sessionTracker;
		protected BEEPSessionListener(SessionHandler sessionHandler, SessionShutdownHandler sessionTracker) {
			this.sessionHandler = sessionHandler;
			this.sessionTracker = sessionTracker;
		}
		
		public void greetingReceived(SessionEvent e) {}

		public void sessionClosed(SessionEvent e) {
			// The event source is the BEEP session, whose app data the constructor set to this
			// wrapper.
			DataTransportSessionImpl dtSession = 
				(DataTransportSessionImpl)((Session)e.getSource()).getAppData();
			// The handler is told first, then the tracker, which for accepted sessions drops the
			// session from the acceptor's open list.
			if (sessionHandler != null) {
				sessionHandler.onCloseSession(dtSession);
			}
			
			if (sessionTracker != null) {
				sessionTracker.onCloseSession(dtSession);
			}
		}

		public void sessionReset(SessionResetEvent e) {}
	}
	
	
	/**
	 * The selector handler, the BEEP session and getExecutor all take the new executor.
	 */
	public void setExecutor(Executor executor) {
		threadPool = executor;
		selectorHandler.setExecutor(executor);
		beepSession.setExecutor(executor);
	}
	
	public Executor getExecutor() {
		return threadPool;
	}
	
	@Override
	public String toString() {
		return toStringValue;
	}

	public void setAppData(Object obj) {
		appData = obj;
	}

	public Object getAppData() {
		return appData;
	}

	public AuthenticationInfo getAuthenticationInfo() {
		// With no peer credential the peer is treated as anonymous, and a new
		// AnonymousAuthInfoImpl is returned on each call.
		SessionCredential sessionCredential = beepSession.getPeerCredential();
		if (sessionCredential != null) {
			return sessionCredential.getAuthenticationInfo();
		} else {
			return new AnonymousAuthInfoImpl();
		}
	}
	
	
	public String getCredential() {
		
		// Reads the local side's credential, unlike getAuthenticationInfo, which reads the peer's.
		SessionCredential sessionCredential = beepSession.getLocalCredential();
		
		if (sessionCredential != null)
		{
			return sessionCredential.getCredential();
		}
		return "";
		
	}
	
	public ClientConnectionInfo getClientConnectionInfo() {
		// Built from the socket in the constructor before onStartSession runs, so it is never null
		// afterwards.
		return clientConnectionInfo;
	}
	
	public CompressionConfiguration getCompressionConfiguration() {
		return compressionConfiguration;
	}

	public void setCompressionConfiguration(CompressionConfiguration config) {
		this.compressionConfiguration = config;
	}

	/**
	 * This method is used to append compression information to the initial system message that is 
	 * exchanged before a channel is actually created
	 * @param initialMessage
	 * @return the modified initial message that includes compression info
	 */
	private String appendCompressionInformationToInitialMessage(String initialMessage) {
		// Example: initial message "hello" with protocol P and buffer size 4096 gives
		// "hello;P;4096", and a null message gives ";P;4096". Without a configuration the message
		// passes through unchanged, null included.
		if (this.compressionConfiguration != null) {
			// Format of string is initial message;compression protocol;compression buffer size
			StringBuilder b = new StringBuilder();
			if (initialMessage == null)
				b.append("");
			else 
				b.append(initialMessage);
			b.append(";");
			b.append(compressionConfiguration.getCompressionProtocol().toString());
			b.append(";");
			b.append(compressionConfiguration.getCompressionBufferSize().toString());
			return b.toString();
		} else {
			return initialMessage;
		}
	}

}
