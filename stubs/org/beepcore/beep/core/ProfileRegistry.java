/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The profiles a session offers, by URI. Each session works on its own copy, so changing one
 * session's profiles leaves the others alone. The stand-in keeps no tuning requirements.
 */
public class ProfileRegistry {
    private final Map<String, StartChannelListener> listeners = new ConcurrentHashMap<>();

    public ProfileRegistry() {
    }

    ProfileRegistry(ProfileRegistry registry) {
        listeners.putAll(registry.listeners);
    }

    public void addStartChannelListener(String uri, StartChannelListener listener,
            SessionTuningProperties tuning) {
        listeners.put(uri, listener);
    }

    public StartChannelListener getStartChannelListener(String uri) {
        return listeners.get(uri);
    }

    public StartChannelListener getStartChannelListener(SessionTuningProperties tuning, String uri) {
        return getStartChannelListener(uri);
    }

    List<String> getAdvertisedProfiles(Session session) throws BEEPException {
        List<String> uris = new ArrayList<>();
        for (Map.Entry<String, StartChannelListener> entry : listeners.entrySet()) {
            if (entry.getValue().advertiseProfile(session)) {
                uris.add(entry.getKey());
            }
        }
        return uris;
    }
}
