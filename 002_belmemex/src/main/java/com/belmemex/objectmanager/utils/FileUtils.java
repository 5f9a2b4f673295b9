/*
 * Static helpers for the local file system: deleting a directory tree, copying one file byte for
 * byte, and copying a directory tree. copyDirs creates each target directory and hands regular
 * files to copy and subdirectories to itself. deleteDirs calls itself on subdirectories it cannot
 * remove at once.
 */
package com.belmemex.objectmanager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	public static boolean deleteDirs(File file) {
		File dir = null;
		try { dir = file.getCanonicalFile(); } catch(IOException e) { return false; }

		// Refuses, deleting nothing, a path whose canonical form differs from its absolute form,
		// such as one that passes through a symbolic link.
		if(!dir.equals(file.getAbsoluteFile())) return false;
		File[] list = dir.listFiles();

		if(list!=null) {
			for(int i=0;i<list.length;i++) {
				File f = list[i];

				// A plain file or empty directory goes at once; a non-empty directory is emptied
				// by the recursive call, which also deletes it.
				if(!f.delete()) {
					if(f.isDirectory()) deleteDirs(f);
				}
			}
		}

		return file.delete();
	}

	public static void copy(File from, File to) throws IOException {
		FileInputStream source = null;
		FileOutputStream target = null;

		try {
			if(!from.exists()||!from.isFile()) throw new IOException("Invalid file");
			if(!from.canRead()) throw new IOException("Unreadable file");
			if(to.exists()&&to.isFile()) {
				if(!to.canWrite()) throw new IOException("Unwriteable file");
			}

			source = new FileInputStream(from);
			target = new FileOutputStream(to);
			byte[] buffer = new byte[64*1024];

			while(true) {
				int l = source.read(buffer);

				if(l==-1) break;
				target.write(buffer,0,l);
			}
			// Closed here so that a failure while finishing the write reaches the caller, since
			// the close in finally swallows its errors.
			target.close();
		} finally { 
			if(source!=null) { try { source.close(); } catch(IOException e) { ; } }
			if(target!=null) { try { target.close(); } catch(IOException e) { ; } }
		}
	}

	public static void copyDirs(File from, File to) throws IOException {
		if(!from.isDirectory()) throw new IOException("Directory is expected");
		if(to.exists()) {
			if(!to.isDirectory()) throw new IOException("Directory is expected");
		}
		to.mkdirs();

		File[] list = from.listFiles();
		if(list==null) return;

		for(int i=0;i<list.length;i++) {
			File f = list[i];

			if(!f.isDirectory()) {
				copy(f,new File(to,f.getName()));				
			}
			else {
				copyDirs(f,new File(to,f.getName()));
			}
		}
	}	
}
