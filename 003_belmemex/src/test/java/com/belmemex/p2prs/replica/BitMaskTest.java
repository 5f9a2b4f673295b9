/*
 * Checks BitMask's string form of one '0' or '1' per piece, its parse by fromString, and that
 * setBitSet stores a copy instead of the caller's BitSet.
 */
package com.belmemex.p2prs.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

public class BitMaskTest {

	@Test
	public void stringFormHasOneCharacterPerPieceEvenWithNoPieceHeld() {
		// A BitSet with no bit set has length 0, so "0000" shows the width comes from the piece
		// count 4, not from the bits.
		BitMask mask = new BitMask(4);
		assertEquals("0000", mask.toString());
		mask.getBitSet().set(0, 4, true);
		assertEquals("1111", mask.toString());
		mask.getBitSet().set(0, 4, false);
		assertEquals("0000", mask.toString());
	}

	@Test
	public void storedFormReadsBackToTheSamePieces() {
		BitMask mask = BitMask.fromString("0110");
		assertFalse(mask.getBitSet().get(0));
		assertTrue(mask.getBitSet().get(1));
		assertTrue(mask.getBitSet().get(2));
		assertFalse(mask.getBitSet().get(3));
		assertEquals("0110", mask.toString());
		// the column default
		assertEquals(0, BitMask.fromString("0").getBitSet().cardinality());
	}

	@Test
	public void setBitSetKeepsACopySoHoldersDoNotShareTheirPieces() {
		BitSet all = new BitSet();
		all.set(0, 3);
		BitMask first = new BitMask(3);
		BitMask second = new BitMask(3);
		first.setBitSet(all);
		second.setBitSet(all);
		// Clearing bit 1 of first leaves second at "111", so each mask kept its own copy of all.
		first.getBitSet().clear(1);
		assertEquals("101", first.toString());
		assertEquals("111", second.toString());
	}
}
