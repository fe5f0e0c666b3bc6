/*
 * Acts both as the session handler on either side of a connection and as the request handler for
 * every channel it is told about. Each callback is recorded as a string in a blocking queue, and
 * the last session, its connection info and the last channel are kept in fields. Tests run on
 * their own thread and read these while framework threads write them, so they wait through await
 * and the fields are volatile. The static helpers connect, uri, send and assertCode are shared
 * with the other tests through static imports.
 */
package com.valmeto.pcsf.datatransport.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.valmeto.pcsf.datatransport.ClientConnectionInfo;
import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportRequest;
import com.valmeto.pcsf.datatransport.DataTransportRequestHandler;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;
import com.valmeto.pcsf.datatransport.SessionHandler;
import com.valmeto.pcsf.datatransport.example.Example.TextMessage;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the events it sees, and answers requests by their text: "several" with three replies,
 * "none" with none, "silent" not at all, "slow" with a SlowMessage, anything else with an echo.
 */
class TestHandler implements SessionHandler, DataTransportRequestHandler {
    /**
     * An unbounded queue, so callbacks never block, and await removes what it reads.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    volatile DataTransportSession session;
    volatile ClientConnectionInfo startInfo;
    volatile DataTransportChannel channel;

    public void onStartSession(DataTransportSession s) {
        session = s;
        startInfo = s.getClientConnectionInfo();
        events.add("startSession");
    }

    public void onCloseSession(DataTransportSession s) {
        events.add("closeSession");
    }

    public void onStartChannel(DataTransportChannel c, String initialMessage) {
        channel = c;
        // The handler registers itself for every channel, default or not, so every channel answers
        // by the rules of onReceiveRequest.
        c.setRequestHandler(this);
        events.add("startChannel " + initialMessage);
    }

    public void onCloseChannel(DataTransportChannel c) {
        events.add("closeChannel");
    }

    public void onChannelStarted(DataTransportChannel c) {
        events.add("channelStarted");
    }

    public void onChannelClosed(DataTransportChannel c) {
        events.add("channelClosed");
    }

    /**
     * "silent" matches no branch and the request is left open, so the sender can only time out
     * waiting for the reply's start.
     */
    public void onReceiveRequest(DataTransportRequest request) {
        try {
            String text = ((TextMessage) request.getMessage()).getText();
            if (text.equals("several")) {
                request.sendReply(new TextMessage("1"));
                request.sendReply(new TextMessage("2"));
                request.sendReplyAndClose(new TextMessage("3"));
            } else if (text.equals("none")) {
                // Closing without a reply ends the request, so the sender's hasNext turns false.
                request.close();
            } else if (text.equals("slow")) {
                request.sendReplyAndClose(new SlowMessage());
            } else if (!text.equals("silent")) {
                request.sendReplyAndClose(new TextMessage("echo: " + text));
            }
        } catch (DataTransportException e) {
            // Errors are recorded as events rather than thrown, since this runs on a framework
            // thread the test cannot catch from.
            events.add("error " + e.getMessage());
        }
    }

    /** Waits for the event, passing over the others. */
    void await(String event) throws InterruptedException {
        String seen;
        // Each poll waits up to 10 s and skipped events are dropped, so the wait only fails after
        // 10 s with no events at all.
        while ((seen = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (seen.equals(event)) {
                return;
            }
        }
        fail("no " + event);
    }

    static DataTransportSession connect(DataTransportFrameworkImpl framework, int port, SessionFlags flags,
            SessionHandler handler) throws DataTransportException {
        // Every session opens its default channel with the initial message "svc" and gives session
        // setup 10 s.
        return framework.createSession(uri(port), flags, handler, "svc", 10, TimeUnit.SECONDS);
    }

    static DataTransportSession connect(DataTransportFrameworkImpl framework, int port, SessionHandler handler)
            throws DataTransportException {
        return connect(framework, port, SessionFlags.of(SessionFlag.ANONYMOUS), handler);
    }

    static URI uri(int port) {
        return URI.create("beep://localhost:" + port);
    }

    static String send(DataTransportChannel channel, String text) throws DataTransportException {
        // Waits up to 10 s for the first reply and returns its text, for example "echo: hi" for
        // "hi".
        return ((TextMessage) channel.sendRequest(new TextMessage(text)).getNextReply(10000)).getText();
    }

    static void assertCode(DtfMsg expected, DataTransportException e) {
        // Checks the code prefix of the message string, so a message with code X must read
        // "X:..."; on failure the actual string is shown.
        assertTrue(e.getInfaMessage().toString().startsWith(expected.getMsgCode() + ":"), e.getInfaMessage().toString());
    }

    /** A reply whose body takes three seconds to read. */
    public static class SlowMessage extends TextMessage {
        public SlowMessage() {
            super("slow");
        }

        @Override
        public void deserialize(java.io.InputStream in) throws DataTransportException {
            try {
                // The sleep happens on the thread reading the reply, so a read deadline under 3 s
                // runs out first. After an interrupt the interrupt flag is set again and the body
                // is still read.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.deserialize(in);
        }
    }
}
