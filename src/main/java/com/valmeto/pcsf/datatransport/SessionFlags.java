/*
 * Wraps an EnumSet of SessionFlag values built by of, plus two optional settings, compression and
 * security properties. Both settings stay null until set, and the setters change the instance in
 * place.
 */
package com.valmeto.pcsf.datatransport;

import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;

/**
 * A set of session flags with the compression and security settings that go with them.
 */
public final class SessionFlags {

    private final EnumSet<SessionFlag> flags;
    /**
     * Null means no compression configuration was given.
     */
    private CompressionConfiguration compressionConfiguration = null;
    private Properties securityConfiguration = null;

    private SessionFlags(EnumSet<SessionFlag> flags) {
        this.flags = flags;
    }

    public static SessionFlags of(SessionFlag... flags) {
        // Starting from noneOf lets a call to of() with no arguments produce an empty set;
        // duplicate flags collapse into one entry.
        EnumSet<SessionFlag> set = EnumSet.noneOf(SessionFlag.class);
        Collections.addAll(set, flags);
        return new SessionFlags(set);
    }

    public boolean contains(SessionFlag flag) {
        return flags.contains(flag);
    }

    public CompressionConfiguration getCompressionConfiguration() {
        return compressionConfiguration;
    }

    public void setCompressionConfiguration(CompressionConfiguration compressionConfiguration) {
        this.compressionConfiguration = compressionConfiguration;
    }

    public Properties getSecurityConfiguration() {
        return securityConfiguration;
    }

    public void setSecurityConfiguration(Properties securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }
}
