/*
 * Preference page with no contents, reusing the workbench's empty page unchanged.
 */
package com.belmemex.workplace.ui.preferences;

import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.internal.dialogs.EmptyPreferencePage;

public class Notifications extends EmptyPreferencePage implements IWorkbenchPreferencePage {

}
