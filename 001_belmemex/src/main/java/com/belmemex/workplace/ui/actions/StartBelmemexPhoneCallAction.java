/*
 * Action that starts a direct phone call through BelmemexPhoneService. It works in one of two
 * modes. In the first it is built with a shell provider and a fixed call. In the second it is
 * built with a selection provider, and run builds the call from the first selected UserVO.
 * isEnabled recomputes the state from whichever source is present and stores it with setEnabled.
 * run uses the provider's shell, or the active workbench window's shell when there is no provider.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.phone.BelmemexPhoneCall;
import com.belmemex.workplace.services.phone.BelmemexPhoneService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.contacts.ISimpleStructuredSelectionProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class StartBelmemexPhoneCallAction extends Action {

	/**
	 * When set, this call takes precedence over anything the selection provider holds.
	 */
	private BelmemexPhoneCall cpCall;
    private IShellProvider shellProvider;
    private ISimpleStructuredSelectionProvider selectionProvider;
	
	public StartBelmemexPhoneCallAction(IShellProvider shellProvider, BelmemexPhoneCall cpCall) {
		this.cpCall = cpCall;
		this.shellProvider = shellProvider;
        setText(WorkplacePlugin.getResourceString("StartCPDirectCall.label"));
        setToolTipText(WorkplacePlugin.getResourceString("StartCPDirectCall.tooltip"));
    	setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("phone_call_32.png")));
    	setDisabledImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("phone_call_disabled_32.png")));
    }

    public StartBelmemexPhoneCallAction(ISimpleStructuredSelectionProvider selectionProvider) {
    	// Reuses the first constructor for the label and images, which leaves both the call and
    	// the shell provider null.
    	this(null, null);
    	this.selectionProvider = selectionProvider;
    }

    public boolean isEnabled() {
    	boolean retValue = false;
    	
    	if (selectionProvider!=null) {
	        final IStructuredSelection selection = selectionProvider.getSelection();
	        if (selection != null && !selection.isEmpty()) {
	        	retValue = true;
	        }
    	} else {
    		// Without a selection provider the action is enabled only while a call is set.
    		retValue=(cpCall!=null);
    	}
    	// Storing the computed value keeps the Action's enabled property equal to what this method
    	// returns.
    	setEnabled(retValue);
        return retValue;
    }
    
    
    // ///////////////////////////////////////////////////
    // //////////// Setter
    // ////////////////////////////////////////////////

	/**
	 * @param cpCall the cpCall to set
	 */
	public void setCpCall(BelmemexPhoneCall cpCall) {
		this.cpCall = cpCall;
	}
	
	private BelmemexPhoneCall getCpCall() {
		// A set call always wins; only without one is a new direct call built, and a new one is
		// built on each invocation.
		if (cpCall==null) {
	    	if (selectionProvider!=null) {
		        final IStructuredSelection selection = selectionProvider.getSelection();
		        if (selection != null && selection.size()>0) {
		        	// The first selected element must be a UserVO, and its GUID becomes the call
		        	// target.
		        	UserVO user = (UserVO) selection.getFirstElement();
		    		return new BelmemexPhoneCall(BelmemexPhoneCall.DIRECT, user.getGUID(), false);
		        }
	    	}
		}
		return cpCall;
	}
    
    public void run()
    {
    	BelmemexPhoneCall cpCall = getCpCall();
    	// With no set call and an empty or missing selection, the action does nothing.
    	if (cpCall==null) return;

        Shell shell = null;
        if (shellProvider!=null) {
        	shell = shellProvider.getShell();
        } else {
        	shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        }
        
        System.out.println("Start Belmemex Phone Call");
        BelmemexPhoneService.getInstance().makeCall(cpCall, shell);
    }
	
	
}
