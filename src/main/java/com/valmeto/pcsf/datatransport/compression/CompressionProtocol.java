package com.valmeto.pcsf.datatransport.compression;

/**
 * The compression applied to the messages of a channel.
 */
public enum CompressionProtocol {
    NONE,
    ZLIB
}
