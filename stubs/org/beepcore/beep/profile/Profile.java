/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.StartChannelListener;

/**
 * A BEEP profile: init gives the listener that answers the peer's channel requests.
 */
public interface Profile {
    StartChannelListener init(String uri, ProfileConfiguration config) throws BEEPException;
}
