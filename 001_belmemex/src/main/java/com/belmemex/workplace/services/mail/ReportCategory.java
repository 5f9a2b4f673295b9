/*
 * Report categories in the feedback dialog, each resolving its display text from UI properties
 * once, when the enum initialises.
 */
package com.belmemex.workplace.services.mail;

import com.belmemex.workplace.util.UIPropertiesHelper;

/**
 * Report category in feedback dialog.
 *
 */
public enum ReportCategory {

    Problem("report.category.problem"), Feedback("report.category.feedback");

    private String value = null;

    ReportCategory(String key) {
        this.value = readProperty(key);
    }

    private String readProperty(String key) {
        String value = UIPropertiesHelper.getProperty(key);
        // A missing or empty property falls back to the key itself, so Problem would show
        // "report.category.problem".
        if (value == null || value.length() == 0) {
            value = key;
        }
        return value;
    }

    public String getValue() {
        return this.value;
    }
}
