/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile;

import java.util.Properties;

/**
 * The settings a profile is initialised with.
 */
public class ProfileConfiguration extends Properties {
    private static final long serialVersionUID = 1L;

    public ProfileConfiguration() {
        super();
    }

    public ProfileConfiguration(Properties defaults) {
        super(defaults);
    }
}
