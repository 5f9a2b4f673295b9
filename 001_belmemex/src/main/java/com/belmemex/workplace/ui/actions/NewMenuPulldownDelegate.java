package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.ObjectNavigator;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.ArrayList;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;

/**
 * Implements the Workplace New menu pull down.  This menu offers the new workspace action,
 * and, when a dynamic space is active, the new folder action and actions for creating
 * objects of the types shown in the object navigator.
 */
public class NewMenuPulldownDelegate implements IWorkbenchWindowPulldownDelegate2 {

	private Menu fMenu;
	public NewMenuPulldownDelegate() {
		super();
	}
	
	/**
	 * Dispose this action delegate. The implementor of this method should free all
	 * of the resources that it allocated.
	 */
	public void dispose() {
		if (fMenu != null) {
			fMenu.dispose();
			fMenu = null;
		}
	}

	/**
	 * Initialize this action delegate with the window that will use it.
	 * 		
	 * <p>
	 * The action delegate can use the window handle to open dialogs, wizards, 
	 * and so on.
	 * </p>
	 * 
	 * @param window the window that provides the context for this delegate
	 */
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * Perform the action. Called from the <code>Action</code> implementation.
	 * 
	 * @param action the action proxy that handles presentation portion of the action
	 */	
	public void run(IAction action) {
	}
	
	/**
	 * Selection in the workbench has been changed. Same behavior as IActionDelegate
	 * Parameters:
	 * 
	 * @param action the action proxy that handles the presentation portion of the action
	 * @param selection the current selection, or an empty selection if no selection was made or the selection was cleared
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * No menu is offered for a toolbar control; the pulldown exists only as a submenu of a parent
	 * menu.
	 */
	public Menu getMenu(Control control) {
		return null;
	}
	
	public Menu getMenu(Menu parent) {
		// The previous menu is disposed first, so at most one menu and its items are held at a
		// time.
		if (fMenu != null)
			fMenu.dispose();
			
		fMenu = new Menu(parent);
		
		fillMenu(fMenu);
		
		// This must run after fMenu is assigned, because the listener is registered on fMenu.
		initMenu();
		
		return fMenu;
	}

	/**
	 * Fills the menu with the current actions.
	 */
	private void fillMenu(Menu menu) {
		IAction[] actions = buildActionList();
		final int count = actions.length;
		for (int i = 0; i < count; i++) {
			ActionContributionItem item = new ActionContributionItem(actions[i]);
			// An index of -1 appends each item, keeping the order of buildActionList.
			item.fill(menu, -1);
		}
	}

	private void initMenu() {
		// Add listener to re-populate the menu each time
		// it is shown because of dynamic items that are added and removed.
		fMenu.addMenuListener(new MenuAdapter() {
			// On each show, all items are disposed and rebuilt, so the entries follow the current
			// editor and its content provider.
			public void menuShown(MenuEvent e) {
				Menu m = (Menu) e.widget;
				MenuItem[] items = m.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}	
				fillMenu(m);
			}
		});
	}
	
	/**
	 * Create and return a new set actions
	 * 
	 * @return a list of actions for the menu
	 */
	public IAction[] buildActionList() {
		
		// Order: new workspace is always first, then new folder, then object types.
		ArrayList<IAction> actions = new ArrayList<IAction>();
		
		// New Workspace
		IAction createWsAction = new NewDynamicSpaceAction(true);
		createWsAction.setText(UIPropertiesHelper.getProperty("menu.new.workspace.label"));
		actions.add(createWsAction);
		
		IDynamicSpaceAdapter dynamicSpaceAdapter = null;
		
		// A missing window, page or editor shows up as a NullPointerException in this chain. The
		// adapter then stays null and only the workspace entry is offered.
		try {
			
			dynamicSpaceAdapter = PlatformUI.getWorkbench().
			
					getActiveWorkbenchWindow().getActivePage().getActiveEditor().
					
					getAdapter(IDynamicSpaceAdapter.class);
					
		} catch (NullPointerException exception) {
			
			// No active editor; no dynamic space actions are offered.
			
		}

		if (dynamicSpaceAdapter!=null) {
			
			// New Folder
			IAction createFolderAction = new AddSubFolderAction(dynamicSpaceAdapter);
			
			createFolderAction.setText(UIPropertiesHelper.getProperty("menu.new.folder.label"));
			
			actions.add(createFolderAction);
			
	        // Object types catalog.
			
	        if (dynamicSpaceAdapter.getConnection() == null)
	        	return actions.toArray(new IAction[actions.size()]);
			
	        IRepositoryDescriptor repositoryDescriptor = dynamicSpaceAdapter.getConnection().getRepositoryDescriptor();

	        IClassDescriptor aObjectClassDescriptor = repositoryDescriptor.getClassDescriptor(AObject.class);
            
	        IClassDescriptor bObjectClassDescriptor = repositoryDescriptor.getClassDescriptor(BObject.class);
			
	        // Default object types.
	        
			IEditorPart editorPart =  
				
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	        
			IObjectsContentProvider objectsContentProvider = null;
			
			if (editorPart!=null) {
				
				// Object type entries come only from an ObjectNavigator's master content provider.
				if (editorPart instanceof ObjectNavigator) {
					
					objectsContentProvider = 
						((ObjectNavigator)editorPart).getMainPane().getObjectsPane().getMasterContentProvider();
					
				}
			
			}
			
	        if (objectsContentProvider!=null) {
		        
	        	if (objectsContentProvider.getClassDescriptor()!=null) {
	        		
			        // A provider for BObject yields one entry per derived class. A provider for
			        // AObject yields none. Any other class yields one entry for that class.
			        if (objectsContentProvider.getClassDescriptor().equals(bObjectClassDescriptor)) {
				        
			            IClassDescriptor[] bClassDescriptors = repositoryDescriptor.getDeepDerivedClasses(bObjectClassDescriptor);

			            for(int i=0; i<bClassDescriptors.length; i++) {
			                
			            	actions.add(new NewAction(objectsContentProvider, bClassDescriptors[i]));
			            	
			           	}
			            
			        } else if (!objectsContentProvider.getClassDescriptor().equals(aObjectClassDescriptor)) {
			        	
			    		actions.add(new NewAction(objectsContentProvider, objectsContentProvider.getClassDescriptor()));
			        	
			        }
	        		
	        	}
	        	
	        }
	        
		}
		
		return actions.toArray(new IAction[actions.size()]);
		
	}
	
}
