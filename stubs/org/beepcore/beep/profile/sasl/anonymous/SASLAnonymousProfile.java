/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile.sasl.anonymous;

import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StartChannelListener;
import org.beepcore.beep.profile.Profile;
import org.beepcore.beep.profile.ProfileConfiguration;

/**
 * SASL ANONYMOUS: offered in the greeting; an anonymous peer has nothing to prove.
 */
public class SASLAnonymousProfile implements Profile, StartChannelListener {

    public StartChannelListener init(String uri, ProfileConfiguration config) {
        return this;
    }

    public boolean advertiseProfile(Session session) {
        return true;
    }

    public void startChannel(Channel channel, String encoding, String data) {
    }

    public void closeChannel(Channel channel) {
    }
}
