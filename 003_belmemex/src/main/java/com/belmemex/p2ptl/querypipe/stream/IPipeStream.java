/*
 * Contract for one named direction of a pipe: read hands back one whole message per call, write
 * sends a slice of an array, and close and open switch the stream off and back on. PipeStreamImpl
 * implements it, and the java.io adapters in this package wrap it.
 */
package com.belmemex.p2ptl.querypipe.stream;

import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeClosedException;
import com.belmemex.p2ptl.querypipe.QueryPipeException;
import com.belmemex.p2ptl.querypipe.ReaderNotFoundException;
import com.belmemex.p2ptl.querypipe.TimeoutException;

public interface IPipeStream {
	String getStreamId();
	IPipe getPipe();
	byte[] read() throws QueryPipeException, TimeoutException, PipeClosedException;
	void write(byte[] p_message, int p_offset, int p_len) throws QueryPipeException, TimeoutException, ReaderNotFoundException, PipeClosedException;
	void close() throws QueryPipeException, TimeoutException;
	void open() throws QueryPipeException; 
}
