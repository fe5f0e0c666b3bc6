package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.framework.utils.TimeoutKeeper;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportMessage;
import com.valmeto.pcsf.datatransport.ReplyBuffer;
import com.valmeto.pcsf.datatransport.SessionClosedException;
import com.valmeto.pcsf.datatransport.TimeoutException;
import com.valmeto.pcsf.datatransport.compression.CompressionConfiguration;
import com.valmeto.pcsf.datatransport.compression.impl.CompressionStreamBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.BEEPTimeoutException;
import org.beepcore.beep.lib.InterruptibleReply;

/**
 * ReplyBufferImpl serves as a wrapper around the BEEP Reply class. It delegates
 * all hasNext() calls to beepReply but implements its own getNextReply() method
 * to convert the raw bytes to a DataTransportMessage.
 */
public class ReplyBufferImpl implements ReplyBuffer {

    /** Implementation class performing actual reply reads from peer */
    private InterruptibleReply beepReply;

    /** Helper to convert raw bytes to a message object */
    private NetworkSerializer serializer;

    /** CompressionConfiguration contains all compression related settings */
    private CompressionConfiguration compressionConfiguration;
    
    /**Executor Service for tasks related to timeout for responses*/
    private ExecutorService executorService;
    
    /**Class implementing Callable which is passed to execService to execute asynchronously*/
    private class AsyncMessageReceiver implements Callable<DataTransportMessage>
    {
        /**
         * Deserialization runs on the executor so the caller can bound its wait with a timeout.
         */
        private final InputStream in;
        
        public AsyncMessageReceiver(InputStream in)
        {
            this.in = in;
        }

        @Override
        public DataTransportMessage call() throws DataTransportException {
            return serializer.deserializeMessage(in);
        }
    }

    /**
     * Initialize a new ReplyBufferImpl
     *
     * @param beepReply
     *            Underlying BEEP library reply to wrap
     * @param serializer
     *            message object and raw byte converter
     * @param executor
     * 		      ExecutorService for asynchronous recv tasks
     * @param compressionConfiguration
     *            compression settings for incoming replies
     */
    protected ReplyBufferImpl(InterruptibleReply beepReply,
                              NetworkSerializer serializer, Executor executor,
                              CompressionConfiguration compressionConfiguration) {
        super();
        this.beepReply = beepReply;
        // The executor must be an ExecutorService, or construction fails with ClassCastException.
        this.executorService = (ExecutorService) executor;
        this.serializer = serializer;
        this.compressionConfiguration = compressionConfiguration;
    }

    /**
     * Initialize a new ReplyBufferImpl
     *
     * @param beepReply
     *            Underlying BEEP library reply to wrap
     * @param serializer
     *            message object and raw byte converter
     * @param compressionConfiguration
     *            compression settings for incoming replies
     */
    protected ReplyBufferImpl(InterruptibleReply beepReply,
                              NetworkSerializer serializer,
                              CompressionConfiguration compressionConfiguration) {
        // executorService stays null here, so this instance must only be read when TimeoutKeeper
        // reports no remaining time.
        super();
        this.beepReply = beepReply;
        this.serializer = serializer;
        this.compressionConfiguration = compressionConfiguration;
    }    

    /**
     * Returns the next reply from the underlying BEEPLibrary reply and
     * converts the data to a DataTransportMessage.
     *
     * @return the next reply
     * @throws  DataTransportException
     *              thrown when an error occurs during deserialization of
     *              the raw byte array
     */
    public DataTransportMessage getNextReply()
        throws DataTransportException
    {
        return getNextReply(0);
    }

    /**
     * Returns the next reply from the underlying BEEPLibrary reply and
     * converts the data to a DataTransportMessage.
     *
     * @param responseTimeout time to wait for the start of the reply
     *
     * @return the next reply
     * @throws  DataTransportException
     *              thrown when an error occurs during deserialization of
     *              the raw byte array
     */
    public DataTransportMessage getNextReply(long responseTimeout)
        throws DataTransportException
    {
        InputStream in = null;
        try
        {
            in = beepReply.getNextReply(responseTimeout).getDataStream().getInputStream();
        }
        catch (BEEPTimeoutException bte)
        {
            // This timeout covers waiting for the reply to start. A slow body is reported
            // separately below.
            throw new TimeoutException(bte,
                                       DtfMsg.TIMED_OUT_RECV_REPLY_START_msg,
                                       bte.getMessage());
        }
        catch (BEEPInterruptedException bie)
        {
            throw new SessionClosedException(bie,
                                             DtfMsg.RECEIVE_INTERRUPTED_SESSION_CLOSED); 
        }

        // A null result means no deadline. Otherwise the value is the milliseconds left for this
        // call.
        Long remainingTime = TimeoutKeeper.updateAndGetRemainingTime();
        if (remainingTime == null) // No Timeout set, do it in current thread
        {
            // With no deadline, reading happens on the calling thread and can block for as long as
            // the body takes.
            return serializer.deserializeMessage(CompressionStreamBuilder.buildInputStream(in, compressionConfiguration));
        }
        else
        {
            DataTransportMessage message = null;
            boolean timedOut = false,  gotException = false, interrupted = false;
            FutureTask<DataTransportMessage> futureRecvTask = 
                new FutureTask<DataTransportMessage>(new AsyncMessageReceiver(
                    CompressionStreamBuilder.buildInputStream(in, compressionConfiguration)));
            // The executor must be set whenever TimeoutKeeper reports a deadline.
            executorService.execute(futureRecvTask);
            Exception ex = null;
            try{
                // Waits at most the remaining time, in milliseconds, for the whole body to be
                // read.
                message = futureRecvTask.get(remainingTime, TimeUnit.MILLISECONDS);
            }
            catch (java.util.concurrent.TimeoutException toe)
            {
                ex = toe;
                timedOut = true;
            }
            catch (ExecutionException ee)
            {
                ex = ee;
                gotException = true;
            }
            catch (InterruptedException ie)
            {
                ex = ie;
                interrupted = true;
                try
                {
                    in.close();
                }
                catch (IOException e){}// ignored, the task is cancelled next
                futureRecvTask.cancel(true);
                Thread.currentThread().interrupt();
            }
            if (timedOut)
            {
                try
                {
                    // Closes the reply stream before cancelling the task, which also interrupts
                    // the worker. Close errors are ignored because the task is cancelled
                    // regardless.
                    in.close();
                }
                catch (IOException e){}// ignored, the task is cancelled next
                futureRecvTask.cancel(true);
                // Reported in whole seconds, so 2500 ms remaining shows as 2.
                throw new TimeoutException(DtfMsg.TIMED_OUT_RECV_REPLY_COMPLETE_msg, 
                                           remainingTime/1000);
            }
            else if (gotException || interrupted)
            {
                // A DataTransportException thrown by deserializeMessage reaches the caller only as
                // the cause inside ExecutionException.
                throw new DataTransportException(DtfMsg.ERROR_IN_ASYNC_REPLY_RECV_msg, ex); 
            }
            return message;
        }
    }

    /**
     * Returns true if there are more reply messages available on the wire.
     * This method can be used to determine that there are no more messages from
     * the other end so that the caller does not block after all the replies have
     * been received.
     *
     * @return true if there are more replies to be received from the peer.
     *
     * @throws DataTransportException
     */
    public boolean hasNext()
    		throws DataTransportException
    {
        boolean result = false;
		try {
			// BEEP timeouts and interruptions map to the same exceptions as in getNextReply.
			result = beepReply.hasNext();
		} catch (BEEPTimeoutException bte) {
			throw new TimeoutException(bte,
									DtfMsg.TIMED_OUT_RECV_REPLY_START_msg,
									bte.getMessage());
		} catch (BEEPInterruptedException bie) {
			throw new SessionClosedException(bie,
											 DtfMsg.RECEIVE_INTERRUPTED_SESSION_CLOSED);  //$NON-NLS-1$
		}

        return result;
    }

    /**
     * This method is similar to the hasNext() method, except that this method
     * allows the caller to specify a timeout.  This method would
     * block until a message is fetched or the timeout occurs.
     *
     * @param timeout a <code>long</code> value specifying the time to
     *			      wait for the message.
     *
     * @return <code>true</code> true if there are more messages; otherwise
     *			     <code>false</code>.
     *
     * @exception DataTransportException
     */
    public boolean hasNext(long timeout)
    	throws DataTransportException
    {
        boolean result = false;
		try {
			result = beepReply.hasNext(timeout);
		} catch (BEEPTimeoutException bte) {
			throw new TimeoutException(bte,
									DtfMsg.TIMED_OUT_RECV_REPLY_START_msg,
									bte.getMessage());
		} catch (BEEPInterruptedException bie) {
			throw new SessionClosedException(bie,
											 DtfMsg.RECEIVE_INTERRUPTED_SESSION_CLOSED); 
		}

        return result;
    }

    /**
     * Returns the current number of replies available in the reply buffer.
     *
     * @return a <code>int</code> value indicating the current number of
     *             replies available in the reply buffer.
     */
    public int size()
    {
        return beepReply.size();
    }
}
