package com.belmemex.workplace.init;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.OpenDynamicSpaceAction;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.DuplicateWorkspaceAction;
import com.belmemex.workplace.ui.members.InviteTask;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

/**
 * A wizard for creating new dynamic spaces. 
 */
public class NewWorkspaceWizard extends Wizard
{
	/**
	 * Each wizard page keeps its own reference to this logger's wizard; the pages below are
	 * created in addPages, not in the constructor.
	 */
	private static final Log log = LogService.getLog(NewWorkspaceWizard.class);
	private NewWorkspacePage dsPage;
	private NewGlobalSpacePage gsPage;
	private IGlobalSpaceAdapter globalSpaceAdapter;
	private AddFoldersWizardPage addFoldersPage;
	private InviteMembersWizardPage inviteMembersPage;
	IDynamicSpaceAdapter dsAdapter;
	boolean isGlobalspaceSetupVisible = true;
	boolean showAfterCreate;
	boolean enableTemplates;
	
	/**
	 * Standard constructor.
	 * @param showAfterCreate shall DS be opened after creation
	 */
	public NewWorkspaceWizard(boolean showAfterCreate, boolean enableTemplates)
	{
		// Passes no global space, so the dynamic space page starts with none selected.
		this (showAfterCreate, null, enableTemplates);
	}

	/**
	 * Constructor that takes global space adapter to create dynamic space in
	 * global space of user choice.
	 * 
	 * @param showAfterCreate shall DS be opened after creation
	 * @param globalSpaceAdapter - global space adapter to create dynamic space in.
	 */
	public NewWorkspaceWizard(boolean showAfterCreate, IGlobalSpaceAdapter globalSpaceAdapter, boolean enableTemplates)
	{
		this.showAfterCreate = showAfterCreate;
		this.globalSpaceAdapter = globalSpaceAdapter;
		this.enableTemplates = enableTemplates;
		this.setWindowTitle(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.title"));
		// Read once here; decides in addPages whether the global space setup page is added at all.
		isGlobalspaceSetupVisible = WorkplacePlugin.getDefault().getPluginPreferences().getBoolean("ui.globalspace.show");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages()
	{
		setNeedsProgressMonitor(false);

		// Only display if one or more shared spaces exist
		if(SpacesService.getInstance().getAllDynamicSpaces().size() > 0 && enableTemplates) 
		{
			// The creation type and source pages appear only when templates are enabled and at
			// least one dynamic space already exists; otherwise the wizard starts at the dynamic
			// space page.
			addPage(new WorkspaceCreationTypePage());
			addPage(new NewSpaceSourceSelectionPage());
		}
		addPage(dsPage = new NewWorkspacePage(this, this.globalSpaceAdapter));
		// When this page is not added, gsPage stays null.
		if (this.isGlobalspaceSetupVisible)
			addPage(gsPage = new NewGlobalSpacePage(this));
		addPage(addFoldersPage = new AddFoldersWizardPage(this));
		addPage(inviteMembersPage = new InviteMembersWizardPage(null, this));
	}
	
	/**
	 * Creates folders
	 * @param adapter The dynamic space
	 */
	private void createFolders(IDynamicSpaceAdapter adapter)
	{  		
		 // Folder names are taken before anything is stored; their order is the creation order.
		 Object[] folderNames = addFoldersPage.getFolderNames().toArray();
		 // create root folder, it should always be created
		 try
		 {
			 // The root folder is created even when no folder names were entered; every named
			 // folder becomes its child.
			 Folder rootFolder = createRootFolder(adapter);
			 if (rootFolder == null)
				 return;
			 // create other folder folders
			 int len = folderNames.length;
			 for (int i=0; i< len; i++)
			 {
				 // A failed child folder is reported and yields null inside createChildFolder, so
				 // the loop still goes on to the remaining names.
				 createChildFolder(rootFolder, folderNames[i].toString(), adapter);
			 }
		 }
		 catch (Exception e)
		 {
			 WorkplacePlugin.handleException("Error has occured while creating root folder", e, true);
		 }
	}
	
	/**
	 * Send invitations to users
	 * @param adapter The dynamic space
	 */
	private void inviteUsers(IDynamicSpaceAdapter adapter)
	{  		
		 // Only the map values are used; values that are not BaseUserInfo are skipped without
		 // notice.
		 Collection uis = this.inviteMembersPage.getInviteMembers().values();
		 Object userInfos[] = uis.toArray();		 
		 InviteTask task = new InviteTask(adapter);
		 int len = userInfos.length;
		 for (int i=0; i<len; i++)
		 {
			Object obj = userInfos[i];
			if (obj instanceof BaseUserInfo)
				task.addUserInvitation((BaseUserInfo)obj);
		 }		 
		 try
		 {
			 // Invitations are sent by a pool worker, so finishing does not wait for them; a
			 // failure to hand over the task is only logged.
			 ThreadPool.getInstance().performWork(task, BasicWorkerAdapter.class);
		 }
		 catch (Exception e)
		 {
			 log.error("processNotification", e);
		 }		 
	}
	
	/**
	 * Creates default folder
	 * 
	 * @return Root folder for new dynamic space
	 */
	public static Folder createRootFolder(IDynamicSpaceAdapter adapter)
	{			
		// create root folder, it should always be created
		IConnection connection = adapter.getConnection();
		// Stays null when storing fails; the error is reported and the caller gets null.
		Folder newRootFolder=null;
		try
		{
			newRootFolder = Folder.newInstance(connection);		
			// Declared with the BObject descriptor so the folder can hold any BObject.
			newRootFolder.setContainedClass(connection.getRepositoryDescriptor().getClassDescriptor(BObject.class));
			newRootFolder.setName(adapter.getName());
			newRootFolder.store();
			
			// Counted only after store returned without throwing.
			WPStatisticService.getInstance().operate("Create ", "folder");
		}
		catch (Exception e)
		{
			WorkplacePlugin.handleException("Error has occured while creating root folder", e, true);
		}
		return newRootFolder;
	}
	
	/**
	 * Creates a child folder in the given parent folder
	 * 
	 * @return The new folder, or null if it could not be created
	 */
	public static Folder createChildFolder(Folder parentFolder, String name, IDynamicSpaceAdapter adapter)
	{		
		IConnection connection = adapter.getConnection();
		try
		{
			Folder folder = Folder.newInstance(connection);
			folder.setContainedClass(connection.getRepositoryDescriptor().getClassDescriptor(BObject.class));
			folder.setName(name);
			// The parent is set before store so the folder is stored under it.
			folder.setParent(parentFolder);			
			folder.store();
			WPStatisticService.getInstance().operate("Create ", "folder");
			return folder;
		}
		catch (Exception e)
		{
			WorkplacePlugin.handleException("Error has occured while creating default folder", e, true);
		}
		return null;
	}		
	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#canFinish()
	 */
	public boolean canFinish()
	{
		IWizardPage page = this.getContainer().getCurrentPage();		
		if (page!=null)
		{
			if (page.getName().equals(NewWorkspacePage.ID))
			{
				// With no existing global space chosen, a new one must be described on a later
				// page, so Finish is blocked on this page.
				if (dsPage.getGlobalSpaceAdapter() == null)
				{				
					return false;
				}
			}				
			else if (page.equals(this.getStartingPage()))
				return false;
			// Elsewhere Finish follows the current page's completeness, except that the starting
			// page never allows it.
			return page.isPageComplete();
		}
		// With no current page the default Wizard rule applies: all pages must be complete.
		return super.canFinish();		
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performCancel()
	 */
	public boolean performCancel()
	{
		String message = NewWorkspaceWizardPropertiesHelper.getProperty("exit_message","NewWorkspace");
		String title = NewWorkspaceWizardPropertiesHelper.getProperty("exit_title","NewWorkspace");
		// The wizard closes only if the user confirms; false keeps it open.
		if (MessageDialog.openConfirm(getShell(),title,message))
		{								
			return true;
		}
		return false;		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish()
	{
		try 
		{
			IWizardPage spage = this.getContainer().getCurrentPage();
			
			// Matched by page name: finishing on the source selection page duplicates the chosen
			// space instead of creating a new one.
			if (spage.getName().equals("com.belmemex.workplace.init.NewSpaceSourceSelectionPage"))
			{
				// Clone the space and data...
				new DuplicateWorkspaceAction(((NewSpaceSourceSelectionPage) spage).getDSAdapter(), null).run();
			}
			else
			{
				// Runs in the UI thread and cannot be cancelled; no selected global space means a
				// new one is built from gsPage's info.
				this.getContainer().run(false, false, (dsPage.getGlobalSpaceAdapter() == null)?  
						new CreateGSandDS(gsPage.getGlobalSpaceInfo()) : new CreateDSInExitingGS(dsPage.getGlobalSpaceAdapter()));
			}
				 
		} 
		catch (Exception e)
		{
			WorkplacePlugin.handleException("Exception has occured", e, true);
		}
		
		// Always true, so the wizard closes even after a reported failure.
		return true;
	}

	/** 
	 * Opens Object Navigator on a particular Dynamic Space.
	 * 
	 * @param dsAdapter
	 */
	private void openObjectNavigator(final IDynamicSpaceAdapter dsAdapter)
	{
		if (showAfterCreate)
		{
			// Deferred with asyncExec so the space opens on the UI thread after the creation
			// runnable has returned.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() 
			{
				public void run()
				{
					(new OpenDynamicSpaceAction(dsAdapter, new String())).run();
				}
			});
		}
	}

	/**
	 * Returns the name of the dynamic space
	 * 
	 * @return Dynamic space name
	 */
	public String getDSName()
	{
		return dsPage.getDsName();
	}

	/**  
	 * Runnable that creates new global and dynamic spaces
	 */
	private class CreateGSandDS implements IRunnableWithProgress
	{
		public GlobalSpaceInfo globalSpace;
		
		/**
		 * Constructor
		 * 
		 * @param globalSpace info object for new global space
		 */
		public CreateGSandDS(GlobalSpaceInfo globalSpace)
		{
			this.globalSpace = globalSpace;
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
		{
			// The wait cursor is set here and not reset in this runnable.
			getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			monitor.beginTask(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.progressMessage", new String[] {dsPage.getDsName()}), 4);
			monitor.worked(1);
			// create global space
			IGlobalSpaceAdapter globalSpaceAdapter = SpacesService.getInstance().createGlobalSpace(this.globalSpace);
			monitor.worked(2);
			// create dynamic space
			dsAdapter = globalSpaceAdapter.createDynamicSpace(dsPage.getDsName(), dsPage.getDsDescription());
			monitor.worked(3);
            // create folders
			createFolders(dsAdapter);
			inviteUsers(dsAdapter);
			openObjectNavigator(dsAdapter);
			monitor.done();
			// Statistics are recorded only when every earlier step returned without throwing.
			WPStatisticService wpStatisticService = WPStatisticService.getInstance();
			wpStatisticService.operate("Create ", "global space");
			wpStatisticService.operate("Create ", "dynamic space");
		}		
	}
	
	/**  
	 * Runnable that creates dynamic space in selected global space
	 */
	private class CreateDSInExitingGS implements IRunnableWithProgress
	{
		public IGlobalSpaceAdapter globalSpace;
		
		/**
		 * Constructor
		 * 
		 * @param globalSpace global space to create dynamic space in 
		 */
		public CreateDSInExitingGS(IGlobalSpaceAdapter globalSpace)
		{
			this.globalSpace = globalSpace;
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
		{
			getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			monitor.beginTask(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.progressMessage", new String[] {dsPage.getDsName()}), 3);
			monitor.worked(1);
			// create dynamic space
			dsAdapter = globalSpace.createDynamicSpace(dsPage.getDsName(), dsPage.getDsDescription());
			monitor.worked(2);
			// create folders
			createFolders(dsAdapter);	
			inviteUsers(dsAdapter);
			openObjectNavigator(dsAdapter);
			monitor.done();
			// Recorded only when creation, folders and invitations returned without throwing.
			WPStatisticService.getInstance().operate("Create ", "dynamic space");
		}		
	}

}
