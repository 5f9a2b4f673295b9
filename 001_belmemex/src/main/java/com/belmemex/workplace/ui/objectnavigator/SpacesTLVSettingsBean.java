/*
 * Maps space ids to time-line view settings, in a TreeMap by default. The Map constructor and the
 * setter keep the caller's map itself, not a copy.
 */
package com.belmemex.workplace.ui.objectnavigator;

import java.util.Map;
import java.util.TreeMap;

public class SpacesTLVSettingsBean {
	
	private Map<String, TimeLineViewSettingBean> spaceIdToTLVSettings;
	
	public SpacesTLVSettingsBean() {
		spaceIdToTLVSettings = new TreeMap<String, TimeLineViewSettingBean>();
	}

	public SpacesTLVSettingsBean(Map<String, TimeLineViewSettingBean> spaceIdToTLVSettings) {
		this.spaceIdToTLVSettings = spaceIdToTLVSettings;
	}

	public Map<String, TimeLineViewSettingBean> getSpaceIdToTLVSettings() {
		return spaceIdToTLVSettings;
	}

	public void setSpaceIdToTLVSettings(Map<String, TimeLineViewSettingBean> spaceIdToTLVSettings) {
		this.spaceIdToTLVSettings = spaceIdToTLVSettings;
	}

	public TimeLineViewSettingBean put(String spaceId, TimeLineViewSettingBean settings) {
		// Replaces any settings for that space and returns the ones displaced, or null.
		return spaceIdToTLVSettings.put(spaceId, settings);
	}		
}
