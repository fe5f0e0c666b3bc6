package com.valmeto.pcsf.datatransport;

/**
 * The options a session or listener can be created with.
 */
public enum SessionFlag {
    ANONYMOUS,
    PASSWORD_AUTHENTICATED,
    SECURE_CONNECTION_MODE,
    UNSECURE_CONNECTION_MODE
}
