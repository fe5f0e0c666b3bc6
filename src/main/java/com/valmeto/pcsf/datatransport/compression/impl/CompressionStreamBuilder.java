package com.valmeto.pcsf.datatransport.compression.impl;

import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;
import com.valmeto.pcsf.datatransport.compression.CompressionProtocol;
import com.valmeto.pcsf.datatransport.impl.DtfMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * 
 * Utility class for building streams with or without compression enabled
 *
 */
public class CompressionStreamBuilder {

    /**
     * Constructs an OutputStream from the given arguments
     *
     * @param os            Underlying OutputStream
     * @param config        Compression configuration
     * @return  OutputStream
     * @throws DataTransportException
     * 
     */
    public static OutputStream buildOutputStream(
	    OutputStream os, CompressionConfiguration config)
	throws DataTransportException {
	OutputStream cOut = os;

	// Only ZLIB wraps the stream. A null config or any other protocol hands back the caller's
	// stream unchanged, so the result is never null when os is not null.
	if (config != null && 
	        CompressionProtocol.ZLIB.equals(config.getCompressionProtocol())) {	    
	    try {
		// The block buffer size comes from the configuration. The input side wraps only when ZLIB
		// is configured, so both ends must use the same protocol setting or the reader sees raw
		// compressed bytes.
		cOut = new CompressedBlockOutputStream(os,
			config.getCompressionBufferSize().value(), Deflater.BEST_COMPRESSION, Deflater.DEFAULT_STRATEGY);
	    } catch (IOException e) {
		// Failure to build the wrapper is reported as a serialization error, keeping the cause.
		throw new DataTransportException(e,
			DtfMsg.ERROR_IN_SERIALIZATION_msg, e.getMessage());
	    }
	}
	return cOut;
    }

    /**
     * Constructs an InputStream from the given arguments
     *
     * @param is            Underlying InputStream
     * @param config        Compression configuration
     * @return  InputStream
     * @throws DataTransportException
     * 
     */    
    public static InputStream buildInputStream(
	    InputStream is, CompressionConfiguration config)
    throws DataTransportException {
        InputStream cIn = is;
        
        // The rule matches buildOutputStream: only ZLIB decompresses, and a null config passes the
        // stream through.
        if (config != null && 
                CompressionProtocol.ZLIB.equals(config.getCompressionProtocol())) {
            try {
                cIn = new CompressedBlockInputStream(is);
            } catch (IOException e) {
                throw new DataTransportException(e,
                	DtfMsg.ERROR_IN_SERIALIZATION_msg, e.getMessage());
            }
        }
        return cIn;
    }
}
