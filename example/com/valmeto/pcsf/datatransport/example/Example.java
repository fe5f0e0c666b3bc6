/*
 * Starts a listener and a client session in one process, sends two text requests over the
 * session's default channel and prints each echoed reply. TextMessage is the payload in both
 * directions, written with writeUTF and read with readUTF. EchoHandler serves both ends: on any
 * channel the peer opens it installs itself as request handler, and on each request it replies
 * once with "echo: " plus the text. main keeps this order: register the listener to learn its
 * port, build the URI from that port, then create the session and send.
 */
package com.valmeto.pcsf.datatransport.example;

import com.valmeto.pcsf.datatransport.DataTransportChannel;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportFramework;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.DataTransportRequest;
import com.valmeto.pcsf.datatransport.DataTransportRequestHandler;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.ReplyBuffer;
import com.valmeto.pcsf.datatransport.SessionFlag;
import com.valmeto.pcsf.datatransport.SessionFlags;
import com.valmeto.pcsf.datatransport.SessionHandler;
import com.valmeto.pcsf.datatransport.impl.DataTransportFrameworkImpl;
import com.valmeto.pcsf.datatransport.impl.DtfMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Registers a listener that echoes requests, opens an anonymous session to it, sends two
 * requests on the default channel, prints the replies and closes the framework.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DataTransportFramework framework = new DataTransportFrameworkImpl();
        // Port 0 lets the framework choose a free port; the returned value is the port actually
        // bound, and the URI below must use it.
        int port = framework.registerSessionListener(0, new EchoHandler());
        // The listener accepts anonymous peers, so the client asks for ANONYMOUS too; "echo" is
        // the initial message, and the connect waits up to 10 seconds.
        DataTransportSession session = framework.createSession(URI.create("beep://localhost:" + port),
                SessionFlags.of(SessionFlag.ANONYMOUS), new EchoHandler(), "echo", 10, TimeUnit.SECONDS);
        DataTransportChannel channel = session.getDefaultChannel();
        for (String text : new String[] {"hello", "world"}) {
            ReplyBuffer replies = channel.sendRequest(new TextMessage(text));
            // Prints "echo: hello" and then "echo: world"; the cast holds because EchoHandler
            // always replies with a TextMessage.
            System.out.println(((TextMessage) replies.getNextReply()).getText());
        }
        framework.close();
    }

    /** A message that carries one string. */
    public static class TextMessage implements DataTransportMessage {
        private String text;

        /**
         * Needed for the reflective creation that comes before deserialize.
         */
        public TextMessage() {
        }

        public TextMessage(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void serialize(OutputStream out) throws DataTransportException {
            try {
                // writeUTF puts a two-byte length before the modified UTF-8 bytes, so text must be
                // non-null and encode to at most 65535 bytes; a longer text raises an IOException
                // that is wrapped as a DataTransportException.
                new DataOutputStream(out).writeUTF(text);
            } catch (IOException e) {
                throw new DataTransportException(e, DtfMsg.ERROR_IN_SERIALIZATION_msg, e.getMessage());
            }
        }

        public void deserialize(InputStream in) throws DataTransportException {
            try {
                text = new DataInputStream(in).readUTF();
            } catch (IOException e) {
                throw new DataTransportException(e, DtfMsg.ERROR_IN_DESERIALIZATION_msg, e.getMessage());
            }
        }
    }

    /** Answers each request on the channels it starts with "echo: " and the request's text. */
    public static class EchoHandler implements SessionHandler, DataTransportRequestHandler {

        public void onReceiveRequest(DataTransportRequest request) {
            try {
                TextMessage message = (TextMessage) request.getMessage();
                // A single reply that also closes the request, so the sender's ReplyBuffer
                // receives exactly this one message.
                request.sendReplyAndClose(new TextMessage("echo: " + message.getText()));
            } catch (DataTransportException e) {
                System.err.println(e.getMessage());
            }
        }

        public void onStartChannel(DataTransportChannel channel, String initialMessage) {
            // Registering itself here is what makes this handler answer the requests that arrive
            // on the channel.
            channel.setRequestHandler(this);
        }

        public void onStartSession(DataTransportSession session) {
        }

        public void onCloseSession(DataTransportSession session) {
        }

        public void onCloseChannel(DataTransportChannel channel) {
        }

        public void onChannelStarted(DataTransportChannel channel) {
        }

        public void onChannelClosed(DataTransportChannel channel) {
        }
    }
}
