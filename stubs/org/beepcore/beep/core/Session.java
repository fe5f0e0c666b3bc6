/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.beepcore.beep.core.event.ChannelEvent;
import org.beepcore.beep.core.event.ChannelListener;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;

/**
 * A BEEP session over one connection. Its wire format is the stand-in's own: each frame is a
 * type byte, a channel number, a message number and a length-prefixed payload. A reader thread
 * per session reads the frames; requests are handed to the session's executor.
 */
public abstract class Session {
    static final int GREETING = 1;
    static final int START = 2;
    static final int START_OK = 3;
    static final int START_ERR = 4;
    static final int CLOSE = 5;
    static final int CLOSE_OK = 6;
    static final int CLOSE_ERR = 7;
    static final int MSG = 8;
    static final int RPY = 9;
    static final int ANS = 10;
    static final int NUL = 11;

    private static final int STATE_INITIALIZED = 0;
    public static final int STATE_ACTIVE = 2;
    private static final int STATE_CLOSED = 4;

    private final Socket rawSocket;
    private volatile Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private final Object writeLock = new Object();
    private final ProfileRegistry profileRegistry;
    private final SessionTuningProperties tuningProperties = new SessionTuningProperties();
    private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    /** Channel numbers: odd for the initiator, even for the listener. */
    private final AtomicInteger nextChannel;
    private final CompletableFuture<List<String>> greeting = new CompletableFuture<>();
    private volatile List<String> peerProfiles = Collections.emptyList();
    private volatile Executor executor;
    private volatile int state = STATE_INITIALIZED;
    private volatile Object appData = null;
    private volatile SessionCredential peerCredential = null;
    private volatile SessionCredential localCredential = null;
    /** Set by startTLSAfterReply; used by the reader thread once the start reply has passed. */
    private SSLSocketFactory tlsFactory = null;
    private String[] tlsCipherSuites = null;
    private boolean tlsClientMode = false;

    protected Session(Socket socket, ProfileRegistry registry, Executor executor, boolean initiator)
            throws BEEPException {
        this.rawSocket = socket;
        this.profileRegistry = new ProfileRegistry(registry);
        this.executor = executor;
        this.nextChannel = new AtomicInteger(initiator ? 1 : 2);
        try {
            socket.setTcpNoDelay(true);
            useSocket(socket);
        } catch (IOException e) {
            throw new BEEPException(e.getMessage());
        }
    }

    private void useSocket(Socket s) throws IOException {
        socket = s;
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    /**
     * Sends this side's greeting, starts the reader and waits for the peer's greeting: without
     * limit for a timeout of 0, not at all for a negative one.
     */
    public void init(long timeout) throws BEEPException {
        // The greeting payload lists only profile URIs. A BEEP greeting can also carry features
        // and localize attributes.
        send(GREETING, 0, 0, strings(profileRegistry.getAdvertisedProfiles(this).toArray(new String[0])));
        Thread reader = new Thread(this::read, "BEEP reader " + this);
        reader.setDaemon(true);
        reader.start();
        try {
            if (timeout == 0) {
                greeting.get();
            } else {
                greeting.get(Math.max(timeout, 0), TimeUnit.MILLISECONDS);
            }
        } catch (TimeoutException e) {
            throw new BEEPTimeoutException("no greeting from the peer within " + timeout + " ms");
        } catch (ExecutionException e) {
            throw (BEEPException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BEEPInterruptedException("interrupted while waiting for the greeting");
        }
    }

    private void read() {
        try {
            while (true) {
                int type = in.readByte();
                int channel = in.readInt();
                int number = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                receive(type, channel, number, payload);
            }
        } catch (IOException | BEEPException | RuntimeException e) {
            terminate(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Session management uses these dedicated frame types in this stub. BEEP proper carries the
     * greeting, channel start and channel close as XML in MSG and RPY exchanges on channel 0.
     */
    private void receive(int type, int number, int msgno, byte[] payload) throws IOException, BEEPException {
        Channel channel = channels.get(number);
        switch (type) {
            case GREETING:
                peerProfiles = strings(payload);
                state = STATE_ACTIVE;
                greeting.complete(peerProfiles);
                for (SessionListener l : sessionListeners) {
                    l.greetingReceived(new SessionEvent(this));
                }
                break;
            case START:
                startRequested(number, strings(payload));
                break;
            case START_OK:
                try {
                    synchronized (writeLock) {
                        startPendingTLS();
                    }
                } catch (IOException e) {
                    channel.reply.completeExceptionally(new BEEPException("TLS negotiation failed: " + e.getMessage()));
                    throw e;
                }
                channel.reply.complete(strings(payload).get(0));
                break;
            case START_ERR:
                channels.remove(number);
                channel.reply.completeExceptionally(new StartChannelException(msgno, strings(payload).get(0)));
                break;
            case CLOSE:
                closeRequested(channel);
                break;
            case CLOSE_OK:
                channels.remove(number);
                channel.reply.complete(null);
                break;
            case CLOSE_ERR:
                channel.reply.completeExceptionally(new CloseChannelException(strings(payload).get(0)));
                break;
            case MSG:
                MessageMSG request = new MessageMSG(channel, msgno, payload);
                try {
                    executor.execute(() -> channel.getRequestHandler().receiveMSG(request));
                } catch (RejectedExecutionException e) {
                    // the executor has shut down with its framework: the session is closing
                }
                break;
            default:
                channel.receiveReply(type, new Message(channel, msgno, payload));
        }
    }

    private void startRequested(int number, List<String> request) throws BEEPException, IOException {
        StartChannelListener listener = profileRegistry.getStartChannelListener(request.get(0));
        Channel channel = new Channel(this, number, listener);
        try {
            if (listener == null) {
                throw new StartChannelException(550, "profile not offered: " + request.get(0));
            }
            listener.startChannel(channel, request.get(1), request.get(2));
        } catch (StartChannelException e) {
            send(START_ERR, number, e.getCode(), strings(e.getMessage()));
            return;
        }
        channels.put(number, channel);
        channel.state = Channel.STATE_ACTIVE;
        synchronized (writeLock) {
            send(START_OK, number, 0, strings(channel.getStartData()));
            startPendingTLS();
        }
        fireChannelEvent(channel, true);
    }

    private void closeRequested(Channel channel) throws BEEPException {
        try {
            if (channel.getListener() != null) {
                channel.getListener().closeChannel(channel);
            }
        } catch (CloseChannelException e) {
            send(CLOSE_ERR, channel.getNumber(), 0, strings(e.getMessage()));
            return;
        }
        channels.remove(channel.getNumber());
        channel.state = Channel.STATE_CLOSED;
        send(CLOSE_OK, channel.getNumber(), 0, new byte[0]);
        fireChannelEvent(channel, false);
    }

    public Channel startChannel(String profile) throws BEEPException {
        return startChannel(profile, false, null);
    }

    /**
     * Asks the peer to start a channel of the profile. The frames carry any text, so the data
     * goes as it is; the peer's profile is told the encoding asked for.
     */
    public Channel startChannel(String profile, boolean base64Encoding, String data) throws BEEPException {
        Channel channel = new Channel(this, nextChannel.getAndAdd(2),
                profileRegistry.getStartChannelListener(profile));
        channels.put(channel.getNumber(), channel);
        // A start request here names exactly one profile. In BEEP a start element may offer
        // several profiles, and the peer answers with the one it chose.
        send(START, channel.getNumber(), 0, strings(profile, base64Encoding ? "base64" : "none", data));
        channel.setStartData(await(channel.reply));
        channel.state = Channel.STATE_ACTIVE;
        fireChannelEvent(channel, true);
        return channel;
    }

    void closeChannel(Channel channel) throws BEEPException {
        channel.reply = new CompletableFuture<>();
        // The close frame carries no reply code, whereas a BEEP close element always includes a
        // code.
        send(CLOSE, channel.getNumber(), 0, new byte[0]);
        await(channel.reply);
        channel.state = Channel.STATE_CLOSED;
        fireChannelEvent(channel, false);
    }

    private static String await(CompletableFuture<String> reply) throws BEEPException {
        try {
            return reply.get();
        } catch (ExecutionException e) {
            throw (BEEPException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BEEPInterruptedException("interrupted while waiting for the peer");
        }
    }

    /**
     * Makes TLS start on this connection as soon as the next channel start reply has been sent
     * (listener) or received (initiator); after the handshake the frames go through TLS.
     */
    public void startTLSAfterReply(SSLSocketFactory factory, String[] cipherSuites, boolean clientMode) {
        synchronized (writeLock) {
            tlsFactory = factory;
            tlsCipherSuites = cipherSuites;
            tlsClientMode = clientMode;
        }
    }

    private void startPendingTLS() throws IOException {
        if (tlsFactory == null) {
            return;
        }
        SSLSocket ssl = (SSLSocket) tlsFactory.createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        tlsFactory = null;
        ssl.setUseClientMode(tlsClientMode);
        if (tlsCipherSuites != null) {
            ssl.setEnabledCipherSuites(tlsCipherSuites);
        }
        ssl.startHandshake();
        useSocket(ssl);
        tuningProperties.setEncrypted();
    }

    void send(int type, int channel, int number, byte[] payload) throws BEEPException {
        send(type, channel, number, payload, 0);
    }

    /**
     * Each message goes out whole as a single frame, with no sequence or window bookkeeping. BEEP
     * over TCP splits messages into frames marked with a continuation flag. It also keeps each
     * channel's sends within the peer's receive window, which SEQ frames advance.
     */
    void send(int type, int channel, int number, byte[] payload, long timeout) throws BEEPException {
        AtomicBoolean done = new AtomicBoolean(false);
        if (timeout != 0) {
            CompletableFuture.delayedExecutor(Math.max(timeout, 0), TimeUnit.MILLISECONDS).execute(() -> {
                if (done.compareAndSet(false, true)) {
                    terminate("send timed out");
                }
            });
        }
        try {
            synchronized (writeLock) {
                out.writeByte(type);
                out.writeInt(channel);
                out.writeInt(number);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        } catch (IOException e) {
            terminate(String.valueOf(e.getMessage()));
            if (done.compareAndSet(false, true)) {
                throw new BEEPException(e.getMessage());
            }
        }
        if (!done.compareAndSet(false, true)) {
            throw new BEEPTimeoutException("the send did not finish within " + timeout + " ms");
        }
    }

    /** Length-prefixed UTF-8 strings, -1 for null. */
    private static byte[] strings(String... values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (String value : values) {
                byte[] utf8 = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
                data.writeInt(utf8 == null ? -1 : utf8.length);
                if (utf8 != null) {
                    data.write(utf8);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> strings(byte[] payload) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
        List<String> values = new ArrayList<>();
        while (data.available() > 0) {
            int length = data.readInt();
            byte[] utf8 = length < 0 ? null : new byte[length];
            if (utf8 != null) {
                data.readFully(utf8);
            }
            values.add(utf8 == null ? null : new String(utf8, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The stand-in ends a session by closing its connection; the peer's reader sees it end. */
    public void close() throws BEEPException {
        terminate("session closed");
    }

    public void terminate(String reason) {
        synchronized (this) {
            if (state == STATE_CLOSED) {
                return;
            }
            state = STATE_CLOSED;
        }
        try {
            rawSocket.close();
        } catch (IOException e) {
            // already closed
        }
        BEEPException closed = new BEEPInterruptedException("session closed: " + reason);
        greeting.completeExceptionally(closed);
        for (Channel channel : channels.values()) {
            channel.state = Channel.STATE_CLOSED;
            channel.reply.completeExceptionally(closed);
        }
        for (SessionListener l : sessionListeners) {
            l.sessionClosed(new SessionEvent(this));
        }
    }

    private void fireChannelEvent(Channel channel, boolean started) {
        for (ChannelListener l : channelListeners) {
            if (started) {
                l.channelStarted(new ChannelEvent(channel));
            } else {
                l.channelClosed(new ChannelEvent(channel));
            }
        }
    }

    public int getState() {
        return state;
    }

    public Collection<String> getPeerSupportedProfiles() {
        return peerProfiles;
    }

    public ProfileRegistry getProfileRegistry() {
        return profileRegistry;
    }

    public SessionTuningProperties getTuningProperties() {
        return tuningProperties;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Object getAppData() {
        return appData;
    }

    public void setAppData(Object appData) {
        this.appData = appData;
    }

    public SessionCredential getPeerCredential() {
        return peerCredential;
    }

    public void setPeerCredential(SessionCredential credential) {
        this.peerCredential = credential;
    }

    public SessionCredential getLocalCredential() {
        return localCredential;
    }

    public void setLocalCredential(SessionCredential credential) {
        this.localCredential = credential;
    }

    public void addChannelListener(ChannelListener l) {
        channelListeners.add(l);
    }

    public void removeChannelListener(ChannelListener l) {
        channelListeners.remove(l);
    }

    public void addSessionListener(SessionListener l) {
        sessionListeners.add(l);
    }

    public void removeSessionListener(SessionListener l) {
        sessionListeners.remove(l);
    }

    @Override
    public String toString() {
        return "session " + rawSocket.getLocalSocketAddress() + " - " + rawSocket.getRemoteSocketAddress();
    }
}
