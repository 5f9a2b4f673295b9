/*
 * Keeps each space's expanded-folder ids and time-line view settings in memory and writes them to
 * two files through BeanUtils. start creates the singleton, whose constructor loads both beans
 * into static fields. The putters and getters work on those beans. stop writes them back and drops
 * the instance, so the next getInstance reloads from the files. The getters never return null: a
 * space with no entry yields an empty array or a new settings bean.
 */
package com.belmemex.workplace.ui.objectnavigator;

public class SpacesSettingsService {
	
	private static final String FOLDER_STRUCTURE_FILE_NAME = "folder_structure.xml";
	private static final String TLV_SETTINGS_FILE_NAME = "tlv_settings.xml";
	
	private static SpacesSettingsService instance;
	
	private static SpacesFolderStructureBean spacesFolderStructure;
	private static SpacesTLVSettingsBean spacesTLVSettings;
	
	private SpacesSettingsService() {
		// The constructor assigns the static fields, so each new instance replaces the beans held
		// before.
		spacesFolderStructure = recoverSpacesFolderStructure();
		spacesTLVSettings = recoverSpacesTLVSettings();
	}
	
	public static void start() {
		getInstance();
	}
	
	public static void stop() {
		// Writes both beans before the instance is cleared.
		persistSpacesFolderStructure(spacesFolderStructure);
		persistSpacesTLVSettings(spacesTLVSettings);
		
		instance = null;
	}
	
	public static SpacesSettingsService getInstance() {
		if (instance == null) {
			instance = new SpacesSettingsService();
		}

		return instance;
	}
	
	public void putFolderStructure(String spaceId, String[] expandedFolderIdsArray) {
		if (spacesFolderStructure != null) {
			spacesFolderStructure.put(spaceId, expandedFolderIdsArray);
		}
	}
	
	public void putTLVSettings(String spaceId, TimeLineViewSettingBean settings) {
		if (spacesTLVSettings != null) {
			spacesTLVSettings.put(spaceId, settings);
		}	
	}
	
	public String[] getExpandedNodes(String spaceId) {
		String[] expandedNodes = new String[0];
		
		if (spacesFolderStructure != null) {
			// The returned array is the stored one, so changes to it change the held state.
			expandedNodes = spacesFolderStructure.getSpaceIdToExpandedFolderId().get(spaceId);
			
			if (expandedNodes == null) {
				expandedNodes = new String[0];
			}
			
			return expandedNodes; 
		}
		
		return expandedNodes;
	}
	
	public TimeLineViewSettingBean getTLVSettings(String spaceId) {
		TimeLineViewSettingBean settings = new TimeLineViewSettingBean();
		
		if (spacesTLVSettings != null) {
			settings = spacesTLVSettings.getSpaceIdToTLVSettings().get(spaceId);
			
			if (settings == null) {
				settings = new TimeLineViewSettingBean();
			}

			return settings;
		}
		
		return settings;
	}	

	// ============================================================================================
	//              Business Methods - persist and recover SpaceFolderStructure	
	// ============================================================================================
	
	private static void persistSpacesFolderStructure(SpacesFolderStructureBean bean) {		
		BeanUtils.persistBean(bean, FOLDER_STRUCTURE_FILE_NAME);
	}	
	
	private static SpacesFolderStructureBean recoverSpacesFolderStructure() {
		Object obj = BeanUtils.recoverBean(FOLDER_STRUCTURE_FILE_NAME);
		
		// A null result, or an object of another type, falls back to an empty bean.
		if (obj != null && obj instanceof SpacesFolderStructureBean) {
			return (SpacesFolderStructureBean) obj;
		} else {
			return new SpacesFolderStructureBean();
		}
	}
	
	// ============================================================================================
	//              Business Methods - persist and recover SpacesTLVSettings	
	// ============================================================================================
	
	private static void persistSpacesTLVSettings(SpacesTLVSettingsBean bean) {		
		BeanUtils.persistBean(bean, TLV_SETTINGS_FILE_NAME);
	}
	
	private static SpacesTLVSettingsBean recoverSpacesTLVSettings() {
		Object obj = BeanUtils.recoverBean(TLV_SETTINGS_FILE_NAME);
		
		// As for the folder structure, a null result or an object of the wrong type yields an
		// empty bean.
		if (obj != null && obj instanceof SpacesTLVSettingsBean) {
			return (SpacesTLVSettingsBean) obj;
		} else {
			return new SpacesTLVSettingsBean();
		}		
	}
}
