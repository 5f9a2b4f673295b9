package com.belmemex.diff;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Computes the delta between a source file and a modified (target) file in the GDIFF format that
 * {@link Patch#applyDelta(File, File, File)} applies: the five-byte header D1 FF D1 FF 04, then
 * commands that either append literal bytes (1..246, 247, 248) or copy a range of the source
 * (249..255), and a closing 0.
 * <p>
 * Matches are found the way rsync does: the source is cut into blocks of BLOCK_SIZE bytes whose
 * rolling hashes are indexed, and every window of the target is looked up in that index; a found
 * block is verified and extended in both directions.
 */
public class Diff {

    /**
     * Length of the indexed source blocks, and so the shortest copied range.
     */
    private static final int BLOCK_SIZE = 16;

    /**
     * Multiplier of the rolling hash.
     */
    private static final int PRIME = 31;

    /**
     * How many candidate blocks with the same hash are verified at one target position.
     */
    private static final int MAX_CANDIDATES = 32;

    /**
     * Longest literal run of one 247 command (its length is an unsigned short).
     */
    private static final int MAX_SHORT_LITERAL = 0xFFFF;

    /**
     * Longest literal run given by the command byte itself.
     */
    private static final int MAX_INLINE_LITERAL = 246;

    public static void computeDiff(File source, File target, File delta) throws IOException {
        byte[] src = Files.readAllBytes(source.toPath());
        byte[] tgt = Files.readAllBytes(target.toPath());

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(delta)));
        try {
            // magic and version
            out.writeByte(0xD1);
            out.writeByte(0xFF);
            out.writeByte(0xD1);
            out.writeByte(0xFF);
            out.writeByte(0x04);

            writeCommands(src, tgt, out);

            // end of the delta
            out.writeByte(0);
        } finally {
            out.close();
        }
    }

    private static void writeCommands(byte[] src, byte[] tgt, DataOutputStream out) throws IOException {
        int blocks = src.length / BLOCK_SIZE;
        if (blocks == 0 || tgt.length < BLOCK_SIZE) {
            writeLiteral(tgt, 0, tgt.length, out);
            return;
        }

        // hash table over the source blocks: head[bucket] is the first block, next[] chains them
        int tableSize = Integer.highestOneBit(blocks) << 1;
        int mask = tableSize - 1;
        int[] head = new int[tableSize];
        int[] next = new int[blocks];
        Arrays.fill(head, -1);
        // later blocks are inserted first so that each chain lists blocks in source order
        for (int b = blocks - 1; b >= 0; b--) {
            int bucket = hash(src, b * BLOCK_SIZE) & mask;
            next[b] = head[bucket];
            head[bucket] = b;
        }

        // PRIME^(BLOCK_SIZE-1), the weight of the byte leaving the window
        int outWeight = 1;
        for (int i = 1; i < BLOCK_SIZE; i++)
            outWeight *= PRIME;

        int literalStart = 0;
        int pos = 0;
        int h = hash(tgt, 0);
        int last = tgt.length - BLOCK_SIZE;

        while (pos <= last) {
            int bestOffset = -1;
            int bestLength = 0;
            int tries = 0;
            for (int b = head[h & mask]; b >= 0 && tries < MAX_CANDIDATES; b = next[b], tries++) {
                int offset = b * BLOCK_SIZE;
                int length = matchLength(src, offset, tgt, pos);
                if (length >= BLOCK_SIZE && length > bestLength) {
                    bestLength = length;
                    bestOffset = offset;
                }
            }

            if (bestOffset < 0) {
                if (pos < last)
                    h = (h - (tgt[pos] & 0xFF) * outWeight) * PRIME + (tgt[pos + BLOCK_SIZE] & 0xFF);
                pos++;
                continue;
            }

            // take back pending literal bytes that also precede the match in the source
            int start = pos;
            while (start > literalStart && bestOffset > 0 && src[bestOffset - 1] == tgt[start - 1]) {
                start--;
                bestOffset--;
                bestLength++;
            }

            writeLiteral(tgt, literalStart, start - literalStart, out);
            writeCopy(bestOffset, bestLength, out);

            pos = start + bestLength;
            literalStart = pos;
            if (pos <= last)
                h = hash(tgt, pos);
        }

        writeLiteral(tgt, literalStart, tgt.length - literalStart, out);
    }

    /**
     * Hash of the BLOCK_SIZE bytes at from.
     */
    private static int hash(byte[] data, int from) {
        int h = 0;
        for (int i = from; i < from + BLOCK_SIZE; i++)
            h = h * PRIME + (data[i] & 0xFF);
        return h;
    }

    /**
     * Number of equal bytes of src from srcPos and tgt from tgtPos.
     */
    private static int matchLength(byte[] src, int srcPos, byte[] tgt, int tgtPos) {
        int length = 0;
        while (srcPos + length < src.length && tgtPos + length < tgt.length
                && src[srcPos + length] == tgt[tgtPos + length])
            length++;
        return length;
    }

    /**
     * Appends len bytes of data from the given position as literal commands.
     */
    private static void writeLiteral(byte[] data, int from, int len, DataOutputStream out) throws IOException {
        while (len > 0) {
            int chunk;
            if (len <= MAX_INLINE_LITERAL) {
                chunk = len;
                out.writeByte(chunk);
            } else {
                chunk = Math.min(len, MAX_SHORT_LITERAL);
                out.writeByte(247);
                out.writeShort(chunk);
            }
            out.write(data, from, chunk);
            from += chunk;
            len -= chunk;
        }
    }

    /**
     * Writes a copy command with the shortest encoding for offset and length.
     */
    private static void writeCopy(long offset, int len, DataOutputStream out) throws IOException {
        if (offset <= 0xFFFF) {
            if (len <= 0xFF) {
                out.writeByte(249);
                out.writeShort((int) offset);
                out.writeByte(len);
            } else if (len <= 0xFFFF) {
                out.writeByte(250);
                out.writeShort((int) offset);
                out.writeShort(len);
            } else {
                out.writeByte(251);
                out.writeShort((int) offset);
                out.writeInt(len);
            }
        } else if (offset <= Integer.MAX_VALUE) {
            if (len <= 0xFF) {
                out.writeByte(252);
                out.writeInt((int) offset);
                out.writeByte(len);
            } else if (len <= 0xFFFF) {
                out.writeByte(253);
                out.writeInt((int) offset);
                out.writeShort(len);
            } else {
                out.writeByte(254);
                out.writeInt((int) offset);
                out.writeInt(len);
            }
        } else {
            out.writeByte(255);
            out.writeLong(offset);
            out.writeInt(len);
        }
    }
}
