/*
 * Checks that PipeInputStream answers a TimeoutException from its pipe stream with -1 for that
 * read and still delivers later chunks. The stub hands out {1, 2}, then a timeout, then {3} on
 * every later read.
 */
package com.belmemex.p2ptl.querypipe.stream;

import static org.junit.Assert.assertEquals;

import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.TimeoutException;

import org.junit.Test;

public class PipeInputStreamTest {

	@Test
	public void readAfterATimeoutGoesOnWithTheNextChunk() throws Exception {
		PipeInputStream in = new PipeInputStream(new IPipeStream() {
			private int reads = 0;
			public byte[] read() throws TimeoutException {
				switch (reads++) {
				case 0: return new byte[] {1, 2};
				case 1: throw new TimeoutException();
				default: return new byte[] {3};
				}
			}
			public String getStreamId() { return "INPUTSTREAM"; }
			public IPipe getPipe() { return null; }
			public void write(byte[] p_message, int p_offset, int p_len) {}
			public void close() {}
			public void open() {}
		});

		assertEquals(1, in.read());
		assertEquals(2, in.read());
		// Here -1 marks the timeout, not a final end of the stream.
		assertEquals(-1, in.read());
		assertEquals(3, in.read());
	}
}
