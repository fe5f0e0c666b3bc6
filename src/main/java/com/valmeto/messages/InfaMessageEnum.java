package com.valmeto.messages;

import java.util.Locale;

/**
 * A message constant: a code, and the text it stands for.
 */
public interface InfaMessageEnum {

    String getMsgCode();

    /**
     * Returns the text for the locale; with null args the pattern is returned unformatted.
     */
    String getText(Locale locale, Object... args);
}
