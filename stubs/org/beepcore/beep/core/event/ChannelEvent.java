/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core.event;

import java.util.EventObject;

import org.beepcore.beep.core.Channel;

/**
 * A channel started or closed; the source is the Channel.
 */
public class ChannelEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ChannelEvent(Channel channel) {
        super(channel);
    }
}
