package com.valmeto.pcsf.authenticationframework.impl;

/**
 * A credential string of the form namespace:username:token.
 */
public final class Credential {

    private final String namespace;
    private final String username;
    private final String token;

    private Credential(String namespace, String username, String token) {
        this.namespace = namespace;
        this.username = username;
        this.token = token;
    }

    /**
     * Returns the parsed credential, or null when the string is null or not three non-empty
     * fields separated by ':'.
     */
    public static Credential credential(String credentialString) {
        if (credentialString == null) {
            return null;
        }
        String[] fields = credentialString.split(":", -1);
        if (fields.length != 3 || fields[0].isEmpty() || fields[1].isEmpty() || fields[2].isEmpty()) {
            return null;
        }
        return new Credential(fields[0], fields[1], fields[2]);
    }
}
