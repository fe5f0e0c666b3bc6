package com.valmeto.pcsf.datatransport;

import com.valmeto.messages.InfaMessageEnum;

/**
 * Thrown when the peer refuses the authentication of a session.
 */
public class DataTransportAuthenticationException extends DataTransportException {

    private static final long serialVersionUID = 1L;

    public DataTransportAuthenticationException(Throwable cause, InfaMessageEnum msgEnum, Object... args) {
        super(cause, msgEnum, args);
    }
}
