/*
 * A checked exception whose text comes from an InfaMessage, which pairs a message constant with
 * its arguments. The enum-based constructors wrap these into a new InfaMessage and delegate to the
 * two main constructors.
 */
package com.valmeto.pcsf.datatransport;

import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

/**
 * Base checked exception of the data transport framework; its message comes from an InfaMessage.
 */
public class DataTransportException extends Exception {

    private static final long serialVersionUID = 1L;

    private final InfaMessage infaMessage;

    public DataTransportException(InfaMessage infaMessage) {
        super();
        this.infaMessage = infaMessage;
    }

    public DataTransportException(Throwable cause, InfaMessage infaMessage) {
        super(cause);
        this.infaMessage = infaMessage;
    }

    public DataTransportException(InfaMessageEnum msgEnum, Object... args) {
        this(new InfaMessage(msgEnum, args));
    }

    public DataTransportException(Throwable cause, InfaMessageEnum msgEnum, Object... args) {
        this(cause, new InfaMessage(msgEnum, args));
    }

    public InfaMessage getInfaMessage() {
        return infaMessage;
    }

    /**
     * Returns the text of the InfaMessage.
     */
    @Override
    public String getMessage() {
        // The text always comes from the InfaMessage in the default locale, never from the message
        // that super(cause) derives from the cause.
        return infaMessage.getMessage();
    }
}
