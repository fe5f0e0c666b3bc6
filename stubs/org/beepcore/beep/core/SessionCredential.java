/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;

/**
 * The outcome of an authentication on a session.
 */
public class SessionCredential {
    private final AuthenticationInfo authenticationInfo;
    private final String credential;

    public SessionCredential(AuthenticationInfo authenticationInfo, String credential) {
        this.authenticationInfo = authenticationInfo;
        this.credential = credential;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public String getCredential() {
        return credential;
    }
}
