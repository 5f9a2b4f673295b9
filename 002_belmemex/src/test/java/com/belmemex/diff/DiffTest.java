package com.belmemex.diff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Diff writes a GDIFF delta that the existing Patch applies.
 */
public class DiffTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] roundTrip(byte[] source, byte[] target, File delta) throws IOException {
        File src = tmp.newFile();
        File tgt = tmp.newFile();
        File out = tmp.newFile();
        Files.write(src.toPath(), source);
        Files.write(tgt.toPath(), target);
        Diff.computeDiff(src, tgt, delta);
        Patch.applyDelta(src, delta, out);
        return Files.readAllBytes(out.toPath());
    }

    /**
     * An edited file (moved blocks, a changed byte, a long new run, a cut) is rebuilt exactly, and
     * the unchanged parts travel as copies, not as literal bytes.
     */
    @Test
    public void patchRebuildsEditedTarget() throws IOException {
        Random random = new Random(7);
        byte[] source = new byte[300000];
        random.nextBytes(source);
        byte[] inserted = new byte[70000];
        random.nextBytes(inserted);

        ByteArrayOutputStream target = new ByteArrayOutputStream();
        target.write(source, 150000, 100000);   // moved to the front, offset > 0xFFFF, length > 0xFFFF
        target.write(inserted, 0, inserted.length); // literal run longer than one 247 command
        byte[] head = new byte[1000];
        System.arraycopy(source, 0, head, 0, head.length);
        head[500] ^= 0x5A;                      // one changed byte in a copied region
        target.write(head, 0, head.length);
        target.write(source, 1000, 99000);      // the rest of the first part; 100000..150000 cut
        target.write(new byte[] { 1, 2, 3 }, 0, 3);

        File delta = tmp.newFile();
        byte[] expected = target.toByteArray();
        assertArrayEquals(expected, roundTrip(source, expected, delta));
        assertTrue("delta of " + delta.length() + " bytes", delta.length() < inserted.length + 1000);
    }

    /**
     * With nothing to copy (empty or tiny source, target shorter than a block) the delta holds
     * only literals, and an empty target gives an empty file.
     */
    @Test
    public void patchRebuildsTargetWithoutCommonBlocks() throws IOException {
        byte[] small = "short".getBytes("US-ASCII");
        byte[] other = "a longer target that shares nothing with the source".getBytes("US-ASCII");
        assertArrayEquals(other, roundTrip(new byte[0], other, tmp.newFile()));
        assertArrayEquals(small, roundTrip(other, small, tmp.newFile()));
        assertArrayEquals(new byte[0], roundTrip(other, new byte[0], tmp.newFile()));
    }

    /**
     * A delta cut off inside a literal block is refused rather than rebuilt with filler bytes.
     */
    @Test(expected = IOException.class)
    public void patchRefusesDeltaCutInsideLiteral() throws IOException {
        byte[] target = new byte[100];
        new Random(3).nextBytes(target);
        File src = tmp.newFile();
        File tgt = tmp.newFile();
        File delta = tmp.newFile();
        Files.write(tgt.toPath(), target);
        Diff.computeDiff(src, tgt, delta);
        byte[] bytes = Files.readAllBytes(delta.toPath());
        byte[] cut = new byte[bytes.length - 10];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        Files.write(delta.toPath(), cut);
        Patch.applyDelta(src, delta, tmp.newFile());
    }
}
