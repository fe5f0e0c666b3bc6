/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep;

import com.valmeto.messages.InfaMessage;
import com.valmeto.messages.InfaMessageEnum;

import java.util.Locale;

/**
 * The BEEP layer's messages.
 */
public enum BeepcoreMsg implements InfaMessageEnum {
    SECURE_SESSION_REQUIRED("BEEP_0001", "The profile requires a session secured with TLS.");

    private final String msgCode;
    private final String text;

    private BeepcoreMsg(String msgCode, String text) {
        this.msgCode = msgCode;
        this.text = text;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public InfaMessage getInfaMessage() {
        return new InfaMessage(this, null);
    }

    public String getText(Locale locale, Object... args) {
        return text;
    }
}
