/*
 * Offers file-system helpers through one lazily created instance plus a few static methods. Copies
 * and moves of whole trees go through redirectDirectory, which recurses into subdirectories and
 * hands each file to redirectFile; a move is a copy followed by deleting the source. Text
 * replacement reads a file fully and rewrites it through writeFileContents, except for .properties
 * files, which are loaded, edited by value and stored again. The temp-file helpers find free names
 * by appending a counter, and deleteTempFiles removes plain files in the temp directory and one
 * subdirectory tree.
 */
package com.belmemex.core.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FileUtils {
	private static Log log = LogService.getLog(FileUtils.class);
	
	private static FileUtils self;
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final String PROPERTIES_FILE_EXTENSION = ".properties";
	
	
	private FileUtils() {
	}
	
	
	/**
	 * The instance is created on the first call and then reused; it holds no state of its own.
	 */
	public static FileUtils getInstance() {
		if (FileUtils.self == null) {
			FileUtils.self = new FileUtils();
		}
		return FileUtils.self;
	}
	
	
	public boolean isChild(String fileName, String fileBaseName) {
		File baseFile = new File(fileBaseName);
		File candidateFile = new File(fileName);
		boolean child = this.isChild(candidateFile, baseFile);
		
		if (log.isDebugEnabled()) {
			String info = " is not ";
			if (child) {
				info = " is ";
			}
			
			log.debug(fileName + info + "child of" + fileBaseName);
		}
		
		return child;
	}
	
	
	/**
	 * Walks up from the candidate through getParentFile and compares each step with File.equals,
	 * which compares path strings. So a path counts as its own child, and a relative candidate
	 * never matches an absolute parent. Example: /a/b/c against /a matches after two steps up.
	 */
	public boolean isChild(File fileCandidate, File fileParent) {
		File file = fileCandidate;
		
		do {
			if (fileParent.equals(file)) {
				return true;
			}
			
			file = file.getParentFile();
		} while (file != null);
		
		return false;
	}
	
	
	/**
	 * Removes every occurrence of the old absolute path from the new one. Example: old /data and
	 * new /data/x/y give /x/y; if the new path lacks the old one, it comes back whole.
	 */
	public String getDifference(File fileOld, File fileNew) {
		String absolutePath = fileNew.getAbsolutePath();
		absolutePath = absolutePath.replace(fileOld.getAbsolutePath(), "");
		
		return absolutePath;
	}
	
	
	public void deleteDirectory(String dirName) {
		final File fileBase = new File(dirName);
		
		// Only an existing directory is accepted; anything else throws IllegalArgumentException
		// before anything is deleted.
		if (!fileBase.isDirectory()) {
			throw new IllegalArgumentException(dirName + " is not a directory");
		}
		
		this.deleteDirectory(fileBase);
	}
	
	
	public void deleteAll(List<File> files) {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to delete multiple files.");
		}
		
		// A null list is skipped. Directories go with their contents; other entries get one delete
		// whose result is ignored.
		if (files == null) {
			return;
		}
		
		for (File file : files) {
			if (file.isDirectory()) {
				this.deleteDirectory(file);
			}
			else {
				file.delete();
			}
		}
	}
	
	
	public void deleteDirectory(File fileBase) {
		// Deletes depth first because File.delete removes only an empty directory. A null from
		// listFiles (not a directory, or an I/O error) counts as no children. Failed child
		// deletions go unreported; only the base's result is logged.
		File[] children = fileBase.listFiles();
		for (File file : (children != null) ? children : new File[0]) {
			if (file.isDirectory()) {
				this.deleteDirectory(file);
			}
			else {
				file.delete();
			}
		}
		
		boolean deleted = fileBase.delete();
		if (log.isDebugEnabled()) {
			log.debug(fileBase.getAbsolutePath() + " deleted : " + deleted);
		}
	}
	
	
	public void copyDirectory(String inSource, String inTargetBase) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to copy directory " + inSource + " to " + inTargetBase);
		}
	
		this.redirectDirectory(inSource, inTargetBase, false);
	}
	
	
	public void copyDirectory(File inSource, File inTargetBase) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to copy directory " + inSource.getAbsolutePath() + " to " + inTargetBase.getAbsolutePath());
		}
		
		this.redirectDirectory(inSource, inTargetBase, false);
	}
	
	
	public void moveDirectory(String inSource, String inTargetBase) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to move directory " + inSource + " to " + inTargetBase);
		}
	
		this.redirectDirectory(inSource, inTargetBase, true);
	}
	
	
	public void copyFile(File inSource, File inTargetBase) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to copy file " + inSource.getAbsolutePath() + " to " + inTargetBase.getAbsolutePath());
		}
	
		this.redirectFile(inSource, inTargetBase, false);
	}
	
	
	public void copyFile(String inSource, String inTargetBase) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to copy file " + inSource + " to " + inTargetBase);
		}
	
		this.redirectFile(inSource, inTargetBase, false);
	}
	
	
	public void moveDirectory(File inSource, File inTargetBase) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to move directory " + inSource.getAbsolutePath() + " to " + inTargetBase.getAbsolutePath());
		}
	
		this.redirectDirectory(inSource, inTargetBase, true);
	}
	
	
	public void writeFileContents(String fileName, String content) throws IOException {
		this.writeFileContents(new File(fileName), content);
	}
	
	
	public void writeFileContents(File file, String content) throws IOException {
		BufferedWriter writer = null;
		
		try {
			// FileWriter replaces any existing content and encodes with the platform default
			// charset. Closing in finally also flushes the buffered text.
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(content);
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	
	public void replaceFileContents(String fileName, String oldValue, String newValue) throws IOException {
		this.replaceFileContents(new File(fileName), oldValue, newValue);
	}
	
	
	public void replaceFileContents(File file, String oldValue, String newValue) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Attempt to replace '" + oldValue + "' with '" + newValue + "' at " + file.getAbsolutePath());
		}
		
		// Property files are edited through Properties rather than as text, so there oldValue must
		// equal a whole property value.
		if (this.isPropertyFile(file)) {
			this.replacePropertyFileContents(file, oldValue, newValue);
			
			return;
		}
		
		BufferedReader reader = null;
		StringBuffer stringBuffer = new StringBuffer();
		
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
	        String lineSeparator = System.getProperty("line.separator");
           
			// Each line is appended with the platform line separator, so the rewritten file ends
			// with a separator and uses it throughout, whatever the original line endings were.
			while ((line = reader.readLine()) != null) {
				// nur Zeilen ersetzen, die den alten Wert enthalten.
				if (line.contains(oldValue)) {
					stringBuffer.append(line.replace(oldValue, newValue) + lineSeparator);
				}
				else {
					stringBuffer = stringBuffer.append(line + lineSeparator);
				}
			}
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
		
		// Writing starts only after the reader is closed, because the same file is both source and
		// target.
		this.writeFileContents(file, stringBuffer.toString());
	}
	
	
	/**
	 * Sets the first encountered property whose value equals oldValue
	 * to newValue and stores the file.
	 */
	public void replacePropertyFileContents(File file, String oldValue, String newValue) {
		// A missing file yields an empty set, so nothing is replaced and a new file holding only
		// the header is stored; null means a read error.
		Properties properties = loadProperties(file);
		if (properties == null) {
			throw new IllegalStateException("Error on loading property file " + file.getAbsolutePath());
		}
		replacePropertyFileContents(properties, oldValue, newValue);
		storeProperties(properties, file, true);
	}
	
	
	public void replacePropertyFileContents(Properties properties, String oldValue, String newValue) {
		// Only one entry changes. Hashtable iteration order does not follow file order, so when
		// several keys share oldValue, the chosen one is not the one nearest the top of the file.
		// The containsValue check keeps keyToReplace non-null for setProperty.
		if (properties.containsValue(oldValue)) {
			String keyToReplace = null;
			
			Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
			for (Map.Entry<Object, Object> entry : entrySet) {
				if (entry.getValue().equals(oldValue)) {
					keyToReplace = (String) entry.getKey();
					break;
				}
			}
			
			properties.setProperty(keyToReplace, newValue);
		}
	}
	
	/**
	 * A missing file gives an empty Properties. If opening or loading fails, null is returned.
	 */
	public Properties loadProperties(File file) {
		if (!file.exists()) {
			return new Properties();
		}
		
        FileInputStream in = null;
        Properties properties = null;
        
        try {
            in = new FileInputStream(file);
            properties = new Properties();
            // load(InputStream) reads the bytes as ISO 8859-1 with escapes; an IOException is
            // logged and turns the result into null.
            properties.load(in);
        }
        catch (IOException ioex) {
            log.error("Error on loading property file.", ioex);
            properties = null;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException nex) {
                    //do nothing
                }
            }
        }
        
        return properties;
    }
	
	
	public void storeProperties(Properties properties, File file) {
		storeProperties(properties, file, false);
	}
	
	
	private void storeProperties(Properties properties, File file, boolean isRethrow) {
		FileOutputStream out = null;
        
        try {
            if (!file.exists()) {
            	file.createNewFile();
            }
            
            out = new FileOutputStream(file);
            // Storing rewrites the file. Original comments and key order are lost, and a header
            // comment is added. Errors are only logged, and rethrown unchecked when replacing.
            properties.store(out, "Updated by FileUtils");
        }
        catch (IOException ioex) {
            log.error("Error on storing property file.", ioex);
            if (isRethrow) {
                throw new IllegalStateException("Error on storing property file.", ioex);
            }
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException nex) {
                    //do nothing
                }
            }
        }
	}

	
	/**
	 * The suffix match is case-sensitive, so a name ending in .PROPERTIES is treated as plain
	 * text.
	 */
	private boolean isPropertyFile(File file) {
		return file.getName().endsWith(FileUtils.PROPERTIES_FILE_EXTENSION);
	}
	
	
	/**
	 * mkdir creates only the target directory itself, so its parent must exist; the recursion
	 * creates each nested level before copying into it. On a move the source directory is deleted
	 * last, after its contents are gone, since delete only works on an empty directory.
	 */
	private void redirectDirectory(File inSource, File inTargetBase, boolean isMove)
						throws IOException {
		if (!inTargetBase.exists()) {
			inTargetBase.mkdir(); 
		}
		
		String inTargetBaseFullName = inTargetBase.getAbsolutePath();
		
		for (File childInSource : inSource.listFiles()) {
			String name = childInSource.getName();
			
			if (childInSource.isDirectory()) {
				// Create the target directory (ensures existence of target child dir).
				this.redirectDirectory(childInSource, inTargetBaseFullName + File.separator + name, isMove);
			}
			else {
				this.redirectFile(childInSource, inTargetBaseFullName + File.separator + name, isMove);
			}
		}
		
		if (isMove) {
			inSource.delete();
		}
	}
	
	
	private void redirectDirectory(String inSource, String inTargetBase, boolean isMove)
								throws IOException {
		File sourceFile = new File(inSource);
		File targetBaseFile = new File(inTargetBase);
		
		this.redirectDirectory(sourceFile, targetBaseFile, isMove);
	}
	
	
	private void redirectDirectory(File inSource, String inTargetBase, boolean isMove)
								throws IOException {
		File targetBaseFile = new File(inTargetBase);
		this.redirectDirectory(inSource, targetBaseFile, isMove);
	}
	
	
	/**
	 * Creates missing parent directories of the target, then copies in 64 KiB chunks;
	 * FileOutputStream truncates an existing target. On a move, the source is deleted only after
	 * both streams close without error; an IOException skips the delete.
	 */
	private void redirectFile(File inSource, File inTargetBase, boolean isMove) throws IOException {
		File targetFileDir = inTargetBase.getParentFile();
		if ((targetFileDir != null) && !targetFileDir.exists()) {
			targetFileDir.mkdirs();
		}
		
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try {
			in = new FileInputStream(inSource);
			out = new FileOutputStream(inTargetBase);
			
			byte[] buffer = new byte[FileUtils.BUFFER_SIZE];
			// read returns -1 at end of stream, and each write copies only the bytes actually
			// read.
			for (int bytes = in.read(buffer); bytes != -1; bytes = in.read(buffer)) {
				out.write(buffer, 0, bytes);
			}
		}
		catch (IOException e) {
			// Copy errors are logged and rethrown to the caller.
			log.error("failed to redirect from file : " + inSource.getAbsoluteFile() + " to file : " + inTargetBase.getAbsolutePath(), e);
			throw e;
		}
		finally {
			if (in != null) {
				in.close();
			}
			
			if (out != null) {
				out.close();
			}
		}
		
		if (isMove) {
			inSource.delete();
		}
	}
	
	
	private void redirectFile(File inSource, String inTargetBase, boolean isMove) throws IOException {
		File inTargetBaseFile = new File(inTargetBase);
		this.redirectFile(inSource, inTargetBaseFile, isMove);
	}
	
	
	private void redirectFile(String inSource, String inTargetBase, boolean isMove) throws IOException {
		File inSourceFile = new File(inSource);
		File inTargetBaseFile = new File(inTargetBase);
		this.redirectFile(inSourceFile, inTargetBaseFile, isMove);
	}
	
	
	/**
	 * Tries prefix plus suffix first, then inserts (1), (2) and so on until createNewFile makes a
	 * new, writable file. Example: report and .txt give report.txt, then report(1).txt. A file
	 * that was created but is not writable stays on disk while the next name is tried.
	 */
	public static File createTempFile(String fileNamePrefix, String fileNameSuffix) throws IOException {
		String tempDir = System.getProperty("java.io.tmpdir");
		
		File fileTempDir = new File(tempDir);
		File fileTempFile = new File(fileTempDir , fileNamePrefix + fileNameSuffix);
		
		int suffix = 1;		
		while (!fileTempFile.createNewFile() || !fileTempFile.canWrite()) {
			fileTempFile = new File(fileTempDir , fileNamePrefix + '(' + Integer.toString(suffix) + ')' + fileNameSuffix);
			
			suffix++;
		}
		
		return fileTempFile;
	}
	
	
	/**
	 * Same naming loop inside a subdirectory of java.io.tmpdir. mkdir creates only that one level,
	 * and createNewFile throws IOException if the directory is still missing.
	 */
	public static File createTempFile(String fileNamePrefix, String fileNameSuffix, String subdirPrefix) throws IOException {
		String tempDir = System.getProperty("java.io.tmpdir") + File.separator + subdirPrefix;
		
		File fileTempDir = new File(tempDir);
		
		if (!fileTempDir.exists()) {
			fileTempDir.mkdir();
		}
		
		File fileTempFile = new File(fileTempDir , fileNamePrefix + fileNameSuffix);
		
		int suffix = 1;		
		while (!fileTempFile.createNewFile() || !fileTempFile.canWrite()) {
			fileTempFile = new File(fileTempDir , fileNamePrefix + '(' + Integer.toString(suffix) + ')' + fileNameSuffix);
			
			suffix++;
		}
		
		return fileTempFile;
	}

	/**
	 * Same naming loop in a given directory, which mkdir creates if absent.
	 */
	public static File createFile(String fileNamePrefix, String fileNameSuffix, String tmpDir) throws IOException {
		File dir = new File(tmpDir);

		if (!dir.exists()) {
		   dir.mkdir();
		}

		File aktFile = new File(dir , fileNamePrefix + fileNameSuffix);

		int suffix = 1;
		while (!aktFile.createNewFile() || !aktFile.canWrite()) {
           aktFile = new File(dir , fileNamePrefix + '(' + Integer.toString(suffix) + ')' + fileNameSuffix);

           suffix++;
		}

		return aktFile;
	}

	
	public static void deleteTempFiles(String subdirPrefix) {
		String tempDir = System.getProperty("java.io.tmpdir");
		File fileTempDir = new File(tempDir);
		File[] listFiles = fileTempDir.listFiles();
		
		// Loeschen aller Dateien im temporaeren Verzeichnis.
		if (listFiles != null) {
			// Only entries directly in the temp directory that are not directories go. Other
			// subdirectories keep their contents; only the named one is removed below.
			for (File file : listFiles) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
		}
		
		// Loeschen des bestehenden Unterverzeichnisses.
		File tempSubdir = new File(fileTempDir + File.separator + subdirPrefix);
		
		if (tempSubdir.exists()) {
			FileUtils.getInstance().deleteDirectory(tempSubdir);
		}
	}
	
	public static String convertToAllowed(String oldStr) {

		// Replaces each of ? : * \ / ; " | with an underscore. Example: a/b:c becomes a_b_c.
		return oldStr.replaceAll("\\?|:|\\*|\\\\|/|;|\\\"|\\|", "_");

	}
}
