/*
 * Copies a document object's stored binary content into a new file in a given folder. The file
 * name and extension come from the document's name, and the file's modification time is set from
 * the document. On any failure the partly written file is removed and null is returned.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentToFileConverter implements IObjectToFileConverter {

	private static Log log = LogService.getLog(WatchDog.class);
	
	private BObject object;

	public DocumentToFileConverter(BObject object) {
		this.object = object;
	}

	/**
	 * A null object or folder gives null without touching the disk.
	 */
	public File convertObjectToFile(File outputDir) throws FilePathDisallowedSymbolsException {
		File file = null;
		if(object != null && outputDir != null) {
			file = prepareDocument(DocumentWrapper.wrap(object), outputDir.getAbsolutePath());
		}
		return file;
	}

	private File prepareDocument(DocumentWrapper doc, String outputFolder) {
		String documentName = doc.getName();
		int lastIndexOfDot = documentName.lastIndexOf('.');
		// Split at the last dot: "report.v2.pdf" gives name "report.v2" and extension ".pdf"; a
		// name without a dot keeps an empty extension.
		String extension = lastIndexOfDot >= 0 ? documentName.substring(lastIndexOfDot) : "";
		String name = lastIndexOfDot >= 0 ? documentName.substring(0, lastIndexOfDot) : documentName;
		File tempFile = null;
		InputStream input = null;
		OutputStream output = null;
		boolean copied = false;
		try {
			input = doc.getInputStream();
			tempFile = FileUtils.createFile(name, extension, outputFolder);
			output = new BufferedOutputStream(new FileOutputStream(tempFile));

			LongBinaryItem.copy(input, output);
			tempFile.setLastModified(doc.getLastModified());
			// Set only after both the copy and the timestamp succeed, so a missing modification
			// time also counts as failure.
			copied = true;
		} catch (Exception e) {
			log.info("failed to create document for opening", e);
		} finally {
			try {
				if(input != null){
					input.close();
				}
			} catch (IOException e) {
			}
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
			}
		}
		// Runs after the finally block, so both streams are already closed when the file is
		// deleted.
		if (!copied && tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
		return tempFile;
	}
}
