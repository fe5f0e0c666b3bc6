/*
 * Converts DataTransportMessages to and from bytes by writing the message's class name followed by
 * the message's own serialized body, and reading them back in the same order. The wire format is
 * chosen on every call from the serializer system property: unset or empty selects IMF binary
 * streams, and any other value selects DataOutputStream/DataInputStream with a length-prefixed
 * string written by writeString and read by readString. On the read side the class name is loaded
 * reflectively and instantiated. Any class-loading, instantiation or body failure drains the input
 * before the exception propagates.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.imf.io.IMFBinaryInputStream;
import com.valmeto.imf.io.IMFBinaryOutputStream;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Handles serialization and deserialization of incoming DataTransportMessages to
 * a binary format for transport over the network.
 */

public class NetworkSerializer {

    /*
     * When set, the plain data stream format is used instead of IMF
     * serialization. Both peers must use the same format.
     */
    public static String SERLIAZER_PROPERTY = "com.valmeto.isp.frameworks.servicesframework.serializer";

    /**
     * Per-instance logger named after the runtime class; only drain writes to it.
     */
    private final Logger LOG4J_LOGGER = Logger.getLogger(getClass());

    /**
     * Writes a DataTransportMessage to a certain format over the network. Defaults
     * to using the IMFSerializer.
     *
     * @param message DataTransportMessage to serialize
     * @param outStream The OutputStream to write to
     *
     * @throws DataTransportException Thrown when an error occurs during serialization
     */

    protected void serializeMessage(DataTransportMessage message,
                                    OutputStream outStream)
        throws DataTransportException
    {
        // The fully qualified class name is sent ahead of the body so the reader can instantiate
        // the matching type.
        String className = message.getClass().getName();

        OutputStream stream = null;

        // use IMF serialization if the serializer property is not set,
        // otherwise use the plain data stream format
        String serializer = System.getProperty(SERLIAZER_PROPERTY);
        if (serializer == null || serializer.length() == 0)
        {
            IMFBinaryOutputStream imfOutStream = new IMFBinaryOutputStream(
                outStream);
            // The wrapper itself is later handed to message.serialize, so the body goes through
            // the same stream object as the class name.
            stream = imfOutStream;
            try {
                imfOutStream.writeString(className);
            } catch (com.valmeto.imf.io.IOException e) {
                throw new DataTransportException(e,
                                                 DtfMsg.ERROR_IN_SERIALIZATION_msg,
                                                 e.getMessage()); 
            }
        }
        else
        {
            DataOutputStream dataOut = new DataOutputStream(outStream);
            stream = dataOut;
            try {
				writeString(className, dataOut);
			} catch (IOException e) {
                throw new DataTransportException(e,
                                                 DtfMsg.ERROR_IN_SERIALIZATION_msg,
                                                 e.getMessage()); 
			}
        }

        // Messages write their own body; a DataTransportException thrown here propagates without
        // the flush below.
        message.serialize(stream);
        
        try {
            // Pushes bytes buffered in the wrapper through to outStream; nothing is closed, so
            // outStream stays open for the caller.
            stream.flush();
        } catch (IOException e) {
            throw new DataTransportException(e,
                                             DtfMsg.ERROR_IN_SERIALIZATION_msg,
                                             e.getMessage()); 
        }
    }

    /**
     * Reads a serialized DataTransportMessage from a certain format.  Defaults
     * to using the IMFSerializer.
     *
     * @param inStream InputStream to read from
     *
     * @return An appropriate implementation of DataTransportMessage
     *
     * @throws DataTransportException Thrown if an error is encountered during
     *                                the deserialization process
     */
    protected DataTransportMessage deserializeMessage(InputStream inStream)
        throws DataTransportException
    {
        DataTransportMessage result = null;

        InputStream stream = null;
        String className = null;

        // use IMF deserialization if the serializer property is not set
        String serializer = System.getProperty(SERLIAZER_PROPERTY);
        if (serializer == null || serializer.length() == 0)
        {
            try
            {
                IMFBinaryInputStream imfInStream = new IMFBinaryInputStream(
                    inStream);
                stream = imfInStream;
                className = imfInStream.readString();
            } catch (com.valmeto.imf.io.IOException e)
            {
                // Any IMF failure while reading the class name is reported as a version mismatch,
                // without the underlying message text.
                throw new DataTransportException(e,
                                                 DtfMsg.ERROR_IN_DESERIALIZATION_VER_MISMATCH); 
            }
        }
        else
        {
            try {
                DataInputStream dataIn = new DataInputStream(inStream);
                stream = dataIn;
                className = readString(dataIn);
            } catch (IOException e) {
                throw new DataTransportException(e,
                                                 DtfMsg.ERROR_IN_DESERIALIZATION_msg,
                                                 e.getMessage());
            }
        }

        try {
        	ClassLoader classloader = null;
        	Class<?> classDefinition = null;
        	try
        	{
        		// The thread context loader is tried first; if there is none, the loader of
        		// NetworkSerializer is used instead.
        		classloader = Thread.currentThread()
        										.getContextClassLoader();
        		if (classloader == null)
        		{
        			classloader = NetworkSerializer.class
        								.getClassLoader();
        		}

        		classDefinition = classloader
        							.loadClass(className);
        	}
        	catch (ClassNotFoundException e)
        	{
        		// Retry with this class's own loader; a second ClassNotFoundException reaches the
        		// outer catch.
        		classDefinition = NetworkSerializer.class
        				.getClassLoader().loadClass(className);
        	} 
        	
        	// A class that loads but is not a DataTransportMessage is reported the same way as a
        	// missing class.
        	if (!DataTransportMessage.class.isAssignableFrom(classDefinition))
        	{
        		throw new ClassNotFoundException(className);
        	}
        	
            // Needs an accessible no-argument constructor, otherwise IllegalAccessException or
            // InstantiationException is raised.
            result = (DataTransportMessage) classDefinition.newInstance();
            // Reads the body from the same wrapper that read the class name, so it continues right
            // after the name.
            result.deserialize(stream);
        } catch (ClassNotFoundException e) {
        	// Reads the rest of inStream to its end before throwing, so the unread body is not
        	// left in the stream.
        	drain(inStream);
            throw new DataTransportException(e,
                                             DtfMsg.ERROR_IN_DESERIALIZATION_msg,
                                             e.getMessage());
        } catch (IllegalAccessException e) {
        	drain(inStream);
            throw new DataTransportException(e,
                                             DtfMsg.ERROR_IN_DESERIALIZATION_msg,
                                             e.getMessage());
        } catch (InstantiationException e) {
        	drain(inStream);
            throw new DataTransportException(e,
                                             DtfMsg.ERROR_IN_DESERIALIZATION_msg,
                                             e.getMessage());
        }
        catch (DataTransportException dte)
        {
        	drain(inStream);
        	throw dte;
        }

        return result;
    }

    /**
     * Reads and discards single bytes until end of stream; an IOException stops the loop and is
     * only logged, not thrown.
     */
    private void drain(InputStream inputStream) throws DataTransportException
    {
    	try {
			while (inputStream.read() != -1)
			{
				
			}
		} catch (IOException e) {
			LOG4J_LOGGER.error(DtfMsg.getText(DtfMsg.ERROR_IN_DESERIALIZATION_msg, e.getMessage()));
		}
    }
    
    
    /**
     * Encodes each char on its own: 0x01..0x7F take one byte, 0x00 and 0x80..0x7FF take two, all
     * others three, so len*3 bounds the buffer. For example 'é' (0xE9) becomes 0xC3 0xA9 with a
     * length prefix of 2. A null string writes only a zero length, which readString returns as an
     * empty string.
     */
    private void writeString(String string, DataOutputStream output)
    throws IOException
    {
	if (string != null) {
	    int len = string.length();
	    int maxLen = len * 3;
	    byte buf[] = new byte[maxLen];
	    int pos = 0;
	    int i;
	    
	    for (i = 0; i < len; i++) {
		char c = string.charAt(i);
		
		if (c >= 0x01 && c <= 0x7F) {
		    buf[pos++] = (byte)c;
		} else if (c == 0x00 || (c >= 0x80 && c <= 0x7FF)) {
		    buf[pos++] = (byte)(0xC0 | (0x1F & (c >> 6)));
		    buf[pos++] = (byte)(0x80 | (0x3F & c));
		} else {
		    buf[pos++] = (byte)(0xE0 | (0x0F & (c >> 12)));
		    buf[pos++] = (byte)(0x80 | (0x3F & (c >> 6)));
		    buf[pos++] = (byte)(0x80 | (0x3F & c));
		}
	    }
	    
	    output.writeInt(pos);
	    output.write(buf, 0, pos);
	} else {
	    output.writeInt(0);
	}
    }
    
    
    private String readString(DataInputStream input)
    throws IOException
    {
	/* Upper limit on the string length accepted from the stream. */
	final int MAXSTRLEN = 1024 * 1000;
	
	// The four-byte length written by writeString counts encoded bytes, not chars.
	int numberOfBytes = input.readInt();
	
	// Counts that are negative or above 1,024,000 are rejected before the buffer is allocated.
	if (numberOfBytes < 0 || numberOfBytes > MAXSTRLEN) {
	    throw new IOException
		(DtfMsg.BAD_STRING_LENGTH_strlen.getInfaMessage(numberOfBytes).getMessage());
	}
	
	byte buf[] = new byte[numberOfBytes];
	int pos = 0;
	
	// read may return fewer bytes than asked, so the loop repeats until buf holds all
	// numberOfBytes; a result of -1 means the stream ended early.
	while (pos < numberOfBytes) {
	    int nbytes =
		input.read(buf, pos, numberOfBytes - pos);

	    if (nbytes < 0) {
		throw new IOException(DtfMsg.PREMATURE_EOF.getInfaMessage().getMessage());
	    }

	    pos += nbytes;
	}
	
	return new String(buf, 0, numberOfBytes, "UTF-8");
    }

}
