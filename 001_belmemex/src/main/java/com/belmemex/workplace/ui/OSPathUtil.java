package com.belmemex.workplace.ui;

import javax.swing.JFileChooser;

/**
 * 
 * Utility class for getting default OS paths
 *
 */
public class OSPathUtil {
	/**
	 * Returns the default directory of Swing's file system view; builds a new JFileChooser on
	 * every call.
	 */
	public static String getDefaultDialogFolder() {
		String tmpFolder = "";
		return new JFileChooser().getFileSystemView().getDefaultDirectory().getAbsolutePath();
	}
}
