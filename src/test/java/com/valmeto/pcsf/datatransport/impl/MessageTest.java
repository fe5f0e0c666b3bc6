/*
 * Exercises a real DataTransportFrameworkImpl with a TestHandler as the listening side for
 * compression negotiation, the NetworkSerializer formats and the deadline on reading a reply body.
 * It also checks that every DtfMsg constant has text, and that the in-memory framework answers
 * requests. Each test builds its own framework and listener through the field initialisers. The
 * @AfterEach step closes the framework and resets the two pieces of static state that tests here
 * change: the TimeoutKeeper timeout and the serializer system property. The connect, send and
 * assertCode helpers come from TestHandler.
 */
package com.valmeto.pcsf.datatransport.impl;

import static com.valmeto.pcsf.datatransport.impl.TestHandler.assertCode;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.connect;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmeto.framework.utils.TimeoutKeeper;
import com.valmeto.imf.io.IMFBinaryOutputStream;
import com.valmeto.pcsf.authenticationframework.impl.AnonymousAuthInfoImpl;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.ReplyBuffer;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;
import com.valmeto.pcsf.datatransport.TimeoutException;
import com.valmeto.pcsf.datatransport.compression.CompressionBufferSize;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;
import com.valmeto.pcsf.datatransport.compression.CompressionProtocol;
import com.valmeto.pcsf.datatransport.example.Example.TextMessage;
import com.valmeto.pcsf.datatransport.impl.inmemory.InMemoryDataTransportFrameworkImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Compression, message formats, reply deadlines, message texts and the in-memory variant. */
class MessageTest {
    /**
     * Under JUnit's default per-method lifecycle every test gets a fresh framework, so ports and
     * sessions never carry over between tests.
     */
    private final DataTransportFrameworkImpl framework = new DataTransportFrameworkImpl();
    /**
     * Listening-side handler: it records callbacks and answers requests by their text.
     */
    private final TestHandler listener = new TestHandler();

    @AfterEach
    void closeFramework() throws DataTransportException {
        framework.close();
        // replyBodyReadGivesUpAtTheDeadline sets a 300 ms timeout through this static call, and
        // leaving it set would cut short reads in later tests.
        TimeoutKeeper.setTimeout(null);
        // plainFormatAndUnknownClasses switches the serializer to "plain", and clearing the
        // property puts later tests back on the default format.
        System.clearProperty(NetworkSerializer.SERLIAZER_PROPERTY);
    }

    @Test
    void compressedSessionCompressesBothWays() throws Exception {
        SessionFlags flags = SessionFlags.of(SessionFlag.ANONYMOUS);
        // Only the client's flags ask for ZLIB with a 4096 buffer, so the asserts below show that
        // the listening side adopted the client's choice.
        flags.setCompressionConfiguration(
                new CompressionConfiguration(CompressionProtocol.ZLIB, new CompressionBufferSize(4096)));
        DataTransportSession session = connect(framework, framework.registerSessionListener(0, listener), flags,
                new TestHandler());
        listener.await("startChannel svc");
        // listener.channel is the default channel as the listening handler received it, and it is
        // cast to the impl class to read the negotiated configuration.
        CompressionConfiguration taken = ((DataTransportChannelImpl) listener.channel).getCompressionConfiguration();
        assertEquals(CompressionProtocol.ZLIB, taken.getCompressionProtocol());
        assertEquals(4096, taken.getCompressionBufferSize().value());
        // 10 000 characters, larger than the 4096 buffer before compression. The echo reply
        // carries the text back, so both directions pass through the compressed channel.
        String text = "0123456789".repeat(1000);
        assertEquals("echo: " + text, send(session.getDefaultChannel(), text));
    }

    @Test
    void plainFormatAndUnknownClasses() throws Exception {
        // The property is still cleared at this point, so this first check runs against the
        // default format.
        NetworkSerializer serializer = new NetworkSerializer();
        ByteArrayOutputStream unknown = new ByteArrayOutputStream();
        // The stream holds only a class name that cannot be loaded, so deserializing reports
        // ERROR_IN_DESERIALIZATION.
        new IMFBinaryOutputStream(unknown).writeString("no.such.Message");
        assertCode(DtfMsg.ERROR_IN_DESERIALIZATION_msg, assertThrows(DataTransportException.class,
                () -> serializer.deserializeMessage(new ByteArrayInputStream(unknown.toByteArray()))));

        // The serializer was created before this property was set and still writes the plain
        // format, so the format is chosen on each call rather than at construction.
        System.setProperty(NetworkSerializer.SERLIAZER_PROPERTY, "plain");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serializeMessage(new TextMessage("hi"), out);
        DataInputStream plain = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        // A plain frame begins with the class name's length as a 4-byte int, for example the
        // length of TextMessage's fully qualified name, followed by the name bytes.
        assertEquals(TextMessage.class.getName().length(), plain.readInt());
        assertEquals("hi", ((TextMessage) serializer.deserializeMessage(new ByteArrayInputStream(out.toByteArray())))
                .getText());

        ByteArrayOutputStream notAMessage = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(notAMessage);
        // A well-formed plain header naming java.lang.String, a class that loads but is not a
        // message, fails with the same code as an unknown class.
        data.writeInt(String.class.getName().length());
        data.writeBytes(String.class.getName());
        assertCode(DtfMsg.ERROR_IN_DESERIALIZATION_msg, assertThrows(DataTransportException.class,
                () -> serializer.deserializeMessage(new ByteArrayInputStream(notAMessage.toByteArray()))));
    }

    @Test
    void replyBodyReadGivesUpAtTheDeadline() throws Exception {
        DataTransportSession session = connect(framework, framework.registerSessionListener(0, listener),
                new TestHandler());
        // TestHandler answers "slow" with a SlowMessage, whose deserialize sleeps 3 s before
        // reading.
        ReplyBuffer replies = session.getDefaultChannel().sendRequest(new TextMessage("slow"));
        // The reply's start arrives well within 10 s, and only reading its body is slow.
        assertTrue(replies.hasNext(10000));
        // A 300 ms deadline is shorter than the 3 s sleep, so the body read times out with
        // TIMED_OUT_RECV_REPLY_COMPLETE rather than the reply-start code.
        TimeoutKeeper.setTimeout(300L);
        // getNextReply is called without a timeout, so the TimeoutKeeper value set above is the
        // only deadline in force.
        TimeoutException e = assertThrows(TimeoutException.class, () -> replies.getNextReply());
        assertEquals(DtfMsg.getText(DtfMsg.TIMED_OUT_RECV_REPLY_COMPLETE_msg, 0L), e.getMessage());
    }

    @Test
    void everyMessageHasItsText() {
        // The constant's name is the failure message, so a constant without text is named
        // directly.
        for (DtfMsg msg : DtfMsg.values()) {
            assertTrue(DtfMsg.isAvailable(msg), msg.name());
        }
        // The port placeholder is filled from the argument, here 12345.
        assertEquals("Already listening on port 12345.",
                DtfMsg.ALREADY_LISTENING_ON_PORT_port.getInfaMessage(12345).getMessage());
    }

    @Test
    void inMemorySessionAnswersOnTheCallersThread() throws Exception {
        TestHandler handler = new TestHandler();
        // No socket is involved: the handler gets the default channel with "svc" as its initial
        // message under anonymous authentication.
        DataTransportSession session = new InMemoryDataTransportFrameworkImpl()
                .createSession(handler, "svc", new AnonymousAuthInfoImpl());
        handler.await("startChannel svc");
        assertTrue(session.getDefaultChannel().isOpen());
        ReplyBuffer replies = session.getDefaultChannel().sendRequest(new TextMessage("hi"));
        // The reply is already buffered when sendRequest returns, since the request is handled on
        // the calling thread.
        assertEquals(1, replies.size());
        assertTrue(replies.hasNext());
        assertEquals("echo: hi", ((TextMessage) replies.getNextReply()).getText());
        assertFalse(replies.hasNext());
    }
}
