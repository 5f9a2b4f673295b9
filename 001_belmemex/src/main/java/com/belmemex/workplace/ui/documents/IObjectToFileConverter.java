/*
 * Contract for writing a repository object into a parent directory and returning the written file;
 * TMP_DIR holds the JVM's temporary directory.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.io.File;

public interface IObjectToFileConverter {

	  public static final String TMP_DIR = System.getProperty("java.io.tmpdir");

	  public File convertObjectToFile(File parentDir) throws FilePathDisallowedSymbolsException, Exception;
}
