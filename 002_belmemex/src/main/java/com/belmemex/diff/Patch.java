/*
 * Rebuilds a modified file from a source file and a delta file. applyDelta checks a five-byte
 * header at the start of the delta, then reads one command byte at a time. Each command either
 * appends literal bytes taken from the delta itself (append) or copies a byte range of the source
 * at a given offset (copy), writing the results to the output in command order. The source is
 * opened for random access because copy commands may seek anywhere in it. main takes three paths
 * and refuses files larger than Integer.MAX_VALUE bytes before patching.
 */
package com.belmemex.diff;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Patch {
    private static final Log log = LogService.getLog(Patch.class);

    public static void applyDelta(File source, File delta, File modified) throws IOException {
        RandomAccessFile fromFile = null;
        DataOutputStream diffStream = null;
        DataInputStream deltaStream = null;
        try {
        fromFile = new RandomAccessFile (source, "r");
        diffStream = new DataOutputStream (new FileOutputStream (modified));
        deltaStream = new DataInputStream (new FileInputStream (delta));

        // Running tally of delta bytes consumed, starting with the five header bytes; for example,
        // a 249 command adds 4: one command byte, two offset bytes and one size byte.
        int commandSize = 0;

        // check magic 

        if ( deltaStream.readUnsignedByte() != 0xD1 ||
                deltaStream.readUnsignedByte() != 0xFF ||
                deltaStream.readUnsignedByte() != 0xD1 ||
                deltaStream.readUnsignedByte() != 0xFF ||
                deltaStream.readUnsignedByte() != 0x04 ) {


            fromFile.close ();
            deltaStream.close ();
            diffStream.close ();
            throw new IOException ("magic string not found, aborting!");

        } else {
            commandSize += 5;

            // Commands are processed until available() reports no more bytes; a command cut short
            // mid-way ends in an IOException from the read calls.
            while (deltaStream.available () > 0) {
                int readCount, size;
                long offset;
                int command = deltaStream.readUnsignedByte ();

                switch (command) {
                    case 0:
                        // no-op
                        break;

                    // Commands 1, 2 and 246 use the command byte itself as the count of literal
                    // bytes that follow, the same as the default case.
                    case 1:
                        append (1, deltaStream, diffStream);
                        commandSize += 2;
                        break;
                    case 2:
                        append (2, deltaStream, diffStream);
                        commandSize +=3;
                        break;
                    // A two-byte unsigned count follows, then that many literal bytes; for
                    // example, 0x01 0x2C appends the next 300 bytes and adds 3 + 300 to the tally.
                    case 247:
                        readCount = deltaStream.readUnsignedShort ();
                        append (readCount, deltaStream, diffStream);
                        commandSize += 3 + readCount;
                        break;

                    case 248:
                        // append xx bytes from the delta
                        readCount = deltaStream.readInt ();
                        append (readCount, deltaStream, diffStream);
                        commandSize += 5 + readCount;
                        break;
                    // Commands 249 to 255 differ only in field widths: the offset is always read
                    // before the size, and the size is the number of source bytes copied from that
                    // offset.
                    case 249:
                        // read  2 bytes offset, 1 byte size
                        offset = deltaStream.readUnsignedShort ();
                        size = deltaStream.readUnsignedByte ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 4;
                        break;
                    case 250:
                        // read  2 bytes offset, 2 bytes size
                        offset = deltaStream.readUnsignedShort ();
                        size = deltaStream.readUnsignedShort ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 5;
                        break;

                    case 251:
                        // read  2 bytes offset, 4 bytes size
                        offset = deltaStream.readUnsignedShort ();
                        size = deltaStream.readInt ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 7;
                        break;

                    // Here the four-byte offset is read as a signed int and widened to long, so it
                    // is not limited to the 0..65535 range of the short forms.
                    case 252:
                        // read  4 bytes offset, 1 bytes size
                        offset = deltaStream.readInt ();
                        size = deltaStream.readUnsignedByte ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 8;
                        break;

                    case 253:
                        // read  4 bytes offset, 2 bytes size
                        offset = deltaStream.readInt ();
                        size = deltaStream.readUnsignedShort ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 7;
                        break;

                    case 254:
                        // read  4 bytes offset, 4 bytes size
                        offset = deltaStream.readInt ();
                        size = deltaStream.readInt ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 9;
                        break;

                    // This is the only form with an eight-byte offset.
                    case 255:
                        // read  8 bytes offset, 4 bytes size
                        offset = deltaStream.readLong();
                        size = deltaStream.readInt ();
                        copy (offset, size, fromFile, diffStream);
                        commandSize += 13;
                        break;

                    case 246:
                        append (246, deltaStream, diffStream);
                        commandSize += 247;
                        break;

                    // Reached for command values 3 to 245, where the command byte is the literal
                    // length; for example, command 10 appends the next 10 delta bytes and adds 11
                    // to the tally.
                    default:
                        append (command, deltaStream, diffStream);
                        commandSize += command + 1;
                        break;
                }
            }

        }



        diffStream.flush ();
        fromFile.close ();
        deltaStream.close ();
        diffStream.close ();
        } finally {
            if (deltaStream != null) {
                deltaStream.close ();
            }
            if (fromFile != null) {
                fromFile.close ();
            }
            if (diffStream != null) {
                diffStream.close ();
            }
        }
    }

    /**
     * Rejects any range running past the end of the source before seeking; for example, start 100
     * and len 600 on a 650-byte source throw, since 700 > 650. The range is then copied through a
     * 256-byte buffer.
     */
    protected static void copy (long start, int len, RandomAccessFile inFile, OutputStream outStream) throws IOException {
        if (start + len > inFile.length ()) {
            throw new IOException ("truncated source file, aborting!");
        }
        int bytesRead = 0;
        byte[] buf = new byte[256];

        inFile.seek (start);

        while (len > 0) {
            bytesRead = len > 256 ? 256 : len;

            inFile.read (buf, 0, bytesRead);
            outStream.write (buf, 0, bytesRead);

            len -= bytesRead;
        }
    }



    /**
     * Copies len bytes from the delta in chunks of at most 256, writing only as many bytes as each
     * read returned, so short reads simply loop again; for example, len 300 normally takes a
     * 256-byte read and then a 44-byte read. The stream ending before len bytes arrive throws an
     * IOException.
     */
    protected static void append (int len, InputStream in, OutputStream outStream) throws IOException {
        int bytesRead = 0;
        byte[] buf = new byte[256];

        while (len > 0) {
            bytesRead = (len > 256) ? 256 : len;

            bytesRead = in.read (buf, 0, bytesRead);
            if (bytesRead < 0) {
                throw new IOException ("truncated delta file, aborting!");
            }
            outStream.write (buf, 0, bytesRead);

            len -= bytesRead;
        }

    }


    public static void main (String[] args) throws IOException {
        if (args.length != 3) {
            log.error("usage Patch source patch output; aborting ..");
            return;
        }

        File source = new File (args [0]);
        File patch  = new File (args [1]);
        File target = new File (args [2]);

        // Both files must fit within Integer.MAX_VALUE bytes; otherwise the run logs the reason
        // and returns without writing output.
        if (source.length () > Integer.MAX_VALUE ||
                patch.length () > Integer.MAX_VALUE )    {
            log.error("source or patch is too large, max length is " + Integer.MAX_VALUE + "; aborting ..");
            return;
        }

        applyDelta (source, patch, target);

        log.error("finished patching file");

    }
}
