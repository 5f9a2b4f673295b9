/*
 * Checks how ReplicaInfo.calcPieceNbr splits a size into pieces: 1 MiB pieces up to 2048 of them,
 * 2 MiB pieces above that, and more than 2048 pieces once 2 MiB is the piece size. It also checks
 * that Ruid.newRuid leaves the thread's interrupt flag set.
 */
package com.belmemex.p2prs.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplicaInfoTest {

	private static final long MIB = 1024L * 1024L;

	private static ReplicaInfo sized(long size) {
		ReplicaInfo ri = new ReplicaInfo();
		ri.setSize(size);
		ri.calcPieceNbr();
		return ri;
	}

	@Test
	public void smallReplicaIsOnePieceOfTheSmallestSize() {
		ReplicaInfo ri = sized(200 * 1024);
		assertEquals(1, ri.getPieceNbr());
		assertEquals((int) MIB, ri.getPieceSize());
		assertEquals(0, sized(0).getPieceNbr());
	}

	@Test
	public void partialLastPieceCounts() {
		ReplicaInfo ri = sized(3 * MIB + 1);
		assertEquals(4, ri.getPieceNbr());
		assertEquals((int) MIB, ri.getPieceSize());
	}

	@Test
	public void pieceSizeDoublesToStayWithin2048Pieces() {
		ReplicaInfo limit = sized(2048 * MIB);
		assertEquals(2048, limit.getPieceNbr());
		assertEquals((int) MIB, limit.getPieceSize());

		// 3072 MiB would take 3072 pieces of 1 MiB, over 2048, so the piece size doubles: 3072 / 2
		// = 1536 pieces.
		ReplicaInfo big = sized(3072 * MIB);
		assertEquals(1536, big.getPieceNbr());
		assertEquals((int) (2 * MIB), big.getPieceSize());
	}

	@Test
	public void beyondTheLargestPieceSizeTheCountGrows() {
		// The piece size stays at 2 MiB, so 5000 / 2 = 2500 pieces.
		ReplicaInfo huge = sized(5000 * MIB);
		assertEquals((int) (2 * MIB), huge.getPieceSize());
		assertEquals(2500, huge.getPieceNbr());
		assertTrue(huge.getPieceNbr() > 2048);
	}

	@Test
	public void interruptDuringTheRuidWaitIsKept() {
		Thread.currentThread().interrupt();
		Ruid.newRuid();
		assertTrue(Thread.interrupted());
	}
}
