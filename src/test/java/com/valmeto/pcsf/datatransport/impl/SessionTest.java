/*
 * Tests the framework over real loopback sockets, with a listener bound to a system-chosen port
 * and a separate client handler. Covers registering and unregistering listener ports, opening
 * anonymous sessions and the order of start events, and connections that cannot be made. It also
 * covers single, multiple, absent and missing replies, a send that times out against a peer that
 * stops reading, extra channels, and closing channels, sessions and the framework. Waiting is done
 * through TestHandler.await, which drops the events it passes over, so awaiting several events in
 * sequence also checks their order.
 */
package com.valmeto.pcsf.datatransport.impl;

import static com.valmeto.pcsf.datatransport.impl.TestHandler.assertCode;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.connect;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.send;
import static com.valmeto.pcsf.datatransport.impl.TestHandler.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmeto.pcsf.datatransport.ClientConnectionInfo;
import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.ReplyBuffer;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;
import com.valmeto.pcsf.datatransport.TimeoutException;
import com.valmeto.pcsf.datatransport.example.Example.TextMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Listeners, anonymous sessions, requests, channels and closing over the network. */
class SessionTest {
    private final DataTransportFrameworkImpl framework = new DataTransportFrameworkImpl();
    private final TestHandler listener = new TestHandler();
    private final TestHandler client = new TestHandler();

    @AfterEach
    void closeFramework() throws DataTransportException {
        // frameworkCloseEndsListenersAndSessions closes the framework itself, and this guard skips
        // one more close once shutdown has begun.
        if (!framework.isShuttingDown()) {
            framework.close();
        }
    }

    @Test
    void listenerPortsAreRegisteredOnce() throws Exception {
        // Port 0 lets the system choose a port, and the method returns the one actually bound.
        int port = framework.registerSessionListener(0, listener);
        assertTrue(port > 0);
        assertCode(DtfMsg.ALREADY_LISTENING_ON_PORT_port,
                assertThrows(DataTransportException.class, () -> framework.registerSessionListener(port, listener)));
        DataTransportSession session = connect(framework, port, client);

        // Unregistering also ends sessions already accepted on that port, and the client's handler
        // sees the close.
        framework.unregisterSessionListener(port);
        client.await("closeSession");
        assertFalse(session.isOpen());
        assertCode(DtfMsg.NOT_LISTENING_ON_PORT_port,
                assertThrows(DataTransportException.class, () -> framework.unregisterSessionListener(port)));
    }

    @Test
    void anonymousSessionStartsTheDefaultChannel() throws Exception {
        int port = framework.registerSessionListener(0, listener);
        DataTransportSession session = connect(framework, port, client);
        // Because await discards the events it skips, these three calls pass only if startSession,
        // startChannel svc and channelStarted arrive in that order.
        listener.await("startSession");
        listener.await("startChannel svc");
        listener.await("channelStarted");
        assertTrue(session.isOpen());
        assertTrue(listener.channel.isDefaultChannel());
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));

        ClientConnectionInfo info = listener.startInfo; // as the handler saw it in onStartSession
        assertEquals("127.0.0.1", info.getClientIPAddress());
        assertTrue(info.isClientIPv4());
        // The client connects from its own ephemeral port, which cannot be the listener's port.
        assertTrue(info.getClientPort() > 0 && info.getClientPort() != port);
    }

    @Test
    void sessionsThatCannotBeOpened() throws Exception {
        SessionFlags flags = SessionFlags.of(SessionFlag.ANONYMOUS);
        // The reserved .invalid domain never resolves, so host lookup fails before any connection
        // is attempted.
        assertCode(DtfMsg.UNABLE_TO_RESOLVE_HOST_hostname, assertThrows(DataTransportException.class,
                () -> framework.createSession(URI.create("beep://no-such-host.invalid:1"), flags, client, "svc")));
        int closedPort;
        // The socket is closed straight away, which leaves a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertCode(DtfMsg.UNABLE_TO_ESTABLISH_CONNECTION,
                assertThrows(DataTransportException.class, () -> connect(framework, closedPort, client)));
        // This socket is bound but never accepts and never speaks BEEP, so the connection can be
        // made but session setup waits until its 300 ms timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertCode(DtfMsg.TIMED_OUT_CREATE_SESSION_msg, assertThrows(TimeoutException.class,
                    () -> framework.createSession(uri(silent.getLocalPort()), flags, client, "svc", 300,
                            TimeUnit.MILLISECONDS)));
        }
    }

    @Test
    void requestsGetOneSeveralOrNoReplies() throws Exception {
        DataTransportChannel channel = connect(framework, framework.registerSessionListener(0, listener), client)
                .getDefaultChannel();
        // A plain request gets exactly one reply, after which hasNext is false.
        ReplyBuffer replies = channel.sendRequest(new TextMessage("hi"));
        assertEquals("echo: hi", ((TextMessage) replies.getNextReply()).getText());
        assertFalse(replies.hasNext());

        replies = channel.sendRequest(new TextMessage("several"), 5000);
        List<String> texts = new ArrayList<>();
        while (replies.hasNext(5000)) {
            texts.add(((TextMessage) replies.getNextReply()).getText());
        }
        assertEquals(List.of("1", "2", "3"), texts);
        // Draining the three replies leaves the buffer empty.
        assertEquals(0, replies.size());

        // "none" closes the request without a reply, so hasNext returns false rather than waiting
        // out the 5 s.
        assertFalse(channel.sendRequest(new TextMessage("none")).hasNext(5000));

        ReplyBuffer unanswered = channel.sendRequest(new TextMessage("silent"));
        // "silent" is never answered, so the 200 ms wait fails at the reply's start and not at its
        // body.
        assertCode(DtfMsg.TIMED_OUT_RECV_REPLY_START_msg,
                assertThrows(TimeoutException.class, () -> unanswered.getNextReply(200)));
    }

    @Test
    void sendGivesUpWhenThePeerStopsReading() throws Exception {
        // Holds the listening handler inside onStartChannel until the finally block releases it.
        CountDownLatch release = new CountDownLatch(1);
        TestHandler stalled = new TestHandler() {
            @Override
            public void onStartChannel(DataTransportChannel c, String initialMessage) {
                super.onStartChannel(c, initialMessage);
                if (initialMessage.equals("stall")) {
                    try {
                        release.await(); // on the session's reader, which then reads no more
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        DataTransportSession session = connect(framework, framework.registerSessionListener(0, stalled), client);
        // startChannel needs the stalled peer's answer, so it runs on its own thread to keep the
        // test thread free.
        new Thread(() -> {
            try {
                session.startChannel("stall");
            } catch (DataTransportException e) {
                // the session ends with the timed-out send
            }
        }).start();
        // From here the peer's session reader is blocked and reads no more.
        stalled.await("startChannel stall");
        DataTransportMessage large = new DataTransportMessage() {
            public void serialize(OutputStream out) throws DataTransportException {
                try {
                    // 32 << 20 is 33 554 432 bytes, and the test relies on this being too much to
                    // send while the peer reads nothing.
                    out.write(new byte[32 << 20]);
                } catch (IOException e) {
                    throw new DataTransportException(e, DtfMsg.ERROR_IN_SERIALIZATION_msg, e.getMessage());
                }
            }

            // This message is never received, so it has nothing to read.
            public void deserialize(InputStream in) {
            }
        };
        try {
            // The 1000 ms send timeout should raise TIMED_OUT_SEND_REQUEST, and
            // assertTimeoutPreemptively fails the test at 10 s if the send hangs instead.
            assertCode(DtfMsg.TIMED_OUT_SEND_REQUEST_msg, assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                    assertThrows(TimeoutException.class, () -> session.getDefaultChannel().sendRequest(large, 1000))));
        } finally {
            // Releasing the latch in finally unblocks the peer's reader even when the assertion
            // fails.
            release.countDown();
        }
    }

    @Test
    void moreChannelsOnlyAfterTheDefaultChannel() throws Exception {
        // Tries to start a channel from onStartSession, before the default channel exists.
        TestHandler early = new TestHandler() {
            @Override
            public void onStartSession(DataTransportSession s) {
                try {
                    s.startChannel("early");
                } catch (DataTransportException e) {
                    // The refusal is recorded as an event so that the test thread can await it.
                    events.add(e.getInfaMessage().toString());
                }
            }
        };
        DataTransportSession session = connect(framework, framework.registerSessionListener(0, early), client);
        // Event strings are compared exactly, so the expected message is built with no arguments,
        // the same way the handler would record it.
        early.await(DtfMsg.CANNOT_CREATE_CHANNEL_BEFORE_DEFAULT.getInfaMessage(new Object[0]).toString());

        // connect has returned, so the default channel exists and starting another channel is
        // allowed.
        DataTransportChannel second = session.startChannel("second");
        early.await("startChannel second");
        assertFalse(second.isDefaultChannel());
        // early.channel holds the last channel the peer saw, which is "second".
        assertFalse(early.channel.isDefaultChannel());
        assertEquals("echo: two", send(second, "two"));
    }

    @Test
    void closingReachesThePeersHandler() throws Exception {
        DataTransportSession session = connect(framework, framework.registerSessionListener(0, listener), client);
        DataTransportChannel second = session.startChannel("second");
        listener.await("startChannel second");
        // The client closes the channel, and the peer gets both close callbacks in order.
        second.close();
        listener.await("closeChannel");
        listener.await("channelClosed");
        assertFalse(second.isOpen());
        // Sending on the closed channel fails, while the default channel of the same session keeps
        // working.
        assertCode(DtfMsg.ERROR_IN_BEEP_msg,
                assertThrows(DataTransportException.class, () -> second.sendRequest(new TextMessage("late"))));
        assertEquals("echo: hi", send(session.getDefaultChannel(), "hi"));

        TestHandler moved = new TestHandler();
        // listener.session is the listening side's session, captured in onStartSession, and
        // replacing its handler sends all later events to moved.
        listener.session.setSessionHandler(moved);
        session.startChannel("third");
        moved.await("startChannel third");
        session.close();
        moved.await("closeSession");
        client.await("closeSession");
        // The replaced handler gets no close event once the session has moved to another handler.
        assertFalse(listener.events.contains("closeSession"));
        assertFalse(session.isOpen());
    }

    @Test
    void frameworkCloseEndsListenersAndSessions() throws Exception {
        int port = framework.registerSessionListener(0, listener);
        DataTransportSession session = connect(framework, port, client);
        // Closing the framework ends the open session and the listener without any explicit
        // unregister call.
        framework.close();
        // The session is already closed when close returns.
        assertFalse(session.isOpen());
        listener.await("closeSession");
        // After close the framework refuses new sessions and new listeners.
        assertCode(DtfMsg.CANNOT_CREATE_SESSION_DURING_SHUTDOWN,
                assertThrows(DataTransportException.class, () -> connect(framework, port, client)));
        assertCode(DtfMsg.CANNOT_REGISTER_LISTENER_WHILE_SHUTTING_DOWN,
                assertThrows(DataTransportException.class, () -> framework.registerSessionListener(0, listener)));
        framework.close(); // a second close finds nothing left to close
    }
}
