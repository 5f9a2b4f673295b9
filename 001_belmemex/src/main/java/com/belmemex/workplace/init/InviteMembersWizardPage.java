package com.belmemex.workplace.init;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.ICudUIListener;
import com.belmemex.services.cud.criteria.SimpleCriteria;
import com.belmemex.services.cud.search.SearchResultWrapper;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.search.SimpleSearchAction;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class InviteMembersWizardPage extends WizardPage implements ICudUIListener
{
    /** id of page */
    private static final String ID = "com.belmemex.workplace.init.InviteMembersWizardPage";
    
    /** listener id */
    private static final String LISTENER_ID = "CUDService<InviteMembersWizardPage>";
    
    /** page width */
    private static final int PAGE_WIDTH = 650;
    
	//logging service  
	private static Log log = LogService.getLog(InviteMembersWizardPage.class);
	    
	/** search flag */
	private boolean searching = false;
	
	/** search criteria */
    private String criteria;
    
	/** composite area */
	private Composite area;
	
	/** description label */
	private Label descrLabel;
	
	/** searchLabel */
	private Label searchLabel;
	
	/** inviteLabel */
	private Label inviteLabel;
	
	/** search table */
	private Table searchTable;
	
	/** invite table */
	private Table inviteTable;

	/** add button */
	private Button addButton;
	
	/** seach button */
	private Button searchButton;
	
	/** remove button */
	private Button removeButton;
	
	/** status label */
	private Label statusLabel;
	
	/** search text */
	private Text searchText;
	
    /** used to hold found members during search */
    private Map<String, BaseUserInfo> foundMembers;

    /** users to be invited */
    private HashMap<String, BaseUserInfo> inviteMembers;
    
	/** counter  */
	private int counter = 0;
	
	//page title, description and custom banner image
	private String pageTitle, pageDescription;
	private Image pageImage;

	/** comparator */
	private Comparator simpleComparator;
	
    /** simple search action */
    private SimpleSearchAction searchAction;
    
	/** wizard */
	private NewWorkspaceWizard wizard;
    
    /** dynamic space adapter */
    private IDynamicSpaceAdapter dsAdapter;

	/** current page */
	private InviteMembersWizardPage me = null;
	
    /** id of the current search */
    private long currentSearchId = -1;

	/**
	 * Create a new instance of <code>InviteMembersWizardPage</code>
	 *
	 * @param adapter
	 * @param wizard
	 */
	public InviteMembersWizardPage(IDynamicSpaceAdapter adapter, NewWorkspaceWizard wizard)
    { 
		// The page title passed here is replaced by setTitle below once the page properties have
		// been read.
		super(ID, WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.pageTitle"),null);
        
        // Set reference as my self
        me = this;
        
        //set up page title, description and banner image   
        readInitProperties();
        setTitle(pageTitle);
        // The banner overlay is built only when an image was found; otherwise the wizard's default
        // banner stays.
        if (pageImage != null) {
            Image dialog = JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER);
            setImageDescriptor(new OverlayImageDescriptor(dialog, pageImage));
        }
        setDescription(pageDescription);
        
		//create containers
        foundMembers = Collections.synchronizedMap(new HashMap<String, BaseUserInfo>());
		inviteMembers = new HashMap<String, BaseUserInfo>();
        
        this.wizard = wizard;
		// The action is created once and reused; each search only swaps in new criteria.
		this.searchAction = new SimpleSearchAction(null, LISTENER_ID, null);
		this.simpleComparator = new MembersComparator();

		//add listeners to receive search/invite updates 
		CUDClientCommunicationService.getInstance().registerCudUIListener(this);
	}

	//read image descriptor and page title
	private void readInitProperties() {
		pageTitle = NewWorkspaceWizardPropertiesHelper.getProperty("pageTitle", "InviteMember");
		pageDescription = NewWorkspaceWizardPropertiesHelper.getProperty("description", "InviteMember");
		String imgFile = NewWorkspaceWizardPropertiesHelper.getProperty("image", "InviteMember");
		pageImage = ImageFactory.getImage(imgFile);
	}

	/**
	 * Create page controls
	 *
	 * @param parent the parent
	 */
    public void createControl(Composite parent)
    {
		// Create panel
		area = new Composite(parent, SWT.NONE);

		// Create layout
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
		layout.horizontalSpacing = 12;
		layout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
		area.setLayout(layout);
		
		// Description label
		descrLabel = new Label(area, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL);
		gridData.horizontalSpan = 3;
		descrLabel.setLayoutData(gridData);
		String descr = NewWorkspaceWizardPropertiesHelper.getProperty("descrLabel", "InviteMember");
		descrLabel.setText(TextUtils.compact(descr, PAGE_WIDTH));

		//Search Text box
        searchText = new Text(area, SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        searchText.setLayoutData(gridData);
		
		//Search button
		searchButton = createPushButton(area, NewWorkspaceWizardPropertiesHelper.getProperty("search", "InviteMember"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 100; 
        gridData.horizontalSpan = 1;                      
		searchButton.setLayoutData(gridData);
        searchButton.addSelectionListener(new StartSearchSelectionListener());
		
		//search label 
		searchLabel = new Label(area, SWT.BEGINNING);
		gridData = new GridData(SWT.FILL);
		gridData.verticalAlignment = GridData.VERTICAL_ALIGN_END;
        gridData.horizontalSpan = 3;
		gridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		searchLabel.setLayoutData(gridData);
		searchLabel.setText(NewWorkspaceWizardPropertiesHelper.getProperty("searchLabel", "InviteMember"));

		// Create Search Results table
		searchTable = new Table(area, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		searchTable.setHeaderVisible(true);
		searchTable.setLinesVisible(true);

		//add layout for search table
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        gridData.horizontalSpan = 3;
        gridData.widthHint = 381;
        gridData.heightHint = 80; 
		searchTable.setLayoutData(gridData);

		//column weight
		ColumnWeightData columnWeightData = new ColumnWeightData(100);
		TableLayout searchTableLayout = new TableLayout();
		searchTableLayout.addColumnData(columnWeightData);
		searchTableLayout.addColumnData(columnWeightData);
		searchTableLayout.addColumnData(columnWeightData);
		searchTable.setLayout(searchTableLayout);
		
		searchTable.addMouseListener(new MouseAdapter() {
			/**
			 * select the double click item.
			 */
			public void mouseDoubleClick(MouseEvent event) {
				TableItem[] selection = searchTable.getSelection();
				if (selection.length == 0)
					return;
				TableItem item = selection[0];
				addInviteMember(item);
			}
		});

		// Create table columns
		TableColumn firstName = new TableColumn(searchTable, SWT.NONE, 0);
		firstName.setText(NewWorkspaceWizardPropertiesHelper.getProperty("firstName", "InviteMember"));
		TableColumn lastName = new TableColumn(searchTable, SWT.NONE, 1);
		lastName.setText(NewWorkspaceWizardPropertiesHelper.getProperty("lastName", "InviteMember"));
		TableColumn company = new TableColumn(searchTable, SWT.NONE, 2);
		company.setText(NewWorkspaceWizardPropertiesHelper.getProperty("organization", "InviteMember"));
		
		//add button
		addButton = createPushButton(area, NewWorkspaceWizardPropertiesHelper.getProperty("addButton", "InviteMember"));
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.widthHint = 100; 
        gridData.horizontalSpan = 3;
		addButton.setLayoutData(gridData);
		
		//add item to InviteMembers table
    	addButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent event) {
    			// With several rows selected, each is looked up separately; rows already invited
    			// are skipped by addInviteMember.
    			for(TableItem item : searchTable.getSelection()) {
    				addInviteMember(item);
    			}
    			
    			// Selecting the last row highlights the newest invite, since added rows are
    			// appended at the end.
    			if(inviteTable.getItemCount() > 0)
    				inviteTable.setSelection(inviteTable.getItemCount()-1);
    		}
    	});

		//Invite label 
		inviteLabel = new Label(area, SWT.BEGINNING);
		gridData = new GridData(GridData.BEGINNING);
        gridData.horizontalSpan = 3;
		inviteLabel.setLayoutData(gridData);
		inviteLabel.setText(NewWorkspaceWizardPropertiesHelper.getProperty("inviteLabel", "InviteMember"));
		
		//Invite table 
		inviteTable = new Table(area, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);

		//addlayout to invite table
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        gridData.heightHint = 45;
        gridData.widthHint = 381;
		gridData.horizontalSpan = 3;
		inviteTable.setLayoutData(gridData);
        // No headers here, but the columns keep the search table's order: first name, last name,
        // company, which removeInviteMember relies on.
        inviteTable.setHeaderVisible(false);
		inviteTable.setLinesVisible(true);
		
		inviteTable.addMouseListener(new MouseAdapter() {
			/**
			 * remove the double click item.
			 */
			public void mouseDoubleClick(MouseEvent event) {
				TableItem[] selection = inviteTable.getSelection();
				if (selection.length == 0)
					return;
				TableItem item = selection[0];
				removeInviteMember(item);
			}
		});

		// columns weight
		columnWeightData = new ColumnWeightData(100);
		TableLayout inviteTableLayout = new TableLayout();
		inviteTableLayout.addColumnData(columnWeightData);
		inviteTableLayout.addColumnData(columnWeightData);
		inviteTableLayout.addColumnData(columnWeightData);
		inviteTable.setLayout(inviteTableLayout);

		// Create table columns
		firstName = new TableColumn(inviteTable, SWT.NONE, 0);
		lastName = new TableColumn(inviteTable, SWT.NONE, 1);
		company = new TableColumn(inviteTable, SWT.NONE, 2);
		
        //Remove button
		removeButton = new Button(area, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.horizontalSpan = 3;
		gridData.widthHint = 100;
        removeButton.setLayoutData(gridData);
        removeButton.setText(NewWorkspaceWizardPropertiesHelper.getProperty("removeButton", "InviteMember"));
		
    	removeButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent event) {
    			for(TableItem item : inviteTable.getSelection()) {
    				removeInviteMember(item);
    			}
    		}
    	});

    	//status label 
		statusLabel = new Label(area, SWT.BEGINNING | SWT.FILL);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.verticalAlignment = GridData.CENTER;
        gridData.horizontalSpan = 3;
		gridData.widthHint = 200;
		gridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		statusLabel.setLayoutData(gridData);
		statusLabel.setText(NewWorkspaceWizardPropertiesHelper.getProperty("ready", "InviteMember"));

		setControl(area);
	}
	
    /**
     * Removes an invite member from the selection table
     * 
     * @param item TableItem from tool inviteTable
     */
    private void removeInviteMember(TableItem item) {
        BaseUserInfo info = null;
        
        // The loop stops at the first entry matching the row's three cells, so only one invite is
        // removed per row.
        for(Iterator itr = inviteMembers.entrySet().iterator(); itr.hasNext() && (info == null);) {
            info = ((BaseUserInfo)((Map.Entry)itr.next()).getValue());
            
            //check if info from the list == the item selected
            if( !(info.getFirstName().equals(item.getText(0)) && info.getLastName().equals(item.getText(1)) && 
               ((info.getCompany() != null && info.getCompany().equals(item.getText(2))) ||  
                 (info.getCompany() == null && item.getText(2).trim().equals("")))) ){
                info = null;  
            }
            if (info != null) {
                inviteMembers.remove(info.getBelmemexID());
                // The table row is found by its cell text, not by identity, so the first row with
                // identical text is removed.
                inviteTable.remove(getIndex(item));
            }
        }
    }
    
    /**
     * add a searchResult to an inviteMembers table
     *
     * @param item
     */
    private void addInviteMember(TableItem item) {
        BaseUserInfo info = null;
            
        // The explicit lock keeps a concurrent search response from changing the map during
        // iteration.
        synchronized(foundMembers) {
            for(Iterator itr = foundMembers.entrySet().iterator(); itr.hasNext() && (info == null);) {
                //retrieve item from list
                Map.Entry entry = (Map.Entry)itr.next();
                
                info = ((BaseUserInfo)(entry.getValue()));
                
                //check if info from the list == the item selected
                if( !(info.getFirstName().equals(item.getText(0)) && info.getLastName().equals(item.getText(1)) && 
                       ((info.getCompany() != null && info.getCompany().equals(item.getText(2))) ||  
                        (info.getCompany() == null && item.getText(2).trim().equals(""))) &&
                       !inviteMembers.containsKey(entry.getKey()) ) ) {
                    info=null;
                }
            }
        }
        
        // The map is keyed by ID, so adding the same user twice leaves one entry.
        if(info != null)
            inviteMembers.put(info.getBelmemexID(), info);

        if(info != null) 
        {
            //write to table
            item = new TableItem(inviteTable, SWT.NONE);
            item.setText(new String[] { info.getFirstName(), info.getLastName(), info.getCompany() });
        }
        
    }

    /**
     * Gets the index of a table item
     * 
     * @param item TableItem
     * @return index of item in table 
     */
    private int getIndex(TableItem item) {
        int index = -1;

        // Returns the first row whose three cells equal the item's, or -1 when none does.
        for(int i=0; i < inviteTable.getItemCount(); i++) 
        {
            TableItem inviteItem = inviteTable.getItem(i);
            
            if(inviteItem.getText(0).equals(item.getText(0)) && inviteItem.getText(1).equals(item.getText(1)) && inviteItem.getText(2).equals(item.getText(2))) 
            {
                index = i;
                break;
            }                
        }
        
        return index;
    }
    
    /*
     * Gets a button
     */
    private Button createPushButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.PUSH);
		setButtonLayoutData(button);
		button.setText(label);
		return button;
	}

	/**
	 * Dispose the page
	 */
	public void dispose()
    {
		// The page's own composite is disposed first, then the base class releases the rest.
		area.dispose();
		super.dispose();
	}

	/**
	 * Get invite member array.
	 *
	 * @return lists invite members
	 */
	public HashMap getInviteMembers() {
		// Callers get the live map, so later add or remove actions on the page show up in it.
		return inviteMembers;
	}

	private void refreshPage(final boolean isSearching)
    {
		
		// Widget updates are posted to the display thread because this is called from the search
		// response handler.
		Display display = PlatformUI.getWorkbench().getDisplay();
		
		Runnable run = new Runnable() {
			public void run()
            {
				try 
                {
				    if (!isSearching)
                    {
						// counter counts searches started, so after the first one the button
						// offers to search again.
						if (counter > 0)
                        {
							searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.searchAgain.label"));
                        }
						else 
                        {
                            searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.search.label"));
                        }
						searchButton.setEnabled(true);
					}
					
					// Passing false on the current page only rebuilds the results table; it does
					// not call the base setVisible.
					setVisible(false);
				} 
                catch (Exception e)
                {
				    //ignore
				}
			}
		};

		//call setVisible async
		display.asyncExec(run);
	}

	/** 
	 * Cause the page to display again. 
	 */
	public void setVisible(boolean visible) 
    {	
        String prevSelectedName = null;
		
        //remember the name of the selected item so it can be selected again
		if(this.searchTable.getSelectionIndex()>=0)
        {
			TableItem tmpItem = this.searchTable.getItem(this.searchTable.getSelectionIndex());
			// Selection is remembered as "first last" text; getText() reads the same cell as
			// getText(0).
			prevSelectedName = tmpItem.getText() + " " + tmpItem.getText(1);
		}
        
		// clear out table, add new users
		this.searchTable.removeAll();
		
		TableItem tableItem = null;
		String itemName = null;
		
        // sort the usrInfo as arraylist
        List sortedUsers = null;
        synchronized(foundMembers) 
        {
            // Only the copy is made under the lock; sorting and filling the table run without
            // holding it.
            sortedUsers = new ArrayList(foundMembers.values());
        }
        
        //Sort user to find
        Collections.sort(sortedUsers, simpleComparator);
        
        //copy sorted users to an array for iteration
        Object[] tmpFoundMembers =  sortedUsers.toArray();
		
		for(int ii=0;ii<tmpFoundMembers.length;ii++)
        {
			
			tableItem = new TableItem(this.searchTable, SWT.NONE);
			tableItem.setText(new String[] { ((BaseUserInfo)tmpFoundMembers[ii]).getFirstName(),
											 ((BaseUserInfo)tmpFoundMembers[ii]).getLastName(),
											 ((BaseUserInfo)tmpFoundMembers[ii]).getCompany() });
			
			// Only the first row matching the remembered name is reselected, because later rows
			// see a selection already present.
			if( (this.searchTable.getSelectionIndex()<0) && (prevSelectedName != null) )
            {
				itemName = tableItem.getText()+" "+tableItem.getText(1);
				if(prevSelectedName.equals(itemName)==true)
                {
                   this.searchTable.select(ii);
                }
			}
		}
		
		// The base page is shown for true, and hidden for false once the wizard has moved to
		// another page; refreshPage's false on the current page only rebuilds the table.
		if (visible)
        {
			super.setVisible(visible);
			searchText.setFocus();
		}
		else if (!isCurrentPage())
        {
			super.setVisible(visible);
		}
	}
	
	/**
	 * Checks whether the page controls are disposed
	 * 
	 * @return true if disposed
	 */
	public boolean isDisposed() 
	{
		// The search table stands for all page controls; they are created and disposed together.
		if (searchTable.isDisposed()) 
		{
			return true;
		}
		
		return false;
	}
	
    /** 
     * Sets the button
     * 
     * @param text button text
     */
	public void setButton(String text) 
	{
		if ((searchButton != null) && !searchButton.isDisposed()) 
		{
			searchButton.setText(text);
		}
	}
	
    /**
     * Sets the search mode
     * 
     * @param searching search mode
     */
	public void setSearch(boolean searching) 
	{
		this.searching = searching;			
	}
	
    /**
     * Sets status message
     * 
     * @param text to set in status field
     */
	public void setStatus(String text) 
	{
		if ((statusLabel != null) && !statusLabel.isDisposed()) 
		{
			statusLabel.setText(text);
		}
	}
	
    /** 
     * Gets the listener id 
     * 
     * @return listener id
     */
	public String getListenerId() 
	{
		return LISTENER_ID;
	}
	
	/***************************************************
	 * Handles search results from the CUD service
	 * 
	 * @see com.belmemex.services.cud.ICudUIListener#handleCUDResponse(java.lang.Object)
	 */

	public void handleCUDResponse(Object obj)
    {
		if (obj == null)
        {
			return;
        }
		else if (obj instanceof SearchResultWrapper) 
		{
			//show search results
			statusLabel.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.search.done"));
			// Results are merged into the map keyed by ID, so a user returned twice appears once.
			// The map is cleared only when a new search starts.
			searching = false;
			
			BaseUserInfo[] members = ((SearchResultWrapper)obj).users;
            for (int i = 0; i < members.length; i++)
            {
                //skip own user and users without belmemex id
                BaseUserInfo member = filterSearchInfo(members[i]);

                if (member != null)
                {
                    foundMembers.put(member.getBelmemexID(), member);
                }
            }
            
			// Re-enables the search button and rebuilds the results table on the display thread.
			refreshPage(false);
		}
	}

    /**
     * Filter out search members: the current user and users without a belmemex ID are skipped
     * 
     * @param info user to filter
     * @return user or null
     */
    public BaseUserInfo filterSearchInfo(BaseUserInfo info){
        
        // Returns null for a null user, for the signed-in account itself, and for users with a
        // null or empty ID; callers skip null.
        if(info == null) {
            return null;
        } else if(info != null && info.getUserID().equals(Personal.getAccount().getBelmemexName())){  
            //if person is current user, skip over them
            return null;
        } else if(info.getBelmemexID() == null || info.getBelmemexID().length() == 0){
            return null;
        }
        
        return info;
    }

	/**
	 * Selection listener for search button
	 */
	private class StartSearchSelectionListener implements SelectionListener
    {
		/**
		 * Search for Belmemex users matching search criteria.
		 * Starts the search and disables the search button until results arrive
		 *
		 * @param event
		 */
        public void widgetSelected(SelectionEvent event)
        {

			SimpleCriteria argumentCriteria;
			
			statusLabel.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.search.inProgress"));
            criteria = searchText.getText();
			
			// Clearing before the new search keeps old results from mixing with the new ones.
			synchronized(foundMembers)
            {
			    //clear out previous lists
			    foundMembers.clear();
			}
			
            argumentCriteria = new SimpleCriteria(criteria);
            searchAction.setCriteria(argumentCriteria);
            // The search runs later on the display thread; results come back through
            // handleCUDResponse.
            getShell().getDisplay().asyncExec(searchAction);
			
			//set state fields
			searching = true;
			searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.searching.label"));
			// The button stays disabled until refreshPage re-enables it after a result arrives.
			searchButton.setEnabled(false);
			
            // Counted here so the button label can switch to "search again" after the first
            // search.
            counter++;
        }
		
        public void widgetDefaultSelected(SelectionEvent event) {
		    //do nothing 
		}
	}
}
