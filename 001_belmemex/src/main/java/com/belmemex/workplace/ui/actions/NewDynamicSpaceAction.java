package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.init.NewWorkspaceWizard;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.WrappedWizardDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * The NewDynamicSpaceAction class defines an action for opening a new wizard dialog used 
 * to create a new dynamic space.
 */
public class NewDynamicSpaceAction extends Action {
	
	/**
	 * The id associated with this action.
	 */
	private static final String actionDefinitionId = "com.belmemex.ui.new";

	/**
	 * If true, activate new workspace when created.
	 */
	boolean showAfterCreate;

	/**
	 * This specific global space that should be used for the selection of
	 * objects in the wizard.
	 */
	private IGlobalSpaceAdapter globalSpaceAdapter;

		
	/**
	 * Construct a NewDynamicSpaceAction object.
	 * 
	 * @param showAfterCreate Flag indicating whether or not to show the workspace after it is created
	 */
	public NewDynamicSpaceAction(boolean showAfterCreate) {
		// Only this constructor sets the menu image; the two-argument constructor leaves it unset.
		this(showAfterCreate,null);
		setImageDescriptor(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("workspace_create_menu.png"));
	}

	/**
	 * Construct a NewDynamicSpaceAction object.
	 * 
	 * @param showAfterCreate Flag indicating whether or not to show the workspace after it is created
	 * @param globalSpaceAdapter The space adapter to use primarily    
	 */
	public NewDynamicSpaceAction(boolean showAfterCreate, IGlobalSpaceAdapter globalSpaceAdapter) {

		super(WorkplacePlugin.getResourceString("NewDyanmicSpaceAction.name"));

		this.showAfterCreate = showAfterCreate;

		// Binding the command id lets key bindings for that command reach this action.
		setActionDefinitionId(actionDefinitionId);

		// May be null; it is passed to the wizard unchanged.
		this.globalSpaceAdapter = globalSpaceAdapter;	
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {

		// The wizard is parented on the shell of the active workbench window, and always gets true
		// as its third argument.
		WrappedWizardDialog newWizard = 
		
			new WrappedWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					
					new NewWorkspaceWizard(showAfterCreate, globalSpaceAdapter, true));
		
		newWizard.open();           
		
	}
	
}
