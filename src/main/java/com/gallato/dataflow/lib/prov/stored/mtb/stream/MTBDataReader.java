/*
 * Reads a block stream from a URL on the thread that calls run, decoding each block and passing
 * its records to an IDataProviderCallback. run opens the connection, reads a BlockHeader, sends
 * the latest-data ids to readLatestData and the sequence ids to readSequenceData, skips other ids,
 * and reports progress from the bytes consumed against the content length. stop clears the
 * volatile isRunning flag, which the loop checks only between blocks, so a block that is being
 * read is finished first. However run exits, it closes the stream and then calls progress(1f) and
 * end() on the callback.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class MTBDataReader implements IStoredDataProviderAsync {
	
	private static final Logger LOGGER = Logger.getLogger(MTBDataReader.class);
    
    private final URL url;
    /**
     * Volatile so that a stop() called from another thread is seen by the reading loop.
     */
    private volatile boolean isRunning = false;
    /**
     * Opened by run and read by the two read helpers, which are only called while it is open.
     */
    private DataInputStream input;
    
    private IDataProviderCallback dataProviderCallback;

	public MTBDataReader(URL url, IDataProviderCallback dataProviderCallback) {
        this.url = url;
		this.dataProviderCallback = dataProviderCallback;
	}

    //-------------------------------------------------------------------------------------------------------------

    @Override
    public void stop() {
    	isRunning = false;
    }

	@Override
    public void run() {
        // Set at the start of run, so a stop() issued before run begins has no effect.
        isRunning = true;
        
        LOGGER.debug("BEGIN the MTB Reader thread");
        
        try {
        	LOGGER.debug("Opening " + url);
        	URLConnection connection = url.openConnection();
        	connection.setUseCaches(false);
        	
        	// The int content length is widened to long; -1 means the length is unknown.
        	long length = connection.getContentLength();
            input = new DataInputStream(new BufferedInputStream(connection.getInputStream()));

            long nread = 0L;
            // The loop ends on stop, when length bytes have been counted, or at end of stream
            // (the only end when the length is unknown, -1).
            while (isRunning && (length < 0 || nread < length)) {
            	BlockHeader header = new BlockHeader(input);
            	
            	switch(header.getId()) {
            	case Block.idEventRaceTypeLatest:
            		readLatestData(header);
            		break;
            	case Block.idEventTypeLatest:
            		readLatestData(header);
            		break;
            	case Block.idEventRaceTypeSequence:
            		readSequenceData(header);
            		break;
            	case Block.idEventTypeSequence:
            		readSequenceData(header);
            		break;
            	default:
            		// unknown block: skipped, so that the next header is read in step
            		input.skipBytes(header.getSize());
            	}
            	
            	// Counts the header plus the body; for example, a header size of 100 adds 108.
            	nread += BlockHeader.headerSize + header.getSize();
            	if (length > 0) {
            		// Fraction consumed; for example, length 1000 and nread 250 give 1 - 750/1000
            		// = 0.25. This is not reported when the length is 0 or unknown.
            		dataProviderCallback.progress(1f - (length - nread) / (float) length);
            	}
            	
            }

        } catch (EOFException e) {
        	// end of stream reached
        } catch (Exception e) {
        	// Any other failure, such as a corrupt record length, is only logged; a block cut
        	// short by the end of the stream ends in the EOFException branch above without a log
        	// entry.
        	LOGGER.error("Error reading the MTB", e);
        } finally {
        	if (input != null) {
        		try {
        			input.close();
        		} catch (IOException e) {
        			LOGGER.debug("Error closing the MTB stream");
        		}
        	}
        }

        LOGGER.debug("END worker thread");
        // Reached on every exit path (normal end, stop, EOF or error), so the callback always gets
        // a final progress and end.
        dataProviderCallback.progress(1f);
        dataProviderCallback.end();
        
    }
    
	//---------------------------------------------------------------------------------
    
    private void readSequenceData(BlockHeader header) throws IOException {
    	// The records are loaded so getData returns them; each is reported with only the block's
    	// type int, not its event or race ids.
    	SequenceDataBlock block = new SequenceDataBlock(input, header, true);
    	
    	for (DataSequenceTimeBytes data : block.getData())
    		dataProviderCallback.sequenceData(block.getTypeDescriptor().getType(), data);
    }

	private void readLatestData(BlockHeader header) throws IOException {
    	// Same flow as readSequenceData, but for latest-data records.
    	LatestDataBlock block = new LatestDataBlock(input, header, true);
    	
    	for (DataLatestBytes data : block.getData())
    		dataProviderCallback.latestData(block.getTypeDescriptor().getType(), data);
    }


    // --------------------------------------------------------------------------------------

}
