package com.valmeto.pcsf.authenticationframework;

/**
 * Checks the users that connect to a listener. Each method returns the AuthenticationInfo of the
 * accepted user, or null to refuse.
 */
public interface UserAuthenticator {

    AuthenticationInfo authenticateUser(String namespace, String username, String password);

    AuthenticationInfo authenticateCredential(String credential);
}
