package com.valmeto.messages;

import java.util.Locale;

/**
 * A message constant together with its arguments; the text is built when asked for.
 */
public class InfaMessage {

    private final InfaMessageEnum msgEnum;
    private final Object[] args;

    /**
     * The args may be null, in which case the text is the unformatted pattern.
     */
    public InfaMessage(InfaMessageEnum msgEnum, Object[] args) {
        this.msgEnum = msgEnum;
        this.args = args;
    }

    /**
     * Returns the text in the default locale.
     */
    public String getMessage() {
        return msgEnum.getText(Locale.getDefault(), (Object[]) args);
    }

    /**
     * Code and text, as written to logs.
     */
    @Override
    public String toString() {
        return msgEnum.getMsgCode() + ": " + getMessage();
    }
}
