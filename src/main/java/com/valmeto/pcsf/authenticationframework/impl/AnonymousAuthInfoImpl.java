package com.valmeto.pcsf.authenticationframework.impl;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;

/**
 * The authentication of an anonymous peer, which has no credential.
 */
public class AnonymousAuthInfoImpl implements AuthenticationInfo {

    @Override
    public String getCredential() {
        return null;
    }
}
