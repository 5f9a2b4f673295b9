/*
 * Checks that PieceUtils.getFullOffset returns a long offset beyond the int range for a high
 * piece, and that FetchRawData copies the requested slice of an array.
 */
package com.belmemex.p2prs.fetch;

import static org.junit.Assert.assertEquals;

import com.belmemex.p2prs.fetch.message.FetchRawData;
import com.belmemex.p2prs.fetch.utils.PieceUtils;

import org.junit.Test;

public class PieceUtilsTest {

	@Test
	public void offsetOfAHighPieceInAFileOverTwoGigabytes() {
		// 1 MB pieces, piece 3000 starts at 2999 MB
		assertEquals(2999L * 1048576L + 10L, PieceUtils.getFullOffset(1048576, 3000, 10));
	}

	@Test
	public void rawDataCopiesFromTheGivenOffset() {
		// Offset 2 and length 2 of {1,2,3,4,5} give {3,4}.
		FetchRawData d = new FetchRawData(new byte[] {1, 2, 3, 4, 5}, 2, 2, false);
		assertEquals(2, d.getData().length);
		assertEquals(3, d.getData()[0]);
		assertEquals(4, d.getData()[1]);
	}
}
