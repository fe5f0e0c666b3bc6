package com.valmeto.pcsf.datatransport.compression;

import java.util.Properties;

/**
 * The compression protocol and block size of a channel.
 */
public class CompressionConfiguration {

    private static final String PROTOCOL_KEY = CompressionProtocol.class.getSimpleName();
    private static final String BUFFER_SIZE_KEY = CompressionBufferSize.class.getSimpleName();

    private final CompressionProtocol protocol;
    private final CompressionBufferSize bufferSize;

    public CompressionConfiguration(CompressionProtocol protocol, CompressionBufferSize bufferSize) {
        this.protocol = protocol;
        this.bufferSize = bufferSize;
    }

    public CompressionProtocol getCompressionProtocol() {
        return protocol;
    }

    public CompressionBufferSize getCompressionBufferSize() {
        return bufferSize;
    }

    /**
     * The protocol name and buffer size, keyed by the simple names of their classes.
     */
    public Properties getCompressionConfigAsProperties() {
        Properties p = new Properties();
        p.setProperty(PROTOCOL_KEY, protocol.name());
        p.setProperty(BUFFER_SIZE_KEY, bufferSize.toString());
        return p;
    }

    /**
     * Reads back the two keys written by getCompressionConfigAsProperties.
     */
    public static CompressionConfiguration createCompressionConfigFromProperties(Properties p) {
        CompressionProtocol protocol = CompressionProtocol.valueOf(p.getProperty(PROTOCOL_KEY));
        int bytes = Integer.parseInt(p.getProperty(BUFFER_SIZE_KEY));
        return new CompressionConfiguration(protocol, new CompressionBufferSize(bytes));
    }
}
