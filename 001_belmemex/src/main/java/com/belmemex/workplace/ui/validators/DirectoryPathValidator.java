/*
 * Accepts a non-blank path that names a directory or one it can create and, off Windows, is
 * writable; returns the first failing message or null.
 */
package com.belmemex.workplace.ui.validators;

import com.belmemex.core.util.SystemHelper;

import java.io.File;

public class DirectoryPathValidator extends EmptyInputFieldValidator {

    /**
     * Initialized with field caption
     * 
     * @param fieldCaption
     *            - fieldCaption (word with capital first letter)
     */
    public DirectoryPathValidator(String fieldCaption) {
        super(fieldCaption);
    }

    @Override
    public String isValid(String newValue) {
        String result = super.isValid(newValue);
        if (null != result) {
            return result;
        }
        // The check has a side effect: a missing path is created by mkdirs, so the folders stay on
        // disk even if the write check below then fails.
        File dir = new File(newValue);
        // Fails when the path exists as a plain file, or is missing and mkdirs cannot create it;
        // the message shows the path, not the caption.
        if (dir.exists() && !dir.isDirectory() || (!dir.exists() && !dir.mkdirs())) {
            return formatErrorMessge("validation.error.message.invalidDirectory", newValue);
        }
        if (SystemHelper.isWin()) {
            // write access is not checked on Windows
        } else {
            // canWrite is asked of the directory itself.
            if (!dir.canWrite()) {
                result = formatErrorMessge("validation.error.message.noWriteAccess", newValue);
            }
        }
        return result;
    }

    private String winValidation(String newValue) {
        String result = null;
        File dummyFile = new File(newValue + File.separator + "~dummy~");
        if (!dummyFile.canWrite()) {
            result = formatErrorMessge("validation.error.message.noWriteAccess", newValue);
        }
        return result;
    }
}
