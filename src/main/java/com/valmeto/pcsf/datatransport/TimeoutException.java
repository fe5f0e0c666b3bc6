package com.valmeto.pcsf.datatransport;

import com.valmeto.messages.InfaMessageEnum;

/**
 * Thrown when a transport operation does not complete in time.
 */
public class TimeoutException extends DataTransportException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(InfaMessageEnum msgEnum, Object... args) {
        super(msgEnum, args);
    }

    public TimeoutException(Throwable cause, InfaMessageEnum msgEnum, Object... args) {
        super(cause, msgEnum, args);
    }
}
