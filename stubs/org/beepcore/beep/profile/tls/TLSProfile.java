/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile.tls;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StartChannelException;
import org.beepcore.beep.core.StartChannelListener;
import org.beepcore.beep.profile.Profile;
import org.beepcore.beep.profile.ProfileConfiguration;

/**
 * TLS with JSSE. Starting a channel of this profile turns the connection over to TLS. The
 * configuration names the key store (listener) and the trust store (initiator) with the JSSE
 * property names, and the cipher suites, comma separated, in com.valmeto.ssl.cipherSuites.
 */
public class TLSProfile implements Profile, StartChannelListener {
    private static final String URI = "http://iana.org/beep/TLS";
    private static final String PROPERTY_CIPHER_SUITES = "com.valmeto.ssl.cipherSuites";

    private ProfileConfiguration config = new ProfileConfiguration();

    /** Each call gives a new instance, so each registry keeps its own configuration. */
    public static TLSProfile getDefaultInstance() {
        return new TLSProfile();
    }

    public StartChannelListener init(String uri, ProfileConfiguration config) {
        this.config = config;
        return this;
    }

    public boolean advertiseProfile(Session session) {
        return true;
    }

    public void startChannel(Channel channel, String encoding, String data) throws StartChannelException {
        try {
            channel.getSession().startTLSAfterReply(socketFactory(), cipherSuites(), false);
        } catch (GeneralSecurityException | IOException e) {
            throw new StartChannelException(421, e.getMessage());
        }
    }

    public void closeChannel(Channel channel) {
    }

    /** Starts TLS on the session as the client side; afterwards its tuning says encrypted. */
    public void startTLS(Session session) throws BEEPException {
        try {
            session.startTLSAfterReply(socketFactory(), cipherSuites(), true);
        } catch (GeneralSecurityException | IOException e) {
            throw new BEEPException(e.getMessage());
        }
        session.startChannel(URI);
    }

    private String[] cipherSuites() {
        String suites = config.getProperty(PROPERTY_CIPHER_SUITES);
        return suites == null ? null : suites.trim().split("\\s*,\\s*");
    }

    private SSLSocketFactory socketFactory() throws GeneralSecurityException, IOException {
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;
        String keyStore = config.getProperty("javax.net.ssl.keyStore");
        if (keyStore != null) {
            char[] password = config.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keyStore), password), password);
            keyManagers = kmf.getKeyManagers();
        }
        String trustStore = config.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null) {
            char[] password = config.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(KeyStore.getInstance(new File(trustStore), password));
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        return context.getSocketFactory();
    }
}
