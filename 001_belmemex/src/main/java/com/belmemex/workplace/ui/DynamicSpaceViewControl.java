/*
 * Builds a panel for one dynamic space: a bold title, the creation date, creator, traffic and
 * description, a column of action buttons, and an embedded members page with a permissions button.
 * createControl lays out the widgets and registers a User change listener. It then calls fillData
 * to write the space's values into the labels, initEvents to wire the buttons and a DynamicSpace
 * change listener, and refresh to enable buttons by permission. Change events return through
 * Display.asyncExec or syncExec so that widget updates run on the UI thread. Two TrafficUpdater
 * routines handed to the adapter keep inTraffic and outTraffic current and redraw the traffic
 * line, and disposing the panel's composite removes both object listeners.
 */
package com.belmemex.workplace.ui;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.actions.DeleteDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.InviteUserAction;
import com.belmemex.workplace.ui.actions.LeaveDynamicSpaceAction;
import com.belmemex.workplace.ui.members.MembersPage;
import com.belmemex.workplace.ui.permissions.PermissionsDynamicSpaceAction;
import com.belmemex.workplace.util.BytesFormat;
import com.belmemex.workplace.util.ProcessLineBreaksHelper;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageSite;

/**
 * Instances hold only the view site and adapter until createControl builds the widgets; getControl
 * and getMembersPage depend on that having run.
 */
public class DynamicSpaceViewControl implements ISpaceViewControl {
	private static final Log log = LogService.getLog(DynamicSpaceViewControl.class);
	
    /**
     * Kept in a field so it is created once, removed on dispose and then cleared.
     */
    private IObjectChangeListener dynamicSpaceChangeListener;
    /**
     * Package-private and shared with the inner listeners and TrafficUpdater instances, which
     * reach the space and connection through it.
     */
    IDynamicSpaceAdapter dynamicSpaceAdapter;
    
    private CLabel nameLabel;
    
    private CLabel dateCreatedLabel;
    
    private CLabel creatorLabel;
    
    /**
     * A plain Label, not a CLabel; fillTraffic re-lays out its parent after setting the text so
     * that a longer value fits.
     */
    private Label trafficLabel;
    
    private IViewSite parentViewSite;
    
    private Button openButton;
    
    private Button propertiesButton;
    
    private Button leaveButton;
    
    private Button deleteButton;
    
    private Button inviteButton;
    
    private Button permissionsButton;
    
    /**
     * Its selection drives permissionsButton, and permissions() reads its selected member.
     */
    private MembersPage membersPage; 
    
    /**
     * Root of the panel and the value getControl returns; once it is disposed, the queued updates
     * skip their work and TrafficUpdater returns -1.
     */
    private Composite composite;
    
    private Text descriptionText;
    
    /**
     * Latest remaining-bytes value from the inbound TrafficUpdater; reset to 0 on each
     * createControl.
     */
    private long inTraffic;
    
    private long outTraffic;
    
	public DynamicSpaceViewControl(IViewSite parentViewSite, IDynamicSpaceAdapter dynamicSpaceAdapter) {
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
		this.parentViewSite = parentViewSite;
	}

	
	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.ISpaceViewControl#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		
		// Both directions start at zero until the first progress update arrives, so the first
		// fillData shows zero traffic.
		this.inTraffic = 0;
		this.outTraffic = 0;
		
		// Fills both directions of its parent's grid, and every section below is a child of this
		// composite.
		composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		GridLayout compositeLayout = new GridLayout();
		
		composite.setLayout(compositeLayout);
		// Each child below sets the same list background so that the panel reads as one surface.
		composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		nameLabel = new CLabel(composite, SWT.CENTER);
		nameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		// Derives a bold font two points larger from the label's first FontData; this is skipped
		// when the font reports no data.
		if((nameLabel.getFont().getFontData() != null) && (nameLabel.getFont().getFontData().length > 0)) {
			FontData fontData = nameLabel.getFont().getFontData()[0];
			
			fontData.setStyle(fontData.getStyle() | SWT.BOLD);
			fontData.setHeight(fontData.getHeight() + 2);
			
			// A Font created in code must be freed by that code, so the dispose listener frees it
			// when the label goes away.
			final Font font = new Font(nameLabel.getDisplay(), fontData);
			nameLabel.setFont(font);
			nameLabel.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
		}

		Label label = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Composite detailsComposite = new Composite(composite, SWT.NONE);
		detailsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridLayout detailsCompositeLayout = new GridLayout();
		// Two columns: the properties on the left and the button column on the right.
		detailsCompositeLayout.numColumns = 2;
		detailsComposite.setLayout(detailsCompositeLayout);
		detailsComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Composite propertiesComposite = new Composite(detailsComposite, SWT.NONE);
		propertiesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		
		GridLayout propertiesCompositeLayout = new GridLayout();
		propertiesCompositeLayout.numColumns = 2;
		propertiesCompositeLayout.horizontalSpacing = 20;
		propertiesComposite.setLayout(propertiesCompositeLayout);	
		propertiesComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		
		Label dateCreatedLabelCaption = new Label(propertiesComposite, SWT.NONE);
		dateCreatedLabelCaption.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dateCreatedLabelCaption.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.dateCreated.label"));
		
		dateCreatedLabel = new CLabel(propertiesComposite, SWT.RIGHT);
		dateCreatedLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Label creatorLabelCaption = new Label(propertiesComposite, SWT.NONE);
		creatorLabelCaption.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		creatorLabelCaption.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.creator.label"));
		
		creatorLabel = new CLabel(propertiesComposite, SWT.RIGHT);
		creatorLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Label trafficLabelCaption = new Label(propertiesComposite, SWT.NONE);
		trafficLabelCaption.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		trafficLabelCaption.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.traffic.label"));
		
		trafficLabel = new Label(propertiesComposite, SWT.RIGHT);
		trafficLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Label descriptionLabelCaption = new Label(propertiesComposite, SWT.NONE);
		descriptionLabelCaption.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		descriptionLabelCaption.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		descriptionLabelCaption.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.description.label"));
		
		Composite descriptionTextComposite = new Composite(propertiesComposite, SWT.NONE);
		GridData descriptionTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		// Fixed 60 pixel height for the description area.
		descriptionTextGridData.heightHint = 60;
		descriptionTextComposite.setLayoutData(descriptionTextGridData);
		
		GridLayout descriptionTextCompositeLayout = new GridLayout();
		descriptionTextCompositeLayout.marginHeight = 0;
		descriptionTextCompositeLayout.marginWidth = 0;
		descriptionTextCompositeLayout.horizontalSpacing = 0;
		descriptionTextCompositeLayout.verticalSpacing = 0;
		
		descriptionTextComposite.setLayout(descriptionTextCompositeLayout);
		// Disabling the wrapping composite blocks input to the description text inside it, so the
		// description is for display only.
		descriptionTextComposite.setEnabled(false);
		
		// SWT.WRAP breaks a long description over several lines within the fixed height.
		descriptionText = new Text(descriptionTextComposite, SWT.WRAP);
		descriptionText.setLayoutData(new GridData(GridData.FILL_BOTH));
		descriptionText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Composite buttonsComposite = new Composite(detailsComposite, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(GridData.BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		buttonsComposite.setLayout(new GridLayout());
		buttonsComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		// 90 is the floor: if the widest preferred button width is 74 every button stays 90 wide,
		// and if it is 112 they all become 112.
		int maxButtonWidth = 90;
		int minButtonHeight = 0;
		
		// shared by all buttons so they end up with the widest button's width
		GridData buttonGridData = new GridData(maxButtonWidth, SWT.DEFAULT);
		
		propertiesButton = new Button(buttonsComposite, SWT.FLAT);
		propertiesButton.setText(WorkplacePlugin.getResourceString("PropertiesDynamicSpaceAction.name"));
		
		// SWT.DEFAULT gives the preferred size for the button's text.
		int buttonWidth = propertiesButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if(buttonWidth > maxButtonWidth) {
			maxButtonWidth = buttonWidth;
		}
		propertiesButton.setLayoutData(buttonGridData);
		
		openButton = new Button(buttonsComposite, SWT.FLAT);
		openButton.setText(WorkplacePlugin.getResourceString("OpenDynamicSpaceAction.name"));
		
		buttonWidth = openButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if(buttonWidth > maxButtonWidth) {
			maxButtonWidth = buttonWidth;
		}
		openButton.setLayoutData(buttonGridData);
		
		inviteButton = new Button(buttonsComposite, SWT.FLAT);
		inviteButton.setText(WorkplacePlugin.getResourceString("InviteDynamicSpaceAction.name"));
		
		buttonWidth = inviteButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if(buttonWidth > maxButtonWidth) {
			maxButtonWidth = buttonWidth;
		}
		inviteButton.setLayoutData(buttonGridData);
		
		leaveButton = new Button(buttonsComposite, SWT.FLAT);
		leaveButton.setText(WorkplacePlugin.getResourceString("LeaveDynamicSpaceAction.name"));
		
		buttonWidth = leaveButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if(buttonWidth > maxButtonWidth) {
			maxButtonWidth = buttonWidth;
		}
		leaveButton.setLayoutData(buttonGridData);
		
		deleteButton = new Button(buttonsComposite, SWT.FLAT);
		deleteButton.setText(WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.name"));
		
		buttonWidth = deleteButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if(buttonWidth > maxButtonWidth) {
			maxButtonWidth = buttonWidth;
		}
		deleteButton.setLayoutData(buttonGridData);
		
		// Delete starts disabled without the Delete permission; refresh at the end of
		// createControl applies the same check again.
		if(!dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Delete")){
			deleteButton.setEnabled(false);
		}
		
		Composite membersHeaderComposite = new Composite(composite, SWT.NONE);
		membersHeaderComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridLayout membersHeaderCompositeLayout = new GridLayout();
		// Three cells: a short 30 pixel rule, the Members caption, and a rule filling the rest of
		// the row.
		membersHeaderCompositeLayout.numColumns = 3;
		membersHeaderComposite.setLayout(membersHeaderCompositeLayout);
		membersHeaderComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		label = new Label(membersHeaderComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		
		GridData labelGridData = new GridData();
		labelGridData.widthHint = 30;
		
		label.setLayoutData(labelGridData);
		label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Label membersHeaderLabel = new Label(membersHeaderComposite, SWT.NONE);
		membersHeaderLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		membersHeaderLabel.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.members.label"));
		
		// Same derived-font approach as the title, but only two points larger and not bold.
		if((membersHeaderLabel.getFont().getFontData() != null) && (membersHeaderLabel.getFont().getFontData().length > 0)) {
			FontData fontData = membersHeaderLabel.getFont().getFontData()[0];

			fontData.setHeight(fontData.getHeight() + 2);
			
			final Font font = new Font(membersHeaderLabel.getDisplay(), fontData);
			membersHeaderLabel.setFont(font);
			membersHeaderLabel.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
		}
		
		Label labelHor = new Label(membersHeaderComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		labelHor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		labelHor.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Composite membersComposite = new Composite(composite, SWT.NONE);
		membersComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		GridLayout membersCompositeLayout = new GridLayout();
		membersCompositeLayout.numColumns = 2;
		membersComposite.setLayout(membersCompositeLayout);
		membersComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		// Bordered frame that hosts the members page control.
		Composite composite3 = new Composite(membersComposite, SWT.BORDER);
		composite3.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout treeViewLayout = new GridLayout();
		treeViewLayout.marginHeight = 0;
		treeViewLayout.marginWidth = 0;
		treeViewLayout.horizontalSpacing = 0;
		treeViewLayout.verticalSpacing = 0;
		treeViewLayout.horizontalSpacing = 20;
		composite3.setLayout(treeViewLayout);
		composite3.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		// The page needs a site before createControl, and a PageSite built on the parent view site
		// supplies it.
		membersPage = new MembersPage(dynamicSpaceAdapter, false);
		membersPage.init(new PageSite(parentViewSite));
		membersPage.createControl(composite3);
		
		// Layout data is set only when the page actually produced a control.
		if(membersPage.getControl() != null) {
			membersPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		
		Composite permissionsButtonComposite = new Composite(membersComposite, SWT.NONE);
		permissionsButtonComposite.setLayoutData(new GridData(GridData.BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		permissionsButtonComposite.setLayout(new GridLayout());
		permissionsButtonComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		permissionsButton = new Button(permissionsButtonComposite, SWT.FLAT);
		permissionsButton.setText(WorkplacePlugin.getResourceString("PermissionsMemberAction.name"));
		
		buttonWidth = permissionsButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if(buttonWidth > maxButtonWidth) {
			maxButtonWidth = buttonWidth;
		}
		permissionsButton.setLayoutData(buttonGridData);
		
		// Starts disabled until exactly one member is selected.
		permissionsButton.setEnabled(false);
		
		// The single shared buttonGridData makes this one assignment apply the maximum width,
		// including the permissions button's, to every button.
		buttonGridData.widthHint = maxButtonWidth;
	
		membersPage.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Enabled only for exactly one selected member; selecting zero or several disables
				// it, which matches permissions() acting on a single selected member.
				permissionsButton.setEnabled(((IStructuredSelection)event.getSelection()).size() == 1);
			}
		});
		
		IClassDescriptor classDescriptor = dynamicSpaceAdapter.getConnection().getRepositoryDescriptor().
		getClassDescriptor(User.class);
		final IObjectChangeListener userChangeListener = new IObjectChangeListener() {
			public void processBeforeChanging(ObjectBeforeChangeEvent event) {
				if (log.isDebugEnabled()) log.debug(event.toString());
			}
			public void processAfterChanged(ObjectAfterChangeEvent event) {
				// Looks up this space's User for the current Personal account, so only a change to
				// that user re-evaluates the button permissions.
				User selfUser = dynamicSpaceAdapter.getDynamicSpace().getUserByAccountId(Personal.getAccount().getAccountId());
				// If the lookup returns null, equals(null) is false and no refresh happens.
				if (event.getObject().equals(selfUser)) {
					refresh();
				}
			}
		};
		dynamicSpaceAdapter.getConnection().addObjectChangeListener(classDescriptor, userChangeListener);
		// Both change listeners leave with the panel; the space listener is created again by the
		// next createControl.
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dynamicSpaceAdapter.getConnection().removeObjectChangeListener(userChangeListener);
				if (dynamicSpaceChangeListener != null) {
					dynamicSpaceAdapter.getConnection().removeObjectChangeListener(dynamicSpaceChangeListener);
					dynamicSpaceChangeListener = null;
				}
			}
		});
		// Order matters: fillData needs the labels built above, initEvents needs the buttons, and
		// refresh then overrides the initial enablement by permission.
		fillData();
		initEvents();
		refresh();
	}
	
	
	private void refresh() {
		// syncExec runs the updates on the UI thread and waits, because refresh is also called
		// from the User change listener on whatever thread the connection notifies on.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try{
					// Properties and Open both depend on View; leaveButton is not changed here and
					// keeps its initial state.
					propertiesButton.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "View"));
					openButton.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "View"));
					inviteButton.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "InviteUser"));
					deleteButton.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Delete"));
				}catch (Exception e){
					
				}
			}
		});
	}
	
	private void initEvents() {
		
		// Each button forwards to one of the action methods below, and only widgetSelected does
		// any work.
		openButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				
				open();
			}
		});
		
		propertiesButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				
				properties();
			}
		});
		
		leaveButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				
				leave();
			}
		});
		
		deleteButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				
				delete();
			}
		});
		
		inviteButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				
				invite();
			}
		});
		
		inviteButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {				
			}

			public void widgetSelected(SelectionEvent e) {
				
			}
		});
		
		permissionsButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {				
			}

			public void widgetSelected(SelectionEvent e) {
				
				permissions();
			}
		});
		

        if (this.dynamicSpaceAdapter != null) {
            // Created and registered only once, so a second createControl does not add a second
            // listener for DynamicSpace objects; disposing the panel removes it and clears it.
            if (this.dynamicSpaceChangeListener == null) {
                this.dynamicSpaceChangeListener = new IObjectChangeListener() {
                    public void processBeforeChanging(ObjectBeforeChangeEvent event) {
                    }
                    public void processAfterChanged(ObjectAfterChangeEvent event) {
                        // asyncExec queues the refresh on the UI thread without blocking the
                        // notifying thread.
                        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                // The panel may be disposed between the event and the time this
                                // runnable runs, and the check skips fillData in that case.
                                if (composite != null && !composite.isDisposed()) {
                                    fillData();
                                }
                            }
                        });
                    }
                };
                IClassDescriptor classDecriptor = dynamicSpaceAdapter.getConnection().getRepositoryDescriptor().
                        getClassDescriptor(DynamicSpace.class);
                dynamicSpaceAdapter.getConnection().addObjectChangeListener(classDecriptor, dynamicSpaceChangeListener);

            }
        }		
		
        // Both routines are built with a filter taken from this space's id.
        final DynamicSpace dynamicSpace = dynamicSpaceAdapter.getDynamicSpace();
        
        // The two subclasses differ only in which field receives the reported value, and each
        // update overwrites the value rather than adding to it.
        TrafficUpdater trafficUpdaterIn = new TrafficUpdater(dynamicSpace) {
        	public void updateTraffic(long diff) {
        		inTraffic = diff;        		
        	}
        };
        
        TrafficUpdater trafficUpdaterOut = new TrafficUpdater(dynamicSpace) {
        	public void updateTraffic(long diff) {
        		outTraffic = diff;
        	}
        };
        
		// Passed in this order: the inbound updater first and the outbound updater second.
		dynamicSpaceAdapter.setProgressRoutines(
				trafficUpdaterIn,
				trafficUpdaterOut
		);
		
        
	}
	
	
	private void fillData() {
		
		// The title is the localized prefix, a space, and then the space's name.
		nameLabel.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.titlePrefix") + " " + dynamicSpaceAdapter.getDynamicSpace().getName());
		try{
			// If reading or formatting the creation time throws, the previous date text stays in
			// place.
			dateCreatedLabel.setText(BelmemexDateFormatter.getFormattedDate(dynamicSpaceAdapter.getDynamicSpace().getCreationTime()));
		}catch (Exception e){
			
		}
		
		String creatorName = dynamicSpaceAdapter.getDynamicSpace().getCreatedByUserName();
		// The creator name goes through TextUtils.escapeSymbols before it is shown in the CLabel.
		creatorLabel.setText(TextUtils.escapeSymbols(creatorName));

        String description = ProcessLineBreaksHelper.processLineBreaks(dynamicSpaceAdapter.getDynamicSpace().getDescription());
		descriptionText.setText(description);
		
        // Traffic is redrawn from the stored fields and not read again from the space.
        fillTraffic();
	}
	
	private void fillTraffic() {
		String inBytesStr = BytesFormat.format(inTraffic);
		String outBytesStr = BytesFormat.format(outTraffic);
		
		String[] parameters = null;
		
		parameters = new String[] { inBytesStr, outBytesStr };
		
		// Both formatted sizes go to the traffic.value resource string as its two parameters,
		// inbound first.
		trafficLabel.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.traffic.value", parameters));
		// The re-layout lets the label grow or shrink to fit the new text.
		trafficLabel.getParent().layout();		
	}
	
	/**
	 * Each action method builds a fresh action around the adapter and runs it at once, so nothing
	 * is cached between clicks.
	 */
	public void open() {
	    (new OpenDynamicSpaceAction(this.dynamicSpaceAdapter, "")).run();			
	}
	
	private void properties() {
		(new PropertiesDynamicSpaceAction(dynamicSpaceAdapter, "")).run();
	}
	
	public void leave() {
		(new LeaveDynamicSpaceAction(dynamicSpaceAdapter)).run();
	}
	
	public void delete() {
        (new DeleteDynamicSpaceAction(this.dynamicSpaceAdapter)).run();
	}
	
	public void invite() {
        (new InviteUserAction(this.dynamicSpaceAdapter)).run();
	}
	
	/**
	 * Needs a selected member; the selection listener enables the button only when exactly one
	 * member is selected.
	 */
	public void permissions() {
        (new PermissionsDynamicSpaceAction(dynamicSpaceAdapter, "", membersPage.getSelectedMember().getUser())).run();
	}	
	
	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.ISpaceViewControl#getControl()
	 */
	public Control getControl() {
		// Each call re-reads the space into the labels, so this must not run before createControl.
		fillData();
		return this.composite;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.ISpaceViewControl#setInput(java.lang.Object)
	 */
	public void setInput(Object adapter) {

	}
	
	/**
	 * Returns the embedded page, which is null until createControl has run.
	 */
	public MembersPage getMembersPage() {
		return this.membersPage;
	}
	
	/**
	 * Progress routine that records the remaining traffic of the space and
	 * refreshes the traffic label; stops once the control is disposed.
	 */
	private abstract class TrafficUpdater implements IProgressRoutine {
		/**
		 * Built in the constructor from the space's id string and the value 1; getFilter hands it
		 * to the progress routine's caller.
		 */
		private ProgressFilter filter = null;
		
		TrafficUpdater(DynamicSpace dynamicSpace ) {
			filter = new ProgressFilter(dynamicSpace.getId().toString(), 1);
		}
		
		public ProgressFilter getFilter() {
			return filter;
		}
		
		public abstract void updateTraffic(long diff);
		
		public final int update(ProgressInfo info) {
			// Stores the remaining bytes through the subclass before the UI update is queued; for
			// example, a total of 5000 with 1200 transferred gives 3800.
			updateTraffic(info.getTotalSize() - info.getTotalBytesTransferred());
			
			// asyncExec moves the label update onto the UI thread, and the disposed check covers a
			// panel that closes before it runs.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!composite.isDisposed()) {
						fillTraffic();
					}
				}
			});
			
			// The status is computed at return time, so a panel disposed during this call already
			// yields -1 here.
			return getReturnStatus();
		}
		
		/**
		 * Returns -1 once composite is disposed and 1 otherwise; update is final, so subclasses
		 * cannot change this result.
		 */
		private int getReturnStatus() {
			if (composite.isDisposed()) {
				return -1;
			}
			return 1;
		}
	}
	
}
