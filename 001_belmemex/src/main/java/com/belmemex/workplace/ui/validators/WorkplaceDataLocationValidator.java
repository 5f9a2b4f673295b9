/*
 * Checks a workplace data folder in stages, each returning its first error: the directory checks
 * of the superclass, then a username check against the folder's file DB, then placement against
 * the running and last workplace data paths and the install location. When isChild reports the
 * chosen folder under any of these paths it is rejected, and for the install location the reverse
 * test is made too.
 */
package com.belmemex.workplace.ui.validators;

import com.belmemex.core.util.FileUtils;
import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.services.data.WorkplaceDataHelper;

import org.eclipse.core.runtime.Platform;

public class WorkplaceDataLocationValidator extends DirectoryPathValidator {
    
    /**
     * Null when built with the caption-only constructor, which turns the file DB username check
     * off.
     */
    private String username;
    
    public WorkplaceDataLocationValidator(String fieldCaption) {
        super(fieldCaption);
    }
    
    public WorkplaceDataLocationValidator(String fieldCaption, String username) {
        super(fieldCaption);
        this.username = username;
    }
    
    @Override
    public String isValid(String newValue) {
        String result = super.isValid(newValue);
        if (result != null) {
            return result;
        }
        result = validateDB(newValue);
        if (result != null) {
            return result;
        }
        
        String runningWorkplaceData = WorkplaceDataHelper.getRunningWorkplaceDataPath();
        String lastWorkplaceData = WorkplaceDataHelper.getLastWorkplaceDataPath();
        String installDir = Platform.getInstallLocation().getURL().getPath();
        
        result = validate(newValue, runningWorkplaceData, lastWorkplaceData, installDir);
        
        return result;
    }
    
    private String validateDB(String directory) {
        if (username == null) {
            return null;
        }
        FileDBHelper fileDBHelper = new FileDBHelper();
        fileDBHelper.init(directory);
        // A folder whose DB holds no username passes; only a stored username that differs from the
        // given one is rejected.
        if (fileDBHelper.isPresented(FileDBHelper.FileDBField.Username)
                && !fileDBHelper.isStored(FileDBHelper.FileDBField.Username, username)) {
            return formatErrorMessge("validation.error.message.invalidWorkplaceDataDirectory", directory);
        }
        return null;
    }
    
    private String validate(String directory, String... parents) {
        String installDir = Platform.getInstallLocation().getURL().getPath();
        
        // Parents are tried in the given order and the first message returned wins.
        for (String parent : parents) {
            String result = validateDirectory(directory, parent);
            // The install location is recognised by string equality with the freshly read install
            // path, and its reverse test runs only when the forward test passed.
            if (parent.equals(installDir) && result == null) {
                result = validateInstallDirectory(directory, parent);
            }
            if (result != null) {
                return result;
            }
        }
        return null;
    }
    
    // rejects a selected directory that contains the install directory
    private String validateInstallDirectory(String selectedDirectory, String installDir) {
        return validateDirectory(installDir, selectedDirectory);
    }
    
    private String validateDirectory(String directory, String parent) {
        if (FileUtils.getInstance().isChild(directory, parent)) {
            // For the reverse test this argument is the install path, so that message names the
            // install directory rather than the chosen one.
            return formatErrorMessge("validation.error.message.invalidWorkplaceDataDirectory", directory);
        }
        return null;
    }
}
