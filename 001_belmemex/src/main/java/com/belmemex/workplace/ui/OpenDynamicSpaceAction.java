package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Opens a dynamic workspace in the object navigator.
 */
public class OpenDynamicSpaceAction extends Action {
	
	IDynamicSpaceAdapter dsAdapter;

	/** Made for a space of its own (a Go to Workspace entry); otherwise it follows the selection. */
	private final boolean ownSpace;
		
	public OpenDynamicSpaceAction(IDynamicSpaceAdapter aDSAdapter, String aName) {
		super(aName);
		dsAdapter = aDSAdapter;
		ownSpace = aDSAdapter != null;
	}
	
	/**
	 * Switches to the workplace perspective and opens the space in the object navigator editor.
	 * Presence is reported only when no editor in the page already shows this space.
	 */
	public void run() {
		
		boolean bI = false;
		
		IWorkbenchWindow theWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow ();

		if (dsAdapter == null) {
			String title = UIPropertiesHelper.getProperty("openworkspace.action.error.title");
			String message = UIPropertiesHelper.getProperty("openworkspace.action.error.message");
			MessageDialog.openWarning (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					title, message);
		} else {
						
			try {
				PlatformUI.getWorkbench().showPerspective(WorkplacePerspectiveFactory.ID, theWindow);

				IEditorReference[] theERs = theWindow.getActivePage().getEditorReferences();
				
				// check whether the space is already open
				for (int i = 0; i < theERs.length; i++) {
					IEditorInput ed = theERs[i].getEditorInput();
					// Matching uses DSAdapter equality; the editor is opened either way, so an
					// open one is simply brought forward.
					if (ed instanceof DSAdapter && ((DSAdapter)ed).equals(dsAdapter))
						bI = true;
				}
			
				theWindow.getActivePage().openEditor(dsAdapter, "iceberg_workplace_ui_ObjectNavigator");
				
				if (!bI) {
					PresenceService.getInstance();
					PresenceService.reportLocalStatusChange();
				}
			} catch (WorkbenchException e) {
				WorkplacePlugin.handleException("Exception has occured", e);
			}	
		}
	}

	/**
	 * An action made for a space of its own opens that space. One made without needs the tool
	 * bar's perspective check and a selected space. The selected space also replaces dsAdapter, so
	 * run() acts on the latest selection. If the lookup throws, the action stays enabled.
	 */
	public boolean isEnabled() {

		if (ownSpace) {
			return super.isEnabled();
		}

		boolean result = ToolBarActionSet.canActivate("com.belmemex.workplace.ui.MySpacesPerspectiveFactory");	
		
		try {
			IDynamicSpaceAdapter aDSAdapter = ToolBarActionSet.getSelectedSpace();		
			if (aDSAdapter != null) {
				dsAdapter = aDSAdapter;	
			} else 
				result = false;
			
		} catch (Exception exp) {
			result = true;
		}
		
		setEnabled(result);
		return result;
	}	
}
