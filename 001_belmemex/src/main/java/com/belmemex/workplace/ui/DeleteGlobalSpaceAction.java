package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * The action to delete globalSpace.
 * 
 */
public class DeleteGlobalSpaceAction extends Action 
{	
	private IGlobalSpaceAdapter globalSpaceAdapter;
	
	/**
	 * The class constructor.
	 * 
	 * @param globalSpaceAdapter IGlobalSpaceAdapter
	 */
	public DeleteGlobalSpaceAction(IGlobalSpaceAdapter globalSpaceAdapter) 
	{
		super(WorkplacePlugin.getResourceString("DeleteGlobalSpaceAction.name"));
		this.globalSpaceAdapter = globalSpaceAdapter;
	}    
    
    /**
     * Starts operation implemented by this action.
     */
    public void run()
    {
    	// The default global space is never deleted, even when run is called directly. The dynamic
    	// space check is made only in isEnabled.
    	if (!globalSpaceAdapter.isDefaultGlobalSpace())
    	{
	        String title = WorkplacePlugin.getResourceString("DeleteGlobalSpaceAction.confirmation.titel");
	        String message = WorkplacePlugin.getResourceString("DeleteGlobalSpaceAction.confirmationForAll.message", 
	        		new String[] {globalSpaceAdapter.toString()});

	        if (MessageDialog.openQuestion(PlatformUI.getWorkbench().
	        		getActiveWorkbenchWindow().getShell(), title, message))
	        {
	        	// Statistics are recorded only after the user confirms.
	        	globalSpaceAdapter.delete(false);
	    		// Statistic information
				WPStatisticService.getInstance().operate(
						"Delete ", "global space");   		
	        }
    	}
    }
    
	/**
	 * Returns true if this action is currently enabled, and false otherwise.
	 * @return true if the global space is not the default one and has no dynamic spaces
	 */
	public boolean isEnabled()
	{
    	// Enabled only for a global space that is not the default and has no dynamic spaces.
    	boolean defaultGlobalSpace = globalSpaceAdapter.isDefaultGlobalSpace();
    	boolean noDynamicSpaces = globalSpaceAdapter.getDynamicSpaces().size() == 0;
    	
    	return !defaultGlobalSpace && noDynamicSpaces;
	}
}
