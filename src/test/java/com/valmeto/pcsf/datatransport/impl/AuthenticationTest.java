/*
 * Checks sessions against listeners that require PASSWORD_AUTHENTICATED, using one in-test
 * UserAuthenticator that accepts only alice, by password or by credential string. A successful
 * login is checked through the echo round trip, the AuthenticationInfo seen by the listener and
 * the credential of the client session. Refusals are checked by exception type and message code
 * for a wrong secret, a listener without an authenticator, an anonymous-only listener and an
 * unknown or malformed credential. Each test gets a fresh framework, which is closed after it.
 */
package com.valmeto.pcsf.datatransport.impl;

import static com.valmeto.pcsf.datatransport.impl.TestHandler.assertCode;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.send;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;
import com.valmeto.pcsf.authenticationframework.UserAuthenticator;
import com.valmeto.pcsf.datatransport.DTFAuthenticatorNotAvailableException;
import com.valmeto.pcsf.datatransport.DataTransportAuthenticationException;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Password and credential sessions through SASL EXTERNAL. */
class AuthenticationTest {
    private static final String CREDENTIAL = "ns:alice:token";
    private static final SessionFlags PASSWORD = SessionFlags.of(SessionFlag.PASSWORD_AUTHENTICATED);

    private final DataTransportFrameworkImpl framework = new DataTransportFrameworkImpl();
    private final TestHandler listener = new TestHandler();
    /**
     * The same info is returned for both kinds of login, so the client's session credential equals
     * CREDENTIAL even after a password login, as the tests assert.
     */
    private final AuthenticationInfo alice = () -> CREDENTIAL;
    private final UserAuthenticator authenticator = new UserAuthenticator() {
        public AuthenticationInfo authenticateUser(String namespace, String username, String password) {
            // Joining the three parts means only namespace ns, user alice and password secret
            // match; anything else returns null, which refuses the session.
            return (namespace + ":" + username + ":" + password).equals("ns:alice:secret") ? alice : null;
        }

        public AuthenticationInfo authenticateCredential(String credential) {
            return CREDENTIAL.equals(credential) ? alice : null;
        }
    };

    @AfterEach
    void closeFramework() throws DataTransportException {
        framework.close();
    }

    private int listen(UserAuthenticator userAuthenticator) throws DataTransportException {
        // Port 0 gives each listener its own free port, so several listeners can share one
        // framework within a test.
        return framework.registerSessionListener(0, listener, PASSWORD, userAuthenticator);
    }

    private DataTransportSession withPassword(int port, String password) throws DataTransportException {
        return framework.createSession(uri(port), PASSWORD, new TestHandler(), "svc", 10, TimeUnit.SECONDS,
                "ns", "alice", password);
    }

    private DataTransportSession withCredential(int port, String credential) throws DataTransportException {
        return framework.createSession(uri(port), PASSWORD, new TestHandler(), "svc", 10, TimeUnit.SECONDS,
                credential);
    }

    @Test
    void acceptedPasswordOpensTheSession() throws Exception {
        DataTransportSession session = withPassword(listen(authenticator), "secret");
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));
        assertSame(alice, listener.session.getAuthenticationInfo());
        assertEquals(CREDENTIAL, session.getCredential());
    }

    @Test
    void passwordSessionsThatAreRefused() throws Exception {
        int port = listen(authenticator);
        assertCode(DtfMsg.service_FAILED_TO_AUTHENTICATE,
                assertThrows(DataTransportAuthenticationException.class, () -> withPassword(port, "wrong")));
        // With a null authenticator, the password session fails as provider unavailable rather
        // than as a refused login.
        int noAuthenticator = listen(null);
        assertCode(DtfMsg.AUTHENTICATION_PROVIDER_CONNECT_FAILED, assertThrows(
                DTFAuthenticatorNotAvailableException.class, () -> withPassword(noAuthenticator, "secret")));
        // A listener registered without flags accepts only anonymous peers, so a password login is
        // refused with its own code and the base exception type.
        int anonymousOnly = framework.registerSessionListener(0, listener);
        assertCode(DtfMsg.service_REQUIRES_ANONYMOUS_CONNECTION,
                assertThrows(DataTransportException.class, () -> withPassword(anonymousOnly, "secret")));
    }

    @Test
    void credentialSessions() throws Exception {
        int port = listen(authenticator);
        DataTransportSession session = withCredential(port, CREDENTIAL);
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));
        assertSame(alice, listener.session.getAuthenticationInfo());
        assertEquals(CREDENTIAL, session.getCredential());

        // This credential is well formed but unknown to the authenticator, so it gets the ordinary
        // refusal code.
        assertCode(DtfMsg.service_FAILED_TO_AUTHENTICATE,
                assertThrows(DataTransportAuthenticationException.class, () -> withCredential(port, "ns:bob:token")));
        // This string is not three colon-separated fields, so it fails with the
        // credential-specific code instead.
        assertCode(DtfMsg.service_FAILED_TO_AUTHENTICATE_credential,
                assertThrows(DataTransportAuthenticationException.class, () -> withCredential(port, "not one")));
    }
}
