/*
 * Copies one file's bytes to another, one byte per read and write, overwriting the target. The
 * streams are closed after the loop and again in finally, where close errors are ignored.
 */
package com.belmemex.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Deprecated
public class FileUtitlities {

	
	
	public static void copyFile(File in, File out) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis  = new FileInputStream(in);
			fos = new FileOutputStream(out);
			int c;
			
			while ((c = fis.read()) != -1) {
				fos.write(c);
			}
			fis.close();
			fos.close();
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
			if (fos != null) {
				try { fos.close(); } catch (IOException e) { }
			}
		}
	}
	
}
