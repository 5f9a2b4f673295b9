package com.belmemex.p2prs.replica;

import java.util.BitSet;

/**
 * Which pieces of a replica a holder has: bit i stands for piece i+1. The string form, stored
 * in RADDRESSEE.BITMASK, has one character per piece, '1' for a piece held and '0' for one
 * missing.
 */
public class BitMask {

	/** Pieces held. */
	private BitSet bitSet;

	/** Number of pieces of the replica; the string form has at least this many characters. */
	private int nPieces;

	/**
	 * Empty mask of a replica with no known pieces.
	 */
	public BitMask() {
		this(0);
	}

	/**
	 * Mask of a replica with the given number of pieces, none of them held.
	 *
	 * @param nPieces number of pieces
	 */
	public BitMask(int nPieces) {
		this.nPieces = nPieces;
		this.bitSet = new BitSet(nPieces);
	}

	/**
	 * @return the live set of pieces held
	 */
	public BitSet getBitSet() {
		return bitSet;
	}

	/**
	 * Replaces the pieces held by a copy of the given set.
	 *
	 * @param bitSet the pieces held
	 */
	public void setBitSet(BitSet bitSet) {
		this.bitSet = (BitSet) bitSet.clone();
	}

	/**
	 * Reads the string form written by {@link #toString()}.
	 *
	 * @param mask one '0' or '1' per piece; null gives an empty mask
	 * @return the mask
	 */
	public static BitMask fromString(String mask) {
		if (mask == null) {
			return new BitMask();
		}
		mask = mask.trim();
		BitMask bitMask = new BitMask(mask.length());
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == '1') {
				bitMask.bitSet.set(i);
			}
		}
		return bitMask;
	}

	/**
	 * @return one '0' or '1' per piece, piece 1 first
	 */
	public String toString() {
		int length = Math.max(nPieces, bitSet.length());
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(bitSet.get(i) ? '1' : '0');
		}
		return sb.toString();
	}
}
