/*
 * Immutable holder of one data path, which the clipboard transfer serializes as bytes.
 */
package com.belmemex.workplace.ui.actions.clipboard;

public class BelmemexClipboardData {
	
	private String dataPath;

	public BelmemexClipboardData(String dataPath) {				
		this.dataPath = dataPath;
	}

	public String getDataPath() {
		return dataPath;
	}
}
