/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile.sasl.external;

import com.valmeto.pcsf.authenticationframework.AuthenticationInfo;
import com.valmeto.pcsf.authenticationframework.UserAuthenticator;

import org.beepcore.beep.BeepcoreMsg;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.SessionCredential;
import org.beepcore.beep.core.StartChannelException;
import org.beepcore.beep.core.StartChannelListener;
import org.beepcore.beep.profile.Profile;
import org.beepcore.beep.profile.ProfileConfiguration;
import org.beepcore.beep.profile.sasl.SASLAuthenticatorNotAvailableException;
import org.beepcore.beep.profile.sasl.SASLException;

/**
 * SASL EXTERNAL: the initiator sends a namespace, user name and password, or a credential
 * string, in the start request of a channel of this profile; the listener checks them with its
 * UserAuthenticator and answers with the credential string of the accepted user.
 */
public class SASLExternalProfile implements Profile, StartChannelListener {
    private static final String URI = "http://iana.org/beep/SASL/EXTERNAL";
    private static final String SEPARATOR = "\u0000";
    private static final int AUTHENTICATOR_NOT_AVAILABLE = 454;
    private static final int AUTHENTICATION_FAILED = 535;

    private final UserAuthenticator authenticator;
    /** Set by init from the ENCRYPTION property: then channels need an encrypted session. */
    private boolean encryptionMust = false;

    public SASLExternalProfile(UserAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public StartChannelListener init(String uri, ProfileConfiguration config) {
        encryptionMust = Boolean.valueOf(config.getProperty("ENCRYPTION", "false"));
        return this;
    }

    public boolean advertiseProfile(Session session) {
        return true;
    }

    public void startChannel(Channel channel, String encoding, String data) throws StartChannelException {
        if (encryptionMust && !channel.getSession().getTuningProperties().getEncrypted()) {
            throw new StartChannelException(451, BeepcoreMsg.SECURE_SESSION_REQUIRED.getInfaMessage().getMessage());
        }
        if (authenticator == null) {
            throw new StartChannelException(AUTHENTICATOR_NOT_AVAILABLE, "no authenticator is available");
        }
        String[] fields = data.split(SEPARATOR, -1);
        AuthenticationInfo info = fields.length == 1
                ? authenticator.authenticateCredential(fields[0])
                : authenticator.authenticateUser(fields[0], fields[1], fields[2]);
        if (info == null) {
            throw new StartChannelException(AUTHENTICATION_FAILED,
                    fields.length == 1 ? "the credential was refused" : "user " + fields[1] + " was refused");
        }
        channel.getSession().setPeerCredential(new SessionCredential(info, info.getCredential()));
        channel.getSession().getTuningProperties().setAuthenticated();
        channel.setStartData(info.getCredential());
    }

    public void closeChannel(Channel channel) {
    }

    public void authenticateUser(Session session, String namespace, String username, String password)
            throws SASLException {
        authenticate(session, namespace + SEPARATOR + username + SEPARATOR + password);
    }

    public void authenticateCredential(Session session, String credential) throws SASLException {
        authenticate(session, credential);
    }

    private void authenticate(Session session, String data) throws SASLException {
        try {
            Channel channel = session.startChannel(URI, false, data);
            session.setLocalCredential(new SessionCredential(null, channel.getStartData()));
            session.getTuningProperties().setAuthenticated();
        } catch (StartChannelException e) {
            if (e.getCode() == AUTHENTICATOR_NOT_AVAILABLE) {
                throw new SASLAuthenticatorNotAvailableException(e.getMessage());
            }
            throw new SASLException(e.getMessage());
        } catch (BEEPException e) {
            throw new SASLException(e.getMessage());
        }
    }
}
