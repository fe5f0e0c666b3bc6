package com.valmeto.pcsf.datatransport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message sent over a channel. Implementations need a public no-argument constructor, as
 * NetworkSerializer creates them by reflection before calling deserialize.
 */
public interface DataTransportMessage {

    void serialize(OutputStream out) throws DataTransportException;

    void deserialize(InputStream in) throws DataTransportException;
}
