/*
 * Callback receiving the DataTransportSession being closed through onCloseSession.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.DataTransportSession;

public interface SessionShutdownHandler {
    void onCloseSession(DataTransportSession session);
}
