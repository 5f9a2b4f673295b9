package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * <p>
 * The OpenAction class defines an action for opening the selected BObject through the
 * open action delegate of its class, obtained via the incoming ObjectsContentProvider.
 * <p>
 *
 */
public class OpenAction extends Action {
	
	/**
	 * Set from outside through setSelection; while it is null or empty the action is disabled.
	 */
	IStructuredSelection selection;
	
	IObjectsContentProvider objectsContentProvider;
	
	/**
	 * Constructs an OpenAction object.
	 * 
	 * @param objectsContentProvider The ObjectsContentProvider where action
	 * will be added to the content provider's context menu
	 */
	public OpenAction(IObjectsContentProvider objectsContentProvider) {
		this.objectsContentProvider = objectsContentProvider;
		
		setText(WorkplacePlugin.getResourceString("OpenAction.label"));
		
		setToolTipText(WorkplacePlugin.getResourceString("OpenAction.tooltip"));
		
		setDescription(WorkplacePlugin.getResourceString("OpenAction.description"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// Only the first element is used, and it must be a BObject or the cast throws
		// ClassCastException.
		if(selection!=null && selection.getFirstElement()!=null && objectsContentProvider!=null) {
						
			Object obj = selection.getFirstElement();
			IObjectActionDelegate actionDelegate = 
				
				objectsContentProvider.getDynamicSpaceAdapter().getGlobalSpaceAdapter().
					
						getActionDelegateDistributor().
							
							getOpenActionDelegateInstance(((BObject)obj).getClassDescriptor());
			
			if (actionDelegate!=null) {
				
				// The delegate receives a selection holding just that element, not the whole
				// selection.
				actionDelegate.run(objectsContentProvider, new StructuredSelection(obj));
				
			}
			
		}
		
	}

	/**
	 * @return the selection this action operates on
	 */
	public IStructuredSelection getSelection() {
		return selection;
	}

	/**
	 * @param selection the selection this action operates on
	 */
	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#isEnabled()
	 */
	public boolean isEnabled() {		
		
		// Needs the "View" permission on the class of the first element. The result is also pushed
		// through setEnabled.
		if (selection!=null && selection.getFirstElement()!=null) {
			
			if (!objectsContentProvider.getDynamicSpaceAdapter().getConnection().getPermissionManager().
					
						isPermitted(((BObject)selection.getFirstElement()).getClassDescriptor().getName(), "View")) {
				
				setEnabled(false);
				
				return false;
				
			}
		
			setEnabled(true);
			
			return true;
			
		} else {
		
			setEnabled(false);
			
			return false;
			
		}
		
	}

}
