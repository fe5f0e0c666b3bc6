/*
 * Manages BEEP-over-TCP connections for the transport layer. It opens outgoing sessions to a URI
 * and listens for incoming ones on local ports. Each entry point first lazily creates a shared
 * thread pool and one default selector. It then builds a ProfileRegistry from the session flags,
 * covering anonymous or external SASL, TLS and the transport profile, which sets the channels a
 * connection can start. Outgoing sessions go through createAndInitSession, which resolves an IPv4
 * address, waits for the TCP connect, runs the BEEP greeting and optional TLS; the public
 * createSession variants then authenticate and open the default channel. Listeners are kept in a
 * map by bound port and outgoing sessions in a list, both guarded by
 * DataTransportMonitor.frameworkMonitor, so close() or a selector shutdown can tear them all down,
 * after which the shutdown flag refuses new work.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.messages.InfaMessage;
import com.valmeto.pcsf.authenticationframework.UserAuthenticator;
import com.valmeto.pcsf.authenticationframework.impl.Credential;
import com.valmeto.pcsf.datatransport.DTFAuthenticatorNotAvailableException;
import com.valmeto.pcsf.datatransport.DataTransportAuthenticationException;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportFramework;
import com.valmeto.pcsf.datatransport.DataTransportSelector;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;
import com.valmeto.pcsf.datatransport.SessionHandler;
import com.valmeto.pcsf.datatransport.TimeoutException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.BEEPTimeoutException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.profile.Profile;
import org.beepcore.beep.profile.ProfileConfiguration;
import org.beepcore.beep.profile.sasl.SASLAuthenticatorNotAvailableException;
import org.beepcore.beep.profile.sasl.SASLException;
import org.beepcore.beep.profile.sasl.anonymous.SASLAnonymousProfile;
import org.beepcore.beep.profile.sasl.external.SASLExternalProfile;
import org.beepcore.beep.profile.tls.TLSProfile;
import org.beepcore.beep.transport.tcp.SelectorShutdownHandler;
import org.beepcore.beep.transport.tcp.TCPNonBlockingSession;
import org.beepcore.beep.transport.tcp.TCPSelector;

/**
 * The DataTransport Framework class.  It keeps track of the listeners and
 * the initiated DataTransportSessions, which contain the state of
 * individual connections.
 */
public final class DataTransportFrameworkImpl implements DataTransportFramework
{
	/**
	 * Core size of the shared pool: threads up to this count are kept even when idle.
	 */
	private final static int MIN_THREADS = 2;
	/**
	 * Idle time, in seconds, after which a pool thread beyond the core count ends.
	 */
	private final static long THREAD_TIMEOUT = 60L;
	
    /**
     * Active listeners keyed by the port actually bound, not the requested one, so a listener
     * asked for on port 0 is found under its assigned port. Read and changed only under
     * DataTransportMonitor.frameworkMonitor, and set to null once shutdown takes the listeners for
     * teardown.
     */
    private HashMap<Integer, NetworkListenerAcceptor> acceptorMap = 
    	new HashMap<Integer, NetworkListenerAcceptor>(); 
    /**
     * Created once by initializeSelectorIfNecessary and shared by every listener and outgoing
     * connection. It stays null until the first session or listener call, and close() uses that to
     * tell whether there is anything to tear down.
     */
    private DataTransportSelector defaultSelector = null;
    /**
     * Outgoing sessions still open, guarded by DataTransportMonitor.frameworkMonitor. Entries are
     * added in createAndInitSession and removed either by InitiatedSessionTracker when a session
     * closes or by closeInitiatedSessions at shutdown.
     */
    private ArrayList<DataTransportSession> openInitiatedSessions = new ArrayList<DataTransportSession>(); 
    /**
     * Pool handed both to the default selector and to each outgoing session; created together with
     * the selector.
     */
    private ExecutorService threadPool = null;
    /**
     * Volatile so a flag set by close() or by the selector's shutdown callback on another thread
     * is seen at once by the checks at the start of each create, register and unregister call.
     */
    private volatile boolean isShuttingDown = false;
	/**
	 * Used as the first message argument when the authentication provider cannot be reached.
	 */
	private static final String AUTHENTICATION_PROVIDER = "UserManagementService";
    
    private final Logger LOG4J_LOGGER = Logger.getLogger(getClass());
    
    /**
     * Creates the thread pool and the default selector on first use.
     */
    private synchronized void initializeSelectorIfNecessary() throws DataTransportException
    {
        // The whole check runs under the instance lock, so concurrent first calls create only one
        // pool and one selector.
        if (defaultSelector == null)
        {
            /*
             * If we're running on IBM and they have not set the 
             * property, then set it for them.
             */
            String vendor = System.getProperty("java.vendor");
            // The provider property is set only when the vendor check matches and no provider was
            // configured, so an explicit system property is never overwritten.
            if (vendor != null &&
                    vendor.toLowerCase().contains("ibm") && 
                System.getProperty("java.nio.channels.spi.SelectorProvider") == null)
            {
                System.setProperty(
                    "java.nio.channels.spi.SelectorProvider",
                    "sun.nio.ch.PollSelectorProvider");
            }
            
            // corePoolSize is MIN_THREADS, so the pool starts with 
            // 2 threads and can grow on the fly.
        	threadPool = 
        		new ThreadPoolExecutor(MIN_THREADS, 				// corePoolSize
	    			Integer.MAX_VALUE, 							// maximumPoolSize
	    			THREAD_TIMEOUT, TimeUnit.SECONDS, 			// idle timeout
	                new SynchronousQueue<Runnable>());          // queue for waiting tasks
        		
        	// Assigning defaultSelector last marks setup as done. With a SynchronousQueue and no
        	// practical maximum, each task handed to this pool runs at once on an idle or new
        	// thread rather than waiting in a queue.
        	defaultSelector = createSelector(threadPool);
        }
    }
    
    /**
     * A timeout of 0 is passed on, which createAndInitSession treats as no limit on both the
     * connect wait and the session init.
     */
    public DataTransportSession createSession(
        URI uri, SessionFlags sessFlags, SessionHandler sessionHandler, 
        String initialMessage) throws DataTransportException
    {
        return createSession(
           uri, sessFlags, sessionHandler, 
           initialMessage, 0L,
           TimeUnit.SECONDS);
    }
    
    public DataTransportSession createSession(
        URI uri, SessionFlags sessionFlags, SessionHandler sessionHandler, 
        String initialMessage, long timeout, TimeUnit unit) throws DataTransportException
    {
        // Set by any failure after the session exists, so the finally block closes it. Failures
        // before that point (shutdown, registry or connection setup) leave no session here to
        // close.
        boolean sessError = false;
        
        // Checked before any selector or pool is created, so nothing new is built once shutdown
        // has begun.
        if (isShuttingDown())
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(DtfMsg.CANNOT_CREATE_SESSION_DURING_SHUTDOWN);
            LOG4J_LOGGER.fatal(err);
            throw new DataTransportException(err);            	
        }
        
        // sessionFlags shouldn't be null, but to be defensive in case the caller errantly
        // used a null, turn that into anonymous flags.
        if (sessionFlags == null) {
            sessionFlags = SessionFlags.of(SessionFlag.ANONYMOUS);
        }
        
        DataTransportSessionImpl session;
        // No authenticator is passed because this registry serves an outgoing connection; the
        // flags alone decide which profiles this side offers.
        ProfileRegistry reg = createProfileRegistry(sessionHandler, sessionFlags, null);
        session = createAndInitSession(
                uri, sessionFlags, sessionHandler, initialMessage,
                timeout, unit, reg);
        try
        {
            // An anonymous connection needs the anonymous SASL profile on the session. Without it
            // the service is reported as requiring an authenticated connection and the finally
            // block closes the session.
            if (session.checkIfProfileSupported(
                	"http://iana.org/beep/SASL/ANONYMOUS") == false) {
                
                InfaMessage err = 
                    DtfMsg.getInfaMessage(
                        DtfMsg.service_REQUIRES_AUTHENTICATED_CONNECTION, 
                        initialMessage);
                LOG4J_LOGGER.error(err);
                throw new DataTransportException(err);
            }            
            // Bring up the Transport Profile.  This is how we're going to 
            // specify the string which identifies the service request for 
            // the server.
            TransportProfile transportProfile = 
                (TransportProfile)reg.getStartChannelListener(
                    "http://www.valmeto.com/profiles/transport");
            // Opens the default channel with initialMessage, the string that identifies the
            // service request. This is the last step, so a returned session is ready for use.
            session.createDefaultChannel(initialMessage);
        }
        catch(DataTransportException e) {
            sessError = true;
            throw e;
        }
        finally {
            // Close errors are only logged, so the original exception still reaches the caller.
            if (sessError) {
                try {
                    session.close();
                }
                catch(DataTransportException e) {
                    InfaMessage err = 
                        DtfMsg.getInfaMessage(DtfMsg.ERROR_CLOSING_DT_SESSION_msg,
                            e.toString());
                    LOG4J_LOGGER.error(err);
                }
            }
        }
        return session;
    }

    /**
     * Connects, then authenticates with namespace, username and password over the external SASL
     * profile before opening the default channel.
     */
    public DataTransportSession createSession(
        URI uri, SessionFlags sessFlags, SessionHandler sessionHandler, String initialMessage, 
        long timeout, TimeUnit unit, String namespace, String username, String password) 
        throws DataTransportException
    {        
        boolean sessError = false;
        if (isShuttingDown())
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(DtfMsg.CANNOT_CREATE_SESSION_DURING_SHUTDOWN);
            LOG4J_LOGGER.fatal(err);
            throw new DataTransportException(err);            	
        }
        
        DataTransportSessionImpl session;
        // Null flags are not replaced here as in the anonymous variant. The external SASL profile
        // fetched below is registered only when the flags include PASSWORD_AUTHENTICATED.
        ProfileRegistry reg = createProfileRegistry(sessionHandler, sessFlags, null);
        session = createAndInitSession(
                uri, sessFlags, sessionHandler, initialMessage, timeout, unit, reg);
        try
        {
            // Without the external SASL profile on the session, the peer is reported as requiring
            // an anonymous connection, and the finally block closes the session.
            if (session.checkIfProfileSupported("http://iana.org/beep/SASL/EXTERNAL") == false)
            {
                throw new DataTransportException(
                    DtfMsg.service_REQUIRES_ANONYMOUS_CONNECTION, 
                    initialMessage);
            }
            // The lookup passes tuning marked authenticated, matching the tuning the external SASL
            // profile was registered with in createProfileRegistry.
            SessionTuningProperties tuning = new SessionTuningProperties();
            tuning.setAuthenticated();

            SASLExternalProfile saslProfile = 
                (SASLExternalProfile)reg.getStartChannelListener(
                    tuning, "http://iana.org/beep/SASL/EXTERNAL");
            // Authentication runs before the transport channel is opened, so a rejected login
            // never reaches the service.
            session.authenticateUser(
                saslProfile, namespace, username, password);
            
            // Bring up the Transport Profile.  This is how we're going to 
            // specify the string which identifies the service request for 
            // the node.
            TransportProfile transportProfile = 
                (TransportProfile)reg.getStartChannelListener(
                    "http://www.valmeto.com/profiles/transport");
            session.createDefaultChannel(initialMessage);
        }
        catch(SASLAuthenticatorNotAvailableException ste) {
            // Handled ahead of the general SASLException case, so an unreachable authenticator
            // gets its own exception type, with AUTHENTICATION_PROVIDER and the cause message as
            // arguments.
            sessError = true;
            Object[] args = new Object[] {
                AUTHENTICATION_PROVIDER, 
                ste.getMessage()};
            throw new DTFAuthenticatorNotAvailableException(
                ste,
                DtfMsg.AUTHENTICATION_PROVIDER_CONNECT_FAILED, args);
        }
        catch (SASLException e) {
           // Any other SASL failure becomes an authentication exception carrying the service
           // string and the SASL message.
           sessError = true;
           throw new DataTransportAuthenticationException(e, 
               DtfMsg.service_FAILED_TO_AUTHENTICATE, 
               initialMessage,
               e.getMessage());
       }
        catch(DataTransportException e) {
            sessError = true;
            throw e;
        }
        finally {
            if (sessError) {
                try {
                    session.close();
                }
                catch(DataTransportException e) {
                    InfaMessage err = 
                        DtfMsg.getInfaMessage(DtfMsg.ERROR_CLOSING_DT_SESSION_msg,
                            e.toString());
                    LOG4J_LOGGER.error(err);
                }
            }
        }
        return session;
    }
    
    /**
     * Same flow as the password variant, but authenticates with a serialized credential string
     * instead of a username and password.
     */
    public DataTransportSession createSession(
        URI uri, SessionFlags sessionFlags, 
        SessionHandler sessionHandler, String initialMessage,
        long timeout, TimeUnit unit, String credentialString) throws DataTransportException
    {            
        boolean sessError = false;
        if (isShuttingDown())
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(DtfMsg.CANNOT_CREATE_SESSION_DURING_SHUTDOWN);
            LOG4J_LOGGER.fatal(err);
            throw new DataTransportException(err);            	
        }
        
        DataTransportSessionImpl session;
        ProfileRegistry reg = createProfileRegistry(sessionHandler, sessionFlags, null);        
        session = createAndInitSession(
            uri, sessionFlags, sessionHandler, initialMessage, timeout,unit, reg);            
        // Brings up SASL authentication and then authenticates the credential.
        try
        {
            if (session.checkIfProfileSupported("http://iana.org/beep/SASL/EXTERNAL") == false)
            {
                InfaMessage err = 
                    DtfMsg.getInfaMessage(
                        DtfMsg.service_REQUIRES_ANONYMOUS_CONNECTION, 
                        initialMessage);
                LOG4J_LOGGER.error(err);
                throw new DataTransportException(err);
            }
            SessionTuningProperties tuning = new SessionTuningProperties();
            tuning.setAuthenticated();

            SASLExternalProfile saslProfile = 
                (SASLExternalProfile)reg.getStartChannelListener(
                        tuning, "http://iana.org/beep/SASL/EXTERNAL");
            session.authenticateCredential(saslProfile, credentialString);

            // Bring up the Transport Profile.  This is how we're going to 
            // specify the string which identifies the service request for 
            // the host.
            TransportProfile transportProfile = 
                (TransportProfile)reg.getStartChannelListener(
                    "http://www.valmeto.com/profiles/transport");
            session.createDefaultChannel(initialMessage);
        }
        catch(SASLException e)
        {
            sessError = true;
            // On a SASL failure the credential string is parsed again only to choose the message:
            // a non-null result gives the general failure text, a null one gives the
            // credential-specific text.
            Credential credential = Credential.credential(credentialString);
            if (credential != null)
            {
                throw new DataTransportAuthenticationException(e, 
                    DtfMsg.service_FAILED_TO_AUTHENTICATE, 
                    initialMessage,
                    e.getMessage());            	
            }
            else
            {
                throw new DataTransportAuthenticationException(e, 
                    DtfMsg.service_FAILED_TO_AUTHENTICATE_credential, 
                    initialMessage,
                    e.getMessage());
            }
        }
        catch(DataTransportException e) {
            sessError = true;
            throw e;
        }
        finally {
            if (sessError) {
                try {
                    session.close();
                }
                catch(DataTransportException e) {
                    InfaMessage err = 
                        DtfMsg.getInfaMessage(DtfMsg.ERROR_CLOSING_DT_SESSION_msg,
                            e.toString());
                    LOG4J_LOGGER.error(err);
                }
            }
        }
        return session;
    }

    /**
     * Resolves, connects and greets, returning a session whose BEEP session is initialized and, in
     * secure mode, has TLS started. Callers still authenticate and open channels. The session
     * joins openInitiatedSessions before the greeting.
     */
    private DataTransportSessionImpl createAndInitSession(
            URI uri, 
            SessionFlags sessFlags,
            SessionHandler sessionHandler, 
            String initialMessage,
            long timeout, 
            TimeUnit unit,
            ProfileRegistry reg) throws DataTransportException
    {
        DataTransportSessionImpl session;
        // Called here rather than in the public methods, so every outgoing path has the pool and
        // selector before defaultSelector is read below.
        initializeSelectorIfNecessary();
        InetAddress addr = null;
        try
        {
            // Takes the first IPv4 entry in resolver order. A host that resolves to an IPv6 and
            // then an IPv4 address connects to the second, and a host with only IPv6 addresses is
            // rejected.
            InetAddress[] addresses = InetAddress.getAllByName(uri.getHost());
            for (int i = 0; i < addresses.length; i++)
            {
                if (addresses[i] instanceof Inet4Address)
                {
                    addr = addresses[i];
                    break;
                }
            }
            if (addr == null)
            {
                InfaMessage err = 
                    DtfMsg.getInfaMessage(DtfMsg.NO_IPV4_ADDRESS_FOUND, 
                            uri.getHost());
                
                LOG4J_LOGGER.error(err);
                throw new DataTransportException(err);
            }
        }
        catch (UnknownHostException e)
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(DtfMsg.UNABLE_TO_RESOLVE_HOST_hostname,
                uri.getHost());
            LOG4J_LOGGER.fatal(err, e);
            throw new DataTransportException(e, err);
        }
        
        // URI.getPort gives -1 when the URI has no port; the value is passed to the connector
        // unchanged.
        int port = uri.getPort();
        
        TCPSelector tcpSelector = 
            ((DataTransportSelectorImpl)defaultSelector).getTCPSelector();
        
        // Converted once to milliseconds. A value of 0 means no limit in both the connect wait and
        // the greeting below.
        long timeoutMillis = unit.toMillis(timeout);
        
        // The beep code establishes the initial TCP connection, using
        // the selector and its ExecutorService.
        NetworkInitiatorConnector conn = null;
        try
        {
            conn = new NetworkInitiatorConnector(
                addr, port, reg, 
                timeoutMillis,
                null, tcpSelector.getExecutor(), 
                tcpSelector);
            // init starts the connect. The loop below then checks establishedConnection and
            // isClosed on conn while holding its monitor.
            conn.init();
        }
        catch (IOException e)
        {
            LOG4J_LOGGER.error(e.getMessage(), e);
            throw new DataTransportException(e, DtfMsg.ERROR_INITIATING_CONNECTION_msg, e.getMessage());
        }
        // Need to wait for for a period of time until they either 
        // have a Connection or the timeout period has passed.  
        long totalTimeSpent = 0;
        // Holding conn's monitor is required for conn.wait. The loop rechecks the state after
        // every wakeup, so an early or spurious wakeup only causes another pass.
        synchronized(conn)
        {
            long startTime = System.currentTimeMillis();
            
            long timeToWait = timeoutMillis;
            while (conn.establishedConnection() == false)
            {
                // We might have closed...get out.
                if (conn.isClosed())
                {
                    // A closed connector ends the wait. Its recorded handling exception becomes
                    // the cause when there is one; otherwise the message carries no detail.
                    Exception e = conn.getExceptionInHandling();
                    if (e != null)
                    {
                        InfaMessage err = 
                            DtfMsg.getInfaMessage(
                                DtfMsg.UNABLE_TO_ESTABLISH_CONNECTION, 
                                e.getMessage());
                        LOG4J_LOGGER.error(err);
                        throw new DataTransportException(e, err);
                    }
                    else
                    {
                        InfaMessage err = 
                            DtfMsg.getInfaMessage(
                                DtfMsg.UNABLE_TO_ESTABLISH_CONNECTION, 
                                (Object)null);
                        LOG4J_LOGGER.error(err);
                        throw new DataTransportException(err);
                    }
                }
                try
                {
                    // Give up and close the connection once the timeout has passed.
                    if ( timeoutMillis > 0L)
                    {
                    	// The remaining budget is recomputed from startTime on each pass. With a
                    	// 3000 ms timeout and 3100 ms elapsed, timeToWait is -100, so the
                    	// connector is closed and the attempt fails.
                    	long elapsed = System.currentTimeMillis() - startTime;
                    	timeToWait = timeoutMillis - elapsed;
                    	if ( timeToWait <= 0L)
                    	{
                    		conn.close();
                            Exception e = conn.getExceptionInHandling();
                            if (e != null)
                            {
                                InfaMessage err = 
                                    DtfMsg.getInfaMessage(
                                        DtfMsg.UNABLE_TO_ESTABLISH_CONNECTION, 
                                        e.getMessage());
                                LOG4J_LOGGER.error(err);
                                throw new DataTransportException(e, err);
                            }
                            else
                            {
                                InfaMessage err = 
                                    DtfMsg.getInfaMessage(
                                        DtfMsg.UNABLE_TO_ESTABLISH_CONNECTION, 
                                        (Object)null);
                                LOG4J_LOGGER.error(err);
                                throw new DataTransportException(err);
                            }
                    	}
                    }
                	// With timeoutMillis 0, timeToWait stays 0 and Object.wait(0) blocks until
                	// notified, so the connect wait has no limit.
                	conn.wait(timeToWait);
                    
                }
                catch (InterruptedException e)
                {
                    InfaMessage err = 
                        DtfMsg.getInfaMessage(DtfMsg.CONNECTION_ATTEMPT_INTERRUPTED_msg);
                    LOG4J_LOGGER.error(err, e);
                    // The connector is closed and the thread's interrupt flag restored before
                    // failing, so callers further up still see the interrupt.
                    conn.close();
                    Thread.currentThread().interrupt();
                    throw new DataTransportException(err);
                }
            }
            // Time spent connecting is kept so the greeting gets only what is left of the same
            // budget.
            totalTimeSpent = System.currentTimeMillis() - startTime;
        }
        
        // The tracker removes the session from openInitiatedSessions when the session closes.
        SessionShutdownHandler sessionTracker = new InitiatedSessionTracker();

        session = new DataTransportSessionImpl(
            conn.getSession(), 
            sessionHandler, sessionTracker, 
            conn, new NetworkSerializer(), this.threadPool);
        

        // Track the session so that it gets closed when the framework shuts down.
        synchronized(DataTransportMonitor.frameworkMonitor) {
            // Added before the greeting, so a framework close that happens during sess.init can
            // still reach this session.
            this.openInitiatedSessions.add(session);
        }
        
        TCPNonBlockingSession sess = conn.getSession();
        try
        {
            // Remaining budget for the greeting: a 5000 ms timeout with 1200 ms spent gives 3800.
            // A caller timeout of 0 passes 0, and a budget used up exactly becomes -1 so it is not
            // confused with that 0.
            long timeToWait = timeoutMillis - totalTimeSpent;
            if (timeoutMillis == 0L)
                timeToWait = 0L;
            else if (timeToWait == 0L)
                timeToWait = -1L;
            sess.init(timeToWait);
            
            // Secure mode needs the TLS profile on the session. TLS starts after the greeting and
            // before any authentication the callers perform.
            if (sessFlags.contains(SessionFlag.SECURE_CONNECTION_MODE))
            {
                if (session.checkIfProfileSupported("http://iana.org/beep/TLS") == false)
                {
                    InfaMessage err = 
                        DtfMsg.getInfaMessage(
                            DtfMsg.peer_DOES_NOT_SUPPORT_SECURE_COMMUNICATION, 
                            initialMessage);
                    LOG4J_LOGGER.error(err);
                    conn.close();
                    throw new DataTransportException(err);
                }
                TLSProfile tlsProfile =           
                    (TLSProfile)reg.getStartChannelListener(
                        null, "http://iana.org/beep/TLS");

                tlsProfile.startTLS(sess);
            }
        }
        catch(BEEPException e)
        {
            // The connector is closed on any BEEP failure before the error is mapped.
            conn.close();
            LOG4J_LOGGER.fatal(e.getMessage(), e);
            // Order matters here. An interrupted greeting, or any exception without a message
            // (even a timeout), is reported as the peer not replying; only timeouts that carry a
            // message become TimeoutException.
            if (e instanceof BEEPInterruptedException || e.getMessage() == null)
                throw new DataTransportException(
                    DtfMsg.peer_DID_NOT_REPLY_TO_CONNECTION_INIT_MESSAGE, 
                    uri.getHost() + ":" + port);
            else if (e instanceof BEEPTimeoutException)
            {
                throw new TimeoutException(
                    e, DtfMsg.TIMED_OUT_CREATE_SESSION_msg, 
                    e.getMessage());
            }
            else
            {
                throw new DataTransportException(
                        e, DtfMsg.ERROR_IN_BEEP_msg, 
                        e.getMessage());
            }
        }
        // Compression settings from the flags are applied only after the greeting and TLS have
        // succeeded.
        session.setCompressionConfiguration(sessFlags.getCompressionConfiguration());

        return session;
    }
    
    /**
     * Shutdown handler given to each outgoing session. Removing under the framework monitor keeps
     * the list consistent with closeInitiatedSessions, which takes entries under the same lock.
     */
    private class InitiatedSessionTracker implements SessionShutdownHandler
    {
        public void onCloseSession(DataTransportSession session)
        {
            synchronized(DataTransportMonitor.frameworkMonitor) {
                openInitiatedSessions.remove(session);
            }
        }
    }
    
    /**
     * Listens with anonymous flags and no authenticator, returning the port actually bound.
     */
    public int registerSessionListener(int port, SessionHandler sessionHandler) throws DataTransportException
    {
        initializeSelectorIfNecessary();
        
        // Now register a session listener (the user of this framework defines it) 
        return registerSessionListener(port, sessionHandler, defaultSelector, 
                SessionFlags.of(SessionFlag.ANONYMOUS), null);
    }

    /**
     * Listens with the given flags and authenticator on the default selector. Port 0 lets the
     * system choose a free port, whose number is returned.
     */
    public int registerSessionListener(int port, SessionHandler sessionHandler, 
        SessionFlags sessionFlags, UserAuthenticator authenticator) throws DataTransportException
    {
        initializeSelectorIfNecessary();
        return registerSessionListener(port, sessionHandler, defaultSelector, sessionFlags, authenticator);
    }

    /**
     * Refuses work during shutdown and on a port already listened on. It then builds the registry
     * with the authenticator, starts the acceptor and records it under the bound port.
     */
    private int registerSessionListener(int port, SessionHandler sessionHandler, 
        DataTransportSelector selector, 
        SessionFlags sessionFlags, UserAuthenticator authenticator) throws DataTransportException
    {
        if (isShuttingDown())
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(
                    DtfMsg.CANNOT_REGISTER_LISTENER_WHILE_SHUTTING_DOWN);
            LOG4J_LOGGER.error(err);
            throw new DataTransportException(err);           	
        }
        assert(acceptorMap != null);

        synchronized(DataTransportMonitor.frameworkMonitor)
        {
            // Refuses a port already in the map. A request for port 0 never matches, since the
            // keys are ports actually bound.
            if (acceptorMap.containsKey(port))
            {
                InfaMessage err = 
                    DtfMsg.getInfaMessage(DtfMsg.ALREADY_LISTENING_ON_PORT_port, 
                            port);
                LOG4J_LOGGER.error(err);
                throw new DataTransportException(err);
            }
        }

        ProfileRegistry reg = createProfileRegistry(sessionHandler, sessionFlags, authenticator);
        TCPSelector tcpSelector = ((DataTransportSelectorImpl)selector).getTCPSelector();
        try
        {
            // Creating the acceptor gives a server socket whose local port is read next. A request
            // for port 0 therefore returns the chosen number, for example 0 in and 50321 out, and
            // 50321 becomes the map key.
            NetworkListenerAcceptor acceptor = 
                new NetworkListenerAcceptor(null, port, reg, 
                    tcpSelector.getExecutor(), tcpSelector, 
                    sessionHandler, this);
            
            int actualPort = acceptor.getServerSocket().getLocalPort();
            assert(actualPort > 0 && (port == 0 || actualPort == port));
            
            // The acceptor is added to the map only after init succeeds, so a failed start leaves
            // no entry, and the bound port is freed again.
            try
            {
                acceptor.init();
            }
            catch (IOException e)
            {
                // Closing here frees the port before the exception reaches the outer handler,
                // which wraps it with the requested port.
                acceptor.getServerSocket().close();
                throw e;
            }

            synchronized(DataTransportMonitor.frameworkMonitor) {
                acceptorMap.put(actualPort, acceptor);
            }
            return actualPort;
        }
        catch (IOException e)
        {
            InfaMessage err = DtfMsg.getInfaMessage(DtfMsg.ERROR_LISTENING_ON_PORT_port_msg,
                    port, e.getMessage(), e);
            LOG4J_LOGGER.error(err);
            throw new DataTransportException(e, err);
        }
    }

    /**
     * Removes the listener for a bound port, then closes its open sessions and its server socket.
     */
    public void unregisterSessionListener(int port) throws DataTransportException
    {
        if (isShuttingDown()) {
            InfaMessage err = 
                DtfMsg.getInfaMessage(
                    DtfMsg.CANNOT_REGISTER_LISTENER_WHILE_SHUTTING_DOWN);
            LOG4J_LOGGER.error(err);
            throw new DataTransportException(err);
        }
        initializeSelectorIfNecessary();        
        assert(acceptorMap != null);
        NetworkListenerAcceptor acceptor = null;
        synchronized(DataTransportMonitor.frameworkMonitor)
        {
            // Removing under the lock before closing means a second concurrent call for the same
            // port finds no entry and fails with the not-listening error.
            acceptor = acceptorMap.remove(port);
        }
        if (acceptor == null)
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(DtfMsg.NOT_LISTENING_ON_PORT_port, port);
            LOG4J_LOGGER.error(err);
            throw new DataTransportException(err);
        }
        closeAcceptor(acceptor);
    }
    
    /**
     * Stops one acceptor in order: its selection key, its open sessions, then its server socket.
     */
    private void closeAcceptor(NetworkListenerAcceptor acceptor) throws DataTransportException
    {
        // When key cancellation is in use, cancel the key and wake up
        // the selector before closing the server socket.
        boolean useKeyCancel = TCPNonBlockingSession.useKeyCancel();
        SelectionKey sk = acceptor.getSelectionKey();
        // With key cancellation, the key is cancelled and the selector woken before sessions and
        // socket close, so the selector's next selection pass drops the key.
        if (useKeyCancel && sk != null)
        {
            sk.cancel();
            Selector selector = sk.selector();
            if (selector != null)
                selector.wakeup();
        }
        
        // Close all the open sessions for this listener.
        acceptor.closeOpenSessions();
        
        try
        {
            // A failure closing the socket is rethrown, but the finally block still wakes the
            // selector.
            acceptor.getServerSocket().close();
        }
        catch (IOException e)
        {
            InfaMessage err = 
                DtfMsg.getInfaMessage(
                    DtfMsg.ERROR_CLOSING_LISTEN_SOCKET_msg, 
                    e.getMessage());
            LOG4J_LOGGER.fatal(err, e);
            throw new DataTransportException(e, err);
        }
        finally
        {
            // Otherwise wake up the selector after the socket is closed.
            if (useKeyCancel != true && sk != null)
            {
                Selector selector = sk.selector();
                if (selector != null)
                    selector.wakeup();
            }
        }
    }
    
    /**
     * The shutdown callback tears down listeners and outgoing sessions only when close() has not
     * already started, then sets the flag. Cleanup is skipped when close() has already done it.
     */
    private DataTransportSelector createSelector(ExecutorService executor) throws DataTransportException
    {
        return new DataTransportSelectorImpl(executor, 
            new SelectorShutdownHandler()
            {
               public void onShutdown()
               {
                   if (isShuttingDown() == false)
                   {
                       unregisterAllAcceptors();
                       closeInitiatedSessions();
                   }
                   isShuttingDown = true;
                   
               }
        	});
    }
    
    /**
     * Builds the profiles a connection on either side may start. The flags choose anonymous SASL,
     * TLS and external SASL with the authenticator; the transport profile bound to handler is
     * always added. Both SASL profiles are registered with tuning marked authenticated.
     */
    protected static ProfileRegistry createProfileRegistry(SessionHandler handler, 
    		SessionFlags sessionFlags, UserAuthenticator authenticator) throws DataTransportException
    {    
        try
        {
            ProfileRegistry reg = new ProfileRegistry();
            SessionTuningProperties tuningPropWithAuthSet = new SessionTuningProperties();
            tuningPropWithAuthSet.setAuthenticated();

            if (sessionFlags.contains(SessionFlag.ANONYMOUS))
            {
                Profile p = new SASLAnonymousProfile();
                reg.addStartChannelListener(
                    "http://iana.org/beep/SASL/ANONYMOUS", 
                    p.init("http://iana.org/beep/SASL/ANONYMOUS", null), 
                    tuningPropWithAuthSet);
            }
            
            boolean secureMode = sessionFlags.contains(SessionFlag.SECURE_CONNECTION_MODE);
            if (secureMode)
            {
            	TLSProfile p = TLSProfile.getDefaultInstance();
            	// TLS gets its own configuration, built from the security settings in the flags.
            	ProfileConfiguration profConfig = new ProfileConfiguration(sessionFlags.getSecurityConfiguration());
            	// Use a default cipher suite when none is configured.
            	final String PROPERTY_CIPHER_SUITE = "com.valmeto.ssl.cipherSuites";
            	// A configured cipher-suite property is kept; only a missing one receives the
            	// default.
            	if (profConfig.getProperty(PROPERTY_CIPHER_SUITE) == null) {
            		profConfig.setProperty(PROPERTY_CIPHER_SUITE, 
            				"TLS_RSA_WITH_AES_128_CBC_SHA");
            	}
                reg.addStartChannelListener(
                    "http://iana.org/beep/TLS", p.init("http://iana.org/beep/TLS", profConfig), null);
            }
            
            // Configuration shared by the SASL external and the transport profiles.
            ProfileConfiguration profConfig = new ProfileConfiguration();
            // ENCRYPTION is set only when secure mode is on and the unsecure flag is off. With
            // both flags set, TLS is still registered but this property stays unset.
            if (secureMode && !sessionFlags.contains(SessionFlag.UNSECURE_CONNECTION_MODE)) 
            {
            	profConfig.setProperty("ENCRYPTION", "true");
            }
            // If password authentication is set, register the SASL external
            // profile which uses the given authenticator.
            if (sessionFlags.contains(SessionFlag.PASSWORD_AUTHENTICATED))
            {
                // authenticator is null on the outgoing paths, which all pass null to this method.
                Profile saslProfile = new SASLExternalProfile(authenticator);
                reg.addStartChannelListener(
                    "http://iana.org/beep/SASL/EXTERNAL", 
                    saslProfile.init("http://iana.org/beep/SASL/EXTERNAL", profConfig), 
                    tuningPropWithAuthSet);
            }
            
            
            // handler receives the transport channels started through this registry.
            TransportProfile p = new TransportProfile(handler);
            
            // The compression settings are passed on to the transport profile.
            if (sessionFlags.getCompressionConfiguration() != null) {
            	// Each compression property is copied into profConfig, the same object external
            	// SASL was initialized with just before.
            	Properties compressionProps = sessionFlags.getCompressionConfiguration().getCompressionConfigAsProperties();
                Iterator<String> propIterator = compressionProps.stringPropertyNames().iterator();
                while (propIterator.hasNext()) {
                	String key = propIterator.next();
                	profConfig.setProperty(key,compressionProps.getProperty(key));
                }
            }

            // Empty tuning leaves the transport profile without the authenticated marker the SASL
            // profiles carry.
            reg.addStartChannelListener(
            		"http://www.valmeto.com/profiles/transport", 
                p.init("http://www.valmeto.com/profiles/transport", profConfig),
                SessionTuningProperties.emptyTuningProperties);    
            return reg;
        }
        catch (BEEPException e)
        {
            // BEEP errors during profile setup surface as DataTransportException carrying the BEEP
            // message.
            throw new DataTransportException(e, DtfMsg.ERROR_IN_BEEP_msg, e.getMessage());
        }
        
    }
    
    /**
     * Closes all of the connections and listeners that the framework has established.
     */
    public void close() throws DataTransportException
    {
        // The flag is set first, so create and register calls during teardown are refused and the
        // selector's shutdown callback skips its own cleanup.
        isShuttingDown = true;
        // Nothing to close when no session or listener was ever created.
        if (defaultSelector != null)
        {
            unregisterAllAcceptors();
            closeInitiatedSessions();
            // The selector is closed last, after listeners and outgoing sessions are gone.
            defaultSelector.close();
        }
    }
    
    private void unregisterAllAcceptors()
    {
        // Gotta use a copy of the values, we can't iterate over it
        // and call a method impl which messes with the map contents.
        HashMap<Integer, NetworkListenerAcceptor> acceptorMapCopy = null;
    
        synchronized(DataTransportMonitor.frameworkMonitor)
        {
            // Taking the map and nulling the field in one locked step hands it to exactly one
            // caller; any later call returns at once.
            acceptorMapCopy = acceptorMap;
            acceptorMap = null;
        }
        // A second close, or one after the selector's shutdown, finds the map already gone.
        if (acceptorMapCopy == null)
            return;
        Iterator<NetworkListenerAcceptor> iter = acceptorMapCopy.values().iterator();
        while (iter.hasNext())
        {
            try
            {
                // Each acceptor is closed outside the lock. A failure is logged at debug level and
                // the remaining acceptors are still closed.
                this.closeAcceptor(iter.next());
            }
            catch (DataTransportException e)
            {
                LOG4J_LOGGER.debug(e.getInfaMessage(), e);
            }        
        }
    }
    
    private void closeInitiatedSessions() 
    { 
        DataTransportSession sess = null;
        while (true)
        {
            try
            {

                // One session is taken per pass under the lock and closed outside it. Each pass
                // either removes an entry or breaks, so the loop stops when a pass finds the list
                // empty.
                synchronized(DataTransportMonitor.frameworkMonitor)
                {
                    if (openInitiatedSessions.isEmpty()) 
                        break;
                    sess = openInitiatedSessions.remove(0);

                }
                assert (sess != null);
                // Sessions already closed are skipped; close failures are logged at debug level
                // and the loop goes on.
                if (sess.isOpen())
                    sess.close();
            }
            catch (DataTransportException e)
            {
                LOG4J_LOGGER.debug(e.getInfaMessage(), e);
            }
        }
    }
    
    /**
     * Read by the selector's shutdown callback as well as by the public entry points.
     */
    protected boolean isShuttingDown()
    {
        return isShuttingDown;
    }
}
