package com.valmeto.messages;

import java.util.Locale;

/**
 * A message constant: a code that keys the resource bundle text, and a key used as fallback text.
 */
public interface InfaMessageEnum {

    String getMsgCode();

    String getMsgKey();

    InfaMessage getInfaMessage();

    InfaMessage getInfaMessage(Object... args);

    /**
     * Returns the text for the locale; with null args the pattern is returned unformatted.
     */
    String getText(Locale locale, Object... args);
}
