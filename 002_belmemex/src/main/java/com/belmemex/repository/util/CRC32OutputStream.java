/*
 * Passes every written byte on to a wrapped stream and feeds the same bytes into a running CRC32
 * checksum, which getCRC32 reports at any time; flush and close just forward to the wrapped
 * stream.
 */
package com.belmemex.repository.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * This class calculate the CRC32 when it writes bytes .
 */
public class CRC32OutputStream extends OutputStream{

	/**
	 * destination stream.
	 */
	private OutputStream output = null;

	/**
	 * for crc32 calculation.
	 */
	private CRC32 crc32 = null;

	/**
	 * Constructor
	 */
	public CRC32OutputStream(OutputStream out){

		output = out;

		crc32 = new CRC32();

	}

	//###########################################################################
	//##                          public  method                               ##
	//###########################################################################

	public void write(int b)
		throws IOException{

		output.write(b);

		// The checksum is updated only after the write returns, so a write that throws leaves it
		// unchanged.
		crc32.update(b);

	}

	public void write(byte[] bytes,int off, int len)
		throws IOException{

		output.write(bytes,off,len);

		crc32.update(bytes,off,len);

	}

	public void write(byte[] bytes)
		throws IOException{

		output.write(bytes);

		crc32.update(bytes);

	}

	public void flush()
		throws IOException{

		output.flush();

	}

	public void close()
		throws IOException{

		output.close();

	}

	/**
	 * get Crc32 value
	 *
	 */
	public long getCRC32(){

		// Covers all bytes written so far; nothing here resets it.
		return crc32.getValue();

	}
}
