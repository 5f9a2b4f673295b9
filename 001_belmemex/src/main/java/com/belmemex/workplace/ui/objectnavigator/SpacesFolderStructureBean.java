/*
 * Maps each space id to the ids of the folders expanded in it; the default map is a TreeMap, so
 * its keys stay sorted.
 */
package com.belmemex.workplace.ui.objectnavigator;

import java.util.Map;
import java.util.TreeMap;

public class SpacesFolderStructureBean {
	
	private Map<String, String[]> spaceIdToExpandedFolderId;
	
	public SpacesFolderStructureBean() {
		spaceIdToExpandedFolderId = new TreeMap<String, String[]>();
	}

	public SpacesFolderStructureBean(Map<String, String[]> spaceIdToExpandedFolderId) {
		this.spaceIdToExpandedFolderId = spaceIdToExpandedFolderId;
	}
	
	/**
	 * Replaces any earlier array for the same space and returns it, or null when there was none.
	 */
	public String[] put(String spaceId, String[] expandedFolderIds) {
		return spaceIdToExpandedFolderId.put(spaceId, expandedFolderIds);
	}
	
	public void setSpaceIdToExpandedFolderId(Map<String, String[]> spaceIdToExpandedFolderId) {
		this.spaceIdToExpandedFolderId = spaceIdToExpandedFolderId;
	}

	public Map<String, String[]> getSpaceIdToExpandedFolderId() {
		return spaceIdToExpandedFolderId;
	}	
}
