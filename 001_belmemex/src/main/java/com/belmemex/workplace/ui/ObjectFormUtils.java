package com.belmemex.workplace.ui;

import com.belmemex.forms.UIForm;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.util.Collection;

import org.eclipse.ui.PlatformUI;

public class ObjectFormUtils {

	/**
	 * Open object for editing in the dynamic space it belongs to,
	 * or in the current dynamic space if it has none.
	 * 
	 * @param aObject
	 */
	public static void openEditObjectForm(BObject aObject) {

	    
		IDynamicSpaceAdapter theDSAdapter = null;
		
		// The object's own connection decides the space, so the form runs against that space
		// rather than whichever space is current.
		DynamicSpace theDS = aObject.getConnection().getDynamicSpace();
		
	    // An object whose connection has no dynamic space falls back to the adapter currently
	    // chosen in the tool bar.
	    if (theDS != null)
	    	// Check if the object in different workspace
	    	theDSAdapter = SpacesService.getInstance().getDynamicSpaceAdapterById(theDS.getId());
	    else
		  theDSAdapter = ToolBarActionSet.getCurrentDSAdapter();    
	    openEditObjectForm(theDSAdapter, aObject);
	}

	/**
	 * Open object for editing with the default form of its class.
	 * Nothing is opened if the class has no forms or no default form.
	 * 
	 * @param aDSAdapter
	 * @param aObject
	 */
	public static void openEditObjectForm(IDynamicSpaceAdapter aDSAdapter, BObject aObject) {

		IObjectsContentProvider theOC = new FolderObjectsContentProvider(aDSAdapter);
		
		IClassDescriptor theCD = aObject.getClassDescriptor();
		// A class without forms opens nothing, and no statistic is recorded for it.
		if (theCD.getForms().length > 0) {

			IFormDescriptor fd = FormManager.getDefaultForm(theOC
					.getDynamicSpaceAdapter().getGlobalSpaceAdapter(), theCD);

			if (fd != null) {

				UIForm theUIForm = BusinessFormManager.openForm(new SWTFormDataController(
						fd, theOC, aObject));
				if (theUIForm != null) {
					// The Open statistic is counted only when a form actually opened.
					WPStatisticService.getInstance().operate("Open ", aObject.getClassDescriptor().getFullName());
					theUIForm.show();

				}
			}
		} 
	}	
	
	/**
	 * Open new form for creating 
	 * 
	 * @param aDSAdapter
	 * @param aFolder
	 * @param aClassDescriptor
	 */
	public static void openCreateObjectForm(IDynamicSpaceAdapter aDSAdapter, Folder aFolder, IClassDescriptor aClassDescriptor) {
		
	    if (aClassDescriptor != null) {

	    	// The instance is created before the form check, so it exists even when no form opens.
	    	BObject theNewObj = (BObject) aDSAdapter.getConnection().newObjectInstance(aClassDescriptor);
	    	
	        if (aClassDescriptor.getForms().length > 0) {
	    
	    	  FolderObjectsContentProvider theOP = new FolderObjectsContentProvider(aDSAdapter);

	    	  IFormDescriptor fd = FormManager.getDefaultForm(aDSAdapter.getGlobalSpaceAdapter(), aClassDescriptor);
                  if (fd != null) {
			UIForm theUIForm = BusinessFormManager.openForm(new SWTFormDataController(fd, theOP, theNewObj));
			if (theUIForm != null) {

			  theUIForm.setFormState(UIForm.FORM_NORMAL_STATE); 
			  theUIForm.show();
			  
			  // The active window's button bar is refreshed after show, so its buttons reflect the
			  // new object.
			  BusinessFormManager.getSWTForm(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).updateButtonBar();
			}	         
                  }	    		  
		}

		// If the object is persistent by this point but sits in no folder, it is added to aFolder
		// and stored again.
		if (theNewObj.isPersistent()) {
			Collection folders = theNewObj.getFolders();
			if (folders == null || folders.size() <= 0)
			{
				aFolder.addObject(theNewObj);
				theNewObj.store();
			}
		}
	        
		// Create and Open are both counted whenever a class descriptor was given, even if no form
		// opened.
		WPStatisticService.getInstance().operate("Create ", theNewObj.getClassDescriptor().getFullName());
	    WPStatisticService.getInstance().operate("Open ", theNewObj.getClassDescriptor().getFullName());    
	    
	  }
		
	}
}
