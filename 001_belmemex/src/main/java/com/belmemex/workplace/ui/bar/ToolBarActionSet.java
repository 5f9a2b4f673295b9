/*
 * Builds and holds, as one shared instance, the tool bar actions of the workplace window, and
 * offers static helpers that read the current workbench state for those actions. The constructor
 * loads the tool bar properties and calls initActions. initActions creates twelve actions in a
 * fixed order, takes their captions and tooltips from plugin resource strings and most images from
 * the properties, and keeps the first countActions of them in the array that getActions returns.
 * Every caption passes through checkMaxLength, which centres it with spaces and widens a shared
 * width when a caption is longer, so the build order affects the padding. The static helpers look
 * up the active editor, the members or spaces view, the selected space or folder and the active
 * perspective, and return null or false when the workbench has nothing that matches.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.core.util.ClassProperties;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.MySpacesView;
import com.belmemex.workplace.ui.OpenWorkspaceDialog;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.AddSubFolderAction;
import com.belmemex.workplace.ui.actions.IMContactsAction;
import com.belmemex.workplace.ui.actions.NewAction;
import com.belmemex.workplace.ui.actions.NewDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.ShowDashboardsAction;
import com.belmemex.workplace.ui.actions.StartBelmemexPhoneConferenceAction;
import com.belmemex.workplace.ui.event.conference.ToolbarContactListProvider;
import com.belmemex.workplace.ui.members.MembersPage;
import com.belmemex.workplace.ui.members.MembersView;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.ObjectNavigator;
import com.belmemex.workplace.ui.search.SearchAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

/**
 * Factory to get toolbar actions
 */
public class ToolBarActionSet {
	
	// One actionset instance
	private static ToolBarActionSet tas;
	
	// Toolbar properties
	Properties toolbarProps;
	
	// Secondary id
	public String secondaryId;
	
	// Actions count
	int cntActions;
	/**
	 * Key in the tool bar properties whose value sets how many slots the actions array gets. It
	 * must be present and hold a non-negative integer: Integer.parseInt throws
	 * NumberFormatException on null or non-numeric text, and a negative count fails when the array
	 * is allocated.
	 */
	private static final String CNT_ACTIONS = "countActions"; //$NON-NLS-1$
	
	// New dynamic space
	private IAction newDynamicSpaceAction;
	
	// Open dynamic space
	private IAction openDynamicSpaceAction;
	
	// Invite member
	private IAction inviteMemberAction;
	
	// Start chat
	private IAction startChatAction;
	
	// Open IM Contacts
	private IAction openContacts;
	
	//Phone conference
	private IAction startCPConferenceAction;
	
	// Show dashboards
	private IAction showDashboardsAction;
	
	// Add Folder
	private IAction addFolderAction;
	
	// Add File
	private IAction addFileAction;
	
	// Start Discussion
	private IAction startDiscussionAction;
	
	// Add Task
	private IAction addTaskAction;
	
	// Post Note
	private IAction postNoteAction;
	
	// Add Link
	private IAction addLink;
	
	// Error to open dynamic space
	private String openDSErrMsg;
	private String openDSErrTitle;
	
	// HashMap of actions listeners
	private HashMap actionsListener;
	
	// Actions
	private IAction actions[];
	
	// Max text length
	private static final int MAX_LENGTH = 15;
	
	// Maximum width for captures
	private int maxCaptureWidth = MAX_LENGTH;
		
	// Property prefix
	private static final String PROP_PREFIX = "ToolBar"; //$NON-NLS-1$
	
	// Property text suffix
	private static final String PROP_TEXT_SUFFIX = "text"; //$NON-NLS-1$
	
	// Property tool tip suffix
	private static final String PROP_TOOLTIP_SUFFIX = "tooltip"; //$NON-NLS-1$
	
	// Class suffix
	private static final String PROP_CLASS_SUFFIX = "class"; //$NON-NLS-1$
	
	// Property image suffix
	private static final String PROP_IMAGE_SUFFIX = "image"; //$NON-NLS-1$
	
	// Property disabled image suffix
	private static final String PROP_DISABLEDIMAGE_SUFFIX = "disabled.image"; //$NON-NLS-1$
	
	// Property separator
	private static final String PROP_SEPARATOR = "."; //$NON-NLS-1$
	
	// Space
	private static final String SPACE = " "; //$NON-NLS-1$
	
	// New Dynamic space properties prefix
	private static final String PROP_NEWDS_NAME = "NewWorkplace"; //$NON-NLS-1$
	
	// Open Dynamic space properties prefix
	private static final String PROP_OPENDS_NAME = "OpenWorkplace"; //$NON-NLS-1$
	
	// Invite Member properties prefix
	private static final String PROP_INVITEMEMBER_NAME = "InviteMember"; //$NON-NLS-1$
	
	// Start Chat properties prefix
	private static final String PROP_STARTCHAT_NAME = "StartChat"; //$NON-NLS-1$
	
	// Start Chat Action id
	private static final String PROP_STARTCHAT_ID = "com.belmemex.workplace.ui.actions.StartChatActionDelegate"; //$NON-NLS-1$
	
	// IM Contacts Action id
	private static final String PROP_CONTACTS_ID = "com.belmemex.workplace.ui.actions.IMContactsAction"; //$NON-NLS-1$
	
	// Show dashboards prefix
	private static final String PROP_SHOWDASHBOARDS_NAME = "ShowDashboards"; //$NON-NLS-1$
	
	// Show dashboards id
	private static final String PROP_SHOWDASHBOARDS_ID = "com.belmemex.workplace.ui.actions.ShowDashboardsAction"; //$NON-NLS-1$
	
	// Start Phone Conference id
	private static final String PROP_START_CP_CONFERENCE_ID = "com.belmemex.workplace.ui.actions.StartCPConferenceAction"; //$NON-NLS-1$
	
	// Add Folder prefix
	private static final String PROP_ADDFOLDER_NAME = "AddFolder"; //$NON-NLS-1$
	
	// Add File prefix
	private static final String PROP_ADDFILE_NAME = "AddFile"; //$NON-NLS-1$
	
	// Start Discussion prefix
	private static final String PROP_STARTDISCUSSION_NAME = "StartDiscussion"; //$NON-NLS-1$
	
	// Add Task prefix
	private static final String PROP_ADDTASK_NAME = "AddTask"; //$NON-NLS-1$
	
	// Post Note prefix
	private static final String PROP_POSTNOTE_NAME = "PostNote"; //$NON-NLS-1$
	
	// Add Link prefix
	private static final String PROP_ADDLINK_NAME = "AddLink"; //$NON-NLS-1$
	
	// Add File class
	private static final String ADDFILE_CLASS = "com.belmemex.models.standard.Document"; //$NON-NLS-1$
	
	// Start Discussion class
	private static final String STARTDISCUSSION_CLASS = "com.belmemex.models.standard.Discussion"; //$NON-NLS-1$
	
	// Add Task class
	private static final String ADDTASK_CLASS = "com.belmemex.models.standard.Task"; //$NON-NLS-1$
	
	// Post Note class
	private static final String POSTNOTE_CLASS = "com.belmemex.models.standard.Note"; //$NON-NLS-1$
	
	// Add Link class
	private static final String ADDLINK_CLASS = "com.belmemex.models.standard.Link"; //$NON-NLS-1$
	
	// Object navigator
	ObjectNavigator objNav;
	
	/**
	 * Constructor loading the toolbar properties
	 */
	private ToolBarActionSet() {
		
		// Get the properties
		toolbarProps = (Properties)ClassProperties.getClassProperties(ToolBarActionSet.class, PROP_PREFIX, true);
			
		// Init the actions
		initActions(null);
	}
	
	/**
	 * Get one and only instance
	 * @return the instance
	 */
	public static ToolBarActionSet getInstance() {
		// The instance is created lazily on the first call, and that builds every action at once.
		// Later calls return the same object until refresh rebuilds its actions.
		if (tas == null) {
			tas = new ToolBarActionSet();
		}
		
		return tas;
	}
	
	/**
	 * Get the current Dynamic Space Adapter
	 * @return the IDynamicSpaceAdapter
	 */
	public static IDynamicSpaceAdapter getCurrentDSAdapter() {
		// The result stays null when there is no active editor, or when the editor neither adapts
		// to IDynamicSpaceAdapter nor is an ObjectNavigator.
		IDynamicSpaceAdapter ds = null;
		// The chained calls need an active workbench window and page; neither is checked for null
		// here.
		IEditorPart ed = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (ed != null) {
			// The editor's own adapter is tried first. The ObjectNavigator main pane is used only
			// when that adapter gives nothing usable.
			Object odsa = ed.getAdapter(IDynamicSpaceAdapter.class);
			if (odsa != null && (odsa instanceof IDynamicSpaceAdapter)) {
				ds = (IDynamicSpaceAdapter)odsa;
			} else if (ed instanceof ObjectNavigator) {
				ds = ((ObjectNavigator)ed).getMainPane().getDynamicSpaceAdapter();
			}
		}
		
		return ds;
	}

	/**
	 * Init the actions set
	 * @param spAdapter the dynamic space adapter
	 */
	private void initActions(IDynamicSpaceAdapter spAdapter) {
		
		// Get the count of actions
		cntActions = Integer.parseInt(toolbarProps.getProperty(CNT_ACTIONS));
		// cntIndex walks the array in build order. Each block below stores its action only while
		// cntIndex < cntActions, so a count of 3 keeps the new space, open space and invite member
		// actions, and the rest are still built into their fields but left out of the array. With
		// a count above twelve, the trailing slots stay null.
		int cntIndex = 0;
		actions = new IAction[cntActions];
		
		// Setup a NewDynamicSpaceAction
		newDynamicSpaceAction = new NewDynamicSpaceAction(true);		
		newDynamicSpaceAction.setId(PROP_NEWDS_NAME);
		// Captions come from plugin resource strings under keys of the form "ToolBar.<Name>.text",
		// here "ToolBar.NewWorkplace.text". Images come from the tool bar properties under
		// "<Name>.image" and "<Name>.disabled.image", which have no "ToolBar." prefix.
		newDynamicSpaceAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_NEWDS_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		newDynamicSpaceAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_NEWDS_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		newDynamicSpaceAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_NEWDS_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		newDynamicSpaceAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_NEWDS_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
		if (cntIndex < cntActions) {
			actions[cntIndex++] = newDynamicSpaceAction;
		}
		
		// Setup an OpenDynamicSpace action
		openDynamicSpaceAction = new Action() {
						
			/*
				* @see IAction#isEnabled()
			*/
			public boolean isEnabled() {
				// The action reports itself enabled regardless of workbench state, so the tool bar
				// never greys it out.
				return true;
			}
			
			/* 
			 * (non-Javadoc)
			 * @see org.eclipse.jface.action.Action#run()
			 */
			public void run() {							
				// Each run opens a new OpenWorkspaceDialog parented on the shell of the active
				// workbench window.
				new OpenWorkspaceDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
			}
		};
		openDynamicSpaceAction.setId(PROP_OPENDS_NAME);
		openDynamicSpaceAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_OPENDS_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		openDynamicSpaceAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_OPENDS_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		openDynamicSpaceAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_OPENDS_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		openDynamicSpaceAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_OPENDS_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
		if (cntIndex < cntActions) {
			actions[cntIndex++] = openDynamicSpaceAction;
		}
		
		// Setup an InviteMember action
		inviteMemberAction = new SearchAction("search");
		// The invite member slot is filled by the SearchAction created above. Its id, caption,
		// tooltip and images all come from the InviteMember keys.
		inviteMemberAction.setId(PROP_INVITEMEMBER_NAME);		
		inviteMemberAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_INVITEMEMBER_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		inviteMemberAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_INVITEMEMBER_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		inviteMemberAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_INVITEMEMBER_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		inviteMemberAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_INVITEMEMBER_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
		if (cntIndex < cntActions) {
			actions[cntIndex++] = inviteMemberAction;
		}

		//Setup an action to open im contacts window
		openContacts = new IMContactsAction(null); 
		// The contacts action is identified by its action class name rather than a short name, and
		// gets a caption and tooltip but no images from this code.
		openContacts.setId(PROP_CONTACTS_ID);
		openContacts.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + "OpenContacts" + PROP_SEPARATOR + PROP_TEXT_SUFFIX))); //$NON-NLS-1$ 
		openContacts.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + "OpenContacts" + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX)); //$NON-NLS-1$
		if (cntIndex < cntActions) {
			actions[cntIndex++] = openContacts;
		}
		
		// Setup an OpenPhoneConferenceAction
		startCPConferenceAction = new StartBelmemexPhoneConferenceAction(null, new ToolbarContactListProvider());
		// Like the contacts action, the phone conference action gets only an id, a caption and a
		// tooltip here. Its contact list comes from a ToolbarContactListProvider created for it.
		startCPConferenceAction.setId(PROP_START_CP_CONFERENCE_ID);
		startCPConferenceAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + "StartCPConference" + PROP_SEPARATOR + PROP_TEXT_SUFFIX))); //$NON-NLS-1$
		startCPConferenceAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + "StartCPConference" + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX)); //$NON-NLS-1$
		if (cntIndex < cntActions) {
			actions[cntIndex++] = startCPConferenceAction;
		}
		
		// Setup a ShowDashboards action
		showDashboardsAction = new ShowDashboardsAction();	
		// The dashboards action gets no tooltip here, and its image is created from a fixed image
		// file loaded through ImageFactory instead of from the properties.
		showDashboardsAction.setId(PROP_SHOWDASHBOARDS_ID);
		showDashboardsAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_SHOWDASHBOARDS_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		showDashboardsAction.setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("gauge2_32.png"))); //$NON-NLS-1$
		
		if (cntIndex < cntActions) {
			actions[cntIndex++] = showDashboardsAction;			
		}
		
		// Setup a AddFolder action
		IObjectsContentProvider contentProvider = null;
		
		// The folder action is given the space adapter passed to initActions directly. The
		// constructor and refresh both pass null.
		addFolderAction = new AddSubFolderAction(spAdapter);	
		addFolderAction.setId(PROP_ADDFOLDER_NAME);
		addFolderAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDFOLDER_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		addFolderAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDFOLDER_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		addFolderAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDFOLDER_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		addFolderAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDFOLDER_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
		
		if (cntIndex < cntActions) {
			actions[cntIndex++] = addFolderAction;			
		}
		
		// Setup AddFile action
		IClassDescriptor ocd = null;
		// The class name for each NewAction is read from the tool bar properties under
		// "ToolBar.<Name>.class", for example "ToolBar.AddFile.class", and resolved through the
		// repository of the space's global adapter. With a null spAdapter the descriptor stays
		// null.
		if(spAdapter!=null){
			ocd = spAdapter.getGlobalSpaceAdapter().getRepositoryDescriptor().getClassDescriptor(toolbarProps.getProperty(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDFILE_NAME + PROP_SEPARATOR + PROP_CLASS_SUFFIX));
		}
		// contentProvider is null for every NewAction built in this method, so each one starts
		// with no content provider.
		addFileAction = new NewAction(contentProvider, ocd);	
		// The id is the fixed model class name held in the constant, not the class named in the
		// properties. Lookups by id therefore do not change when the properties change.
		addFileAction.setId(ADDFILE_CLASS);
		addFileAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDFILE_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		addFileAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDFILE_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		addFileAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDFILE_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		addFileAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDFILE_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
		
		if (cntIndex < cntActions) {
			actions[cntIndex++] = addFileAction;			
		}
		
		// StartDiscussion action
		ocd = null;
		if(spAdapter!=null){
			// ocd was reset to null just above, so a null spAdapter cannot leave this action
			// holding the previous action's descriptor. The same reset happens before each
			// NewAction.
			ocd = spAdapter.getGlobalSpaceAdapter().getRepositoryDescriptor().getClassDescriptor(toolbarProps.getProperty(PROP_PREFIX + PROP_SEPARATOR + PROP_STARTDISCUSSION_NAME + PROP_SEPARATOR + PROP_CLASS_SUFFIX));
		}
		startDiscussionAction = new NewAction(contentProvider, ocd);
		startDiscussionAction.setId(STARTDISCUSSION_CLASS);	
		startDiscussionAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_STARTDISCUSSION_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		startDiscussionAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_STARTDISCUSSION_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		startDiscussionAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_STARTDISCUSSION_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		startDiscussionAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_STARTDISCUSSION_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
	
		if (cntIndex < cntActions) {
			actions[cntIndex++] = startDiscussionAction;			
		}
		
		// Setup AddTask action
		ocd = null;
		if(spAdapter!=null){
			ocd = spAdapter.getGlobalSpaceAdapter().getRepositoryDescriptor().getClassDescriptor(toolbarProps.getProperty(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDTASK_NAME + PROP_SEPARATOR + PROP_CLASS_SUFFIX));
		}
		addTaskAction = new NewAction(contentProvider, ocd);
		addTaskAction.setId(ADDTASK_CLASS);
		addTaskAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDTASK_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		addTaskAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDTASK_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		addTaskAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDTASK_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		addTaskAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDTASK_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));

		if (cntIndex < cntActions) {
			actions[cntIndex++] = addTaskAction;			
		}
		
		// Setup PostNote action
		ocd = null;
		if(spAdapter!=null){
			ocd = spAdapter.getGlobalSpaceAdapter().getRepositoryDescriptor().getClassDescriptor(toolbarProps.getProperty(PROP_PREFIX + PROP_SEPARATOR + PROP_POSTNOTE_NAME + PROP_SEPARATOR + PROP_CLASS_SUFFIX));
		}
		postNoteAction = new NewAction(contentProvider, ocd);
		postNoteAction.setId(POSTNOTE_CLASS);
		postNoteAction.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_POSTNOTE_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		postNoteAction.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_POSTNOTE_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));	
		postNoteAction.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_POSTNOTE_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		postNoteAction.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_POSTNOTE_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));

		if (cntIndex < cntActions) {
			actions[cntIndex++] = postNoteAction;			
		}
		
		// Setup AddLink action
		ocd = null;
		if(spAdapter!=null){
			ocd = spAdapter.getGlobalSpaceAdapter().getRepositoryDescriptor().getClassDescriptor(toolbarProps.getProperty(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDLINK_NAME + PROP_SEPARATOR + PROP_CLASS_SUFFIX));
		}
		addLink = new NewAction(contentProvider, ocd);
		addLink.setId(ADDLINK_CLASS);			
		addLink.setText(checkMaxLength(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDLINK_NAME + PROP_SEPARATOR + PROP_TEXT_SUFFIX)));
		addLink.setToolTipText(WorkplacePlugin.getResourceString(PROP_PREFIX + PROP_SEPARATOR + PROP_ADDLINK_NAME + PROP_SEPARATOR + PROP_TOOLTIP_SUFFIX));
		addLink.setImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDLINK_NAME + PROP_SEPARATOR + PROP_IMAGE_SUFFIX)));
		addLink.setDisabledImageDescriptor(ImageFactory.getImageDescriptor(toolbarProps.getProperty(PROP_ADDLINK_NAME + PROP_SEPARATOR + PROP_DISABLEDIMAGE_SUFFIX)));
		
		if (cntIndex < cntActions) {
			actions[cntIndex++] = addLink;			
		}
	}

	/**
	 * Get selected member of my spaces
	 * @return the collection of members
	 */
	public static Collection getSelectedMembers(boolean selected, IDynamicSpaceAdapter ds) {
		// Returns null when there is no active window or page, when neither view exists yet, or
		// when the current page is not a MembersPage.
		List list = null;
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench.getActiveWorkbenchWindow() != null && workbench.getActiveWorkbenchWindow().getActivePage() != null) {				
			// The members view is looked up first and the spaces view second, so an open members
			// view wins even when a spaces view also exists.
			IViewPart view = getView(new String[]{"com.belmemex.workplace.ui.members.MembersView", MySpacesView.ID}); //$NON-NLS-1$
			if (view == null) {
				return null;
			}
			
			// For a MySpacesView the page depends on ds, so the same call can give different
			// members for different spaces.
			IPage page = getCurrentPage(view, ds);
			if (page != null && page instanceof MembersPage) {				
				list = ((MembersPage)page).getSelectedMembers(selected);
			}
		}
		
		return list;
	}

	
	/**
	 * Get people online
	 * @return the collection of members
	 */
	public static Collection getOnlineMembers(IDynamicSpaceAdapter ds) {
		// Follows the same lookup path as getSelectedMembers, and returns null in the same cases.
		Collection list = null;
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench.getActiveWorkbenchWindow() != null && workbench.getActiveWorkbenchWindow().getActivePage() != null) {			
			IViewPart view = getView(new String[]{"com.belmemex.workplace.ui.members.MembersView", MySpacesView.ID}); //$NON-NLS-1$
			if (view == null) {
				return null;
			}
			
			IPage page = getCurrentPage(view, ds);
			if (page != null && page instanceof MembersPage) {				
				list = ((MembersPage)page).getOnlineMembers();					
			}
		}
		
		return list;
	}

	/**
	 * Find the first already created view among the given view ids
	 * @param viewsToActivate the view ids to look for
	 * @return the view, or null if none is found
	 */
	private static IViewPart getView(String[] viewsToActivate)
	{
		IViewPart view = null;
		// The active window and page are assumed to exist. Both public callers check this before
		// calling.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();		
		IViewReference viewReference = null;
		for (String viewId : viewsToActivate) {
			viewReference = page.findViewReference(viewId);
			if (viewReference!=null) {	
				// getView(false) returns only a view that has already been created and never
				// creates one. A reference whose view was not made yet yields null, and the loop
				// moves on to the next id.
				view = viewReference.getView(false);
			}
	
			// The loop returns the first view found, so the order of the ids sets the priority.
			if (view != null) {
				return view;
			}	
		}
		
		return view;
	}
	
	
	/**
	 * Method to get current page in MembersView
	 * @return the members page
	 */
	private static IPage getCurrentPage(IViewPart view, IDynamicSpaceAdapter ds) {
		IPage page = null;
		// A MembersView is read as a PageBookView. If it has no current page, its default page is
		// returned, and the callers reject that page unless it is a MembersPage.
		if (view instanceof MembersView) {
			page = ((PageBookView)view).getCurrentPage();
			if (page == null) {
				page = ((PageBookView)view).getDefaultPage();
			}
		} else if (view instanceof MySpacesView) {
			// The spaces view picks its page for the given space adapter.
			page = ((MySpacesView)view).getCurrentPage(ds);
		}
		
		// Any other kind of view yields null.
		return page;
	}
	
	/**
	 * Get selected folder
	 * @return the folder
	 */
	public Folder getSelectedFolder() {
		
		Folder result = null;	
		IObjectsContentProvider cnt = null;
		// Relies on an active window and page, like getCurrentDSAdapter.
		IEditorPart ed = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (ed != null && (ed instanceof ObjectNavigator)) {
			cnt = ((ObjectNavigator)ed).getMainPane().getObjectsPane().getMasterContentProvider();
			// A folder is returned only when the navigator's master pane is showing a folder. Any
			// other content provider gives null.
			if (cnt instanceof FolderObjectsContentProvider) {
				result = ((FolderObjectsContentProvider)cnt).getFolder();
			}
		}
		
		return result;
	}
	
	
	/**
	 * Get Selected dynamic space
	 * @return IDynamicSpaceAdapter
	 */
	public static IDynamicSpaceAdapter getSelectedSpace() {
		
		IDynamicSpaceAdapter selectedSpace = null;
		IWorkbench workBench = PlatformUI.getWorkbench();
		
		// The active window is assumed to exist; only the page is checked.
		IWorkbenchPage wbPage = workBench.getActiveWorkbenchWindow().getActivePage();
		if (wbPage != null) {
			MySpacesView sView = null;
			try {
				// A view registered under this id that is not a MySpacesView raises
				// ClassCastException, which is reported as no selection. A view not made yet is not
				// made here (the tool bar asks while the window is still being built).
				sView = (MySpacesView)wbPage.findViewReference(MySpacesView.ID).getView(false);
			} catch (Exception e) {
				// A missing view reference also ends here, because calling getView on a null
				// reference throws a NullPointerException that this catch absorbs.
				return null;
			}

			if (sView != null) {					
				// On an empty selection getFirstElement returns null, which fails the instanceof
				// test and leaves the result null.
				IStructuredSelection sel = (IStructuredSelection)sView.getSpacesViewer().getSelection();
				Object selObj = sel.getFirstElement();
				if (selObj instanceof IDynamicSpaceAdapter) {
					selectedSpace = (IDynamicSpaceAdapter)selObj;
					// A selected adapter without a dynamic space counts as no selection.
					if (selectedSpace.getDynamicSpace() == null) {
						return null;
					}
				}
			}
		}
		
		return selectedSpace;
	}
	
	/**
	 * Get ObjectNavigator editor
	 * @return the ObjectNavigator
	 */
	public ObjectNavigator getObjectNavigator() {	
		
		// Returns the active editor only when it is an ObjectNavigator, and null otherwise. An
		// active window and page are assumed.
		ObjectNavigator obn = null;
		
		IWorkbench workBench = PlatformUI.getWorkbench();
		IEditorPart ed = workBench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (ed != null && (ed instanceof ObjectNavigator)) {
			obn = (ObjectNavigator)ed;
		}
		
		return obn;
	}
	
	/**
	 * Check max length of the text
	 * @param caption the caption
	 * @return modified caption
	 */
	private String checkMaxLength(String caption) {
		
		String modified = caption;
		
		// caption must not be null, because its length is read at once.
		int len = modified.length();
		// Shorter captions are centred in maxCaptureWidth. For "Add Task" (8 chars) with width 15,
		// left = 7 / 2 = 3 and right = 7 % 2 = 1: three rounds add a space on each side for 14
		// chars, then one trailing space makes 15.
		if (len < maxCaptureWidth) {
			int left = (maxCaptureWidth - modified.length()) / 2;
			int right = (maxCaptureWidth - modified.length()) % 2;
			for (int i = 0; i < left; i++) {
				// Each round adds one space on both sides, so left rounds add 2 * left characters
				// in all.
				modified =  " " + modified + " "; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (right > 0) {
				modified = modified + " "; //$NON-NLS-1$
			}
		} else {
			// A caption as long as the width or longer is kept unchanged, and the width grows to
			// its length. Captions built after it are padded to the wider width, while earlier
			// ones keep the narrower padding. The width also carries over into every refresh.
			maxCaptureWidth = len;
		}
		
		return modified;
	}
	
	/**
	 * Check whether the active perspective has the given id
	 * @param perspectiveId the perspective id to check with
	 * @return the result
	 */
	public static boolean canActivate(String perspectiveId) {
		boolean result = false;
		IPerspectiveDescriptor wpp = null;
		IWorkbench wb = PlatformUI.getWorkbench();
		// Returns false when there is no active window, page or perspective.
		if (wb.getActiveWorkbenchWindow() != null && wb.getActiveWorkbenchWindow().getActivePage() != null) {			
			wpp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
			if (wpp == null) {
				return false;
			}
			
			// The ids are compared without regard to case. A null perspectiveId gives false,
			// because equalsIgnoreCase returns false for null.
			if (wpp.getId().equalsIgnoreCase(perspectiveId)) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Refresh actions
	 */
	void refresh() {
		// Rebuilds every action and allocates a new array. Callers that kept the old array keep
		// the old actions, and the caption width is not reset.
		initActions(null);
	}
	
	/**
	 * Get actions array
	 * @return the actions array
	 */
	public IAction[] getActions() {
		// Returns the array held by this instance itself. After a refresh this method returns a
		// different array.
		return actions;
	}
}
