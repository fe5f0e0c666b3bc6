package com.valmeto.pcsf.datatransport.impl;

import static com.valmeto.pcsf.datatransport.impl.TestHandler.assertCode;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.connect;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;

import java.nio.file.Paths;
import java.util.Properties;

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
    private SessionFlags secure(String store, String file) throws Exception {
        Properties config = new Properties();
        config.setProperty("javax.net.ssl." + store, Paths.get(getClass().getResource(file).toURI()).toString());
        config.setProperty("javax.net.ssl." + store + "Password", "changeit");
        SessionFlags flags = SessionFlags.of(SessionFlag.ANONYMOUS, SessionFlag.SECURE_CONNECTION_MODE);
        flags.setSecurityConfiguration(config);
        return flags;
    }

    @Test
    void secureSessionRunsOverTls() throws Exception {
        int port = framework.registerSessionListener(0, listener, secure("keyStore", "/listener.p12"), null);
        DataTransportSession session = connect(framework, port, secure("trustStore", "/truststore.p12"),
                new TestHandler());
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));
    }

    @Test
    void plainAndSecureSidesDoNotMeet() throws Exception {
        int securePort = framework.registerSessionListener(0, listener, secure("keyStore", "/listener.p12"), null);
        DataTransportException refused = assertThrows(DataTransportException.class,
                () -> connect(framework, securePort, new TestHandler()));
        assertEquals(DtfMsg.getText(DtfMsg.ERROR_IN_BEEP_msg, BeepcoreMsg.SECURE_SESSION_REQUIRED.getInfaMessage()
                .getMessage()), refused.getMessage());

        int plainPort = framework.registerSessionListener(0, listener);
        assertCode(DtfMsg.peer_DOES_NOT_SUPPORT_SECURE_COMMUNICATION, assertThrows(DataTransportException.class,
                () -> connect(framework, plainPort, secure("trustStore", "/truststore.p12"), new TestHandler())));
    }
}
