package com.valmeto.pcsf.authenticationframework;

/**
 * What is known about an authenticated user.
 */
public interface AuthenticationInfo {

    /**
     * The credential string of the authenticated user.
     */
    String getCredential();
}
