package com.valmeto.pcsf.datatransport;

import com.valmeto.messages.InfaMessageEnum;

/**
 * Thrown when the peer cannot reach its authentication provider.
 */
public class DTFAuthenticatorNotAvailableException extends DataTransportException {

    private static final long serialVersionUID = 1L;

    public DTFAuthenticatorNotAvailableException(Throwable cause, InfaMessageEnum msgEnum, Object... args) {
        super(cause, msgEnum, args);
    }
}
