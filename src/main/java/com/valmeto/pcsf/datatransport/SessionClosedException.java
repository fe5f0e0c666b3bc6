package com.valmeto.pcsf.datatransport;

import com.valmeto.messages.InfaMessageEnum;

/**
 * Thrown when a receive is interrupted because the session was closed.
 */
public class SessionClosedException extends DataTransportException {

    private static final long serialVersionUID = 1L;

    public SessionClosedException(Throwable cause, InfaMessageEnum msgEnum, Object... args) {
        super(cause, msgEnum, args);
    }
}
