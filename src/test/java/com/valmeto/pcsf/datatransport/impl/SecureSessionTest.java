/*
 * Runs sessions over TLS, where the listener's flags name the key store /listener.p12 and the
 * client's flags name the trust store /truststore.p12, both loaded from test resources. The tests
 * check an echo over TLS, that mismatched plain and secure ends fail with different codes, and
 * that password authentication hands passwords to the authenticator only on a TLS session. The
 * framework is closed after each test.
 */
package com.valmeto.pcsf.datatransport.impl;

import static com.valmeto.pcsf.datatransport.impl.TestHandler.assertCode;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.connect;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.send;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;
import com.valmeto.pcsf.authenticationframework.UserAuthenticator;
import com.valmeto.pcsf.datatransport.DataTransportAuthenticationException;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;

import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.beepcore.beep.BeepcoreMsg;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sessions over TLS. */
class SecureSessionTest {
    private final DataTransportFrameworkImpl framework = new DataTransportFrameworkImpl();
    private final TestHandler listener = new TestHandler();

    @AfterEach
    void closeFramework() throws DataTransportException {
        framework.close();
    }

    /** Secure flags whose configuration names the key store ("keyStore") or trust store ("trustStore"). */
    private SessionFlags secure(String store, String file, SessionFlag authentication) throws Exception {
        // The keys are the standard JSSE property names, for example javax.net.ssl.keyStore and
        // javax.net.ssl.keyStorePassword, and the resource is turned into a file path.
        Properties config = new Properties();
        config.setProperty("javax.net.ssl." + store, Paths.get(getClass().getResource(file).toURI()).toString());
        config.setProperty("javax.net.ssl." + store + "Password", "changeit");
        // The authentication flag passed in is combined with SECURE_CONNECTION_MODE, so every flag
        // set built here asks for TLS.
        SessionFlags flags = SessionFlags.of(authentication, SessionFlag.SECURE_CONNECTION_MODE);
        flags.setSecurityConfiguration(config);
        return flags;
    }

    @Test
    void secureSessionRunsOverTls() throws Exception {
        // The four-argument form takes listener flags and an authenticator, and an anonymous
        // listener needs no authenticator, hence null.
        int port = framework.registerSessionListener(0, listener,
                secure("keyStore", "/listener.p12", SessionFlag.ANONYMOUS), null);
        DataTransportSession session = connect(framework, port,
                secure("trustStore", "/truststore.p12", SessionFlag.ANONYMOUS), new TestHandler());
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));
    }

    @Test
    void plainAndSecureSidesDoNotMeet() throws Exception {
        int securePort = framework.registerSessionListener(0, listener,
                secure("keyStore", "/listener.p12", SessionFlag.ANONYMOUS), null);
        // A plain client meeting a TLS listener is refused by the BEEP layer, and that layer's
        // message text arrives wrapped in ERROR_IN_BEEP.
        DataTransportException refused = assertThrows(DataTransportException.class,
                () -> connect(framework, securePort, new TestHandler()));
        assertEquals(DtfMsg.getText(DtfMsg.ERROR_IN_BEEP_msg, BeepcoreMsg.SECURE_SESSION_REQUIRED.getInfaMessage()
                .getMessage()), refused.getMessage());

        TestHandler plain = new TestHandler();
        int plainPort = framework.registerSessionListener(0, plain);
        // The reverse case, a TLS client meeting a plain listener, fails with its own code
        // instead.
        assertCode(DtfMsg.peer_DOES_NOT_SUPPORT_SECURE_COMMUNICATION, assertThrows(DataTransportException.class,
                () -> connect(framework, plainPort, secure("trustStore", "/truststore.p12", SessionFlag.ANONYMOUS),
                        new TestHandler())));
        plain.await("closeSession"); // the refused connection is closed, not left open
    }

    @Test
    void passwordsGoOnlyOverTls() throws Exception {
        // The authenticator runs on a framework thread while the test reads the list, which is why
        // a concurrent list is used.
        List<String> passwords = new CopyOnWriteArrayList<>();
        UserAuthenticator authenticator = new UserAuthenticator() {
            public AuthenticationInfo authenticateUser(String namespace, String username, String password) {
                passwords.add(password);
                // The returned info is a lambda producing a token such as "ns:alice:token".
                return () -> namespace + ":" + username + ":token";
            }

            public AuthenticationInfo authenticateCredential(String credential) {
                // Credential-based authentication is not used by these tests.
                return null;
            }
        };
        int port = framework.registerSessionListener(0, listener,
                secure("keyStore", "/listener.p12", SessionFlag.PASSWORD_AUTHENTICATED), authenticator);
        // The client asks for password authentication without TLS against a TLS listener, giving
        // namespace "ns", user "alice", password "plain" and a 10 s timeout.
        assertThrows(DataTransportAuthenticationException.class, () -> framework.createSession(uri(port),
                SessionFlags.of(SessionFlag.PASSWORD_AUTHENTICATED), new TestHandler(), "svc", 10, TimeUnit.SECONDS,
                "ns", "alice", "plain"));
        // The refused attempt never reached the authenticator, so the password "plain" was not
        // handed over.
        assertEquals(List.of(), passwords);

        DataTransportSession session = framework.createSession(uri(port),
                secure("trustStore", "/truststore.p12", SessionFlag.PASSWORD_AUTHENTICATED), new TestHandler(), "svc",
                10, TimeUnit.SECONDS, "ns", "alice", "secret");
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));
        // Only the password sent over TLS was seen.
        assertEquals(List.of("secret"), passwords);
    }
}
