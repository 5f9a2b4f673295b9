/*
 * A resizable dialog for searching users through the CUD communication service, listing the
 * results in a paged, sortable table and inviting selected users into the dynamic space behind an
 * IDynamicSpaceAdapter. The search button builds simple, advanced or complex criteria from the
 * search box and the optional advanced area, then posts the matching search action to the display
 * queue under LISTENER_ID. Because the constructor registers the dialog as a CUD UI listener,
 * replies come back through handleCUDResponse, which filters users into the SearchContentProvider
 * and schedules refreshViewer. That content provider is the shared state: the paging labels, the
 * count label, InviteAction and removeInvited all read or change it. Inviting, by button or double
 * click, runs InviteAction and then posts removeInvited to drop the invited rows.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IStringResourceFactory;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.ICudUIListener;
import com.belmemex.services.cud.criteria.AdvancedSearchCriteria;
import com.belmemex.services.cud.criteria.ComplexCriteria;
import com.belmemex.services.cud.criteria.SimpleCriteria;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.search.SearchResultWrapper;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.UserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IPeerInfoProvider;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ShowUserProfileAction;
import com.belmemex.workplace.ui.dialog.UserProfileDialog;
import com.belmemex.workplace.ui.members.InviteAction;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.Properties;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SearchUsersDialog extends TitleAreaDialog implements ISelectionChangedListener, ICudUIListener {
	
	private final static Log log = LogService.getLog(SearchUsersDialog.class);
	/**
	 * Passed to every search action, the profile action and the registered-users query, and
	 * returned by getListenerId, so all these requests carry one identifier shared with this
	 * listener.
	 */
	public static final String LISTENER_ID = "CUD<SearchDialog>";
	
	/**
	 * Class properties loaded under the prefix "search"; the only key read from them here is
	 * D_ICON.
	 */
	private Properties settings;

	public final static String PREFIX = "search";
	/**
	 * Key into settings whose value names the image set as the title image.
	 */
	public final static String D_ICON = "dialogicon";
	
	/**
	 * Loaded once when the class loads, unlike the strings below, which initResources reloads on
	 * each construction.
	 */
	private static String dialogTitle = WorkplacePlugin.getResourceString("SearchUsersDialog.searchData.title");
	private static String previousLabelText, nextLabelText, dialogMessage, 
	searchLabelText, searchButtonText, advancedSearchText, actionInviteText;
	
	
	private static String dialogShellText;
	/**
	 * Static, so each new dialog overwrites the image used by any other open instance.
	 */
	private static Image dialogImage;
	private static ImageDescriptor previousImage, nextImage;
	/**
	 * Set in the constructor and read by createTable for the column captions, so it must be set
	 * before the dialog area is built.
	 */
	private static IStringResourceFactory resourceFactory;
	/**
	 * Descriptors only: each setImage call below creates a new Image, which the code disposes on
	 * toggle and in close.
	 */
	private static ImageDescriptor downArrow, rightArrow;

	
	private Text searchBoxText;
	private TableViewer searchViewer;
	private SearchContentProvider content;
	private Button inviteButton, searchButton;
	private Label searchStatus, searchLabel;
	private CLabel advancedSearchLabel;
	/**
	 * Stays non-null after disposal; advancedAreaCreated, not this field, says whether the area is
	 * currently live.
	 */
	private AdvancedSearchComposite advancedSearchArea;
	private Label numberLabel;
	private CLabel prevLabel, nextLabel;
	
	/**
	 * Last client width seen by the resize listener; columns are only re-spread when the width
	 * actually changes.
	 */
	private int latestTableWidth = 0;
	/**
	 * Number of searches started; refreshViewer uses it to pick between the "search" and "search
	 * again" button labels.
	 */
	private int counter = 0;
	private boolean advancedAreaCreated = false;
	/**
	 * True from the moment a search is dispatched until a SearchResultWrapper arrives or setSearch
	 * changes it; while true, refreshViewer leaves the search button alone.
	 */
	private boolean searching;
	
	/**
	 * Target space for invitations, viewer input, and source of the permission checks and
	 * membership lookups.
	 */
	private IDynamicSpaceAdapter dsAdapter;
	
	
	private InviteAction inviteAction;
	private SimpleSearchAction simpleSearchAction;
	private AdvancedSearchAction advancedSearchAction;
	private ComplexSearchAction complexSearchAction;
	private ShowUserProfileAction showProfileAction;
	
	public SearchUsersDialog(final Shell shell, final IDynamicSpaceAdapter adapter) {
		super(shell);

		// Replaces the default shell style so the user can resize and maximize;
		// toggleAdvancedSearchArea also resizes the shell itself.
		setShellStyle(SWT.MAX | SWT.RESIZE);
		
		// Must run before createDialogArea, which reads the static strings and image descriptors
		// it fills.
		initResources(); 
		
		searching = false;
		resourceFactory = Personal.getConnection().getResourceFactory();
	    
		this.dsAdapter = adapter;
		settings = ClassProperties.getClassProperties(SearchUsersDialog.class, "search", true);
		dialogImage = ImageFactory.getImage(settings.getProperty(D_ICON));
		
		// From here on, CUD replies can reach handleCUDResponse, even before the dialog is opened.
		CUDClientCommunicationService.getInstance().registerCudUIListener(this);
	}
	
	@Override
	protected Control createDialogArea(final Composite pc) {
		
		this.setTitleImage(dialogImage);
		this.setTitle(dialogTitle);
		this.setMessage(dialogMessage, IMessageProvider.NONE);

		// Only the input panel goes into contentPanel; the table and the count panel are created
		// directly on pc, so they sit below contentPanel as siblings.
		final Composite contentPanel = new Composite(pc, SWT.NULL);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		contentPanel.setLayout(layout);
		contentPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Composite searchPanel = createInputPanel(contentPanel);
		setGridData(searchPanel, GridData.FILL, true, 1, false);
		
		// One object serves as both content and label provider, and it holds the result pages and
		// counts used throughout the dialog.
		content = new SearchContentProvider();
		searchViewer = new TableViewer(createTable(pc));
		searchViewer.setContentProvider(content);
		searchViewer.setLabelProvider(content);
		searchViewer.setInput(dsAdapter);
		searchViewer.addSelectionChangedListener(this);
		// The default order is by full name, descending, matching the table's initial SWT.DOWN
		// sort direction.
		searchViewer.setSorter(new SearchMemberSorter(SearchMemberSorter.SorterField.SORTED_BY_FULLNAME, SWT.DOWN));
		
		// Must follow the creation of content, because InviteAction is built around the content
		// provider.
		createActions();
		// A double click invites the current selection, queues removal of those rows and disables
		// the action until a new selection or menu re-enables it.
		searchViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(final DoubleClickEvent event) {
				inviteAction.run();
				removeInvited();
				inviteAction.setEnabled(false);

			}
		});
		createSearchLabelPanel(pc);
		// Requested last, so the reply can update a fully built numberLabel.
		queryRegisteredCount();
		return contentPanel;

	}
	
	/**
	 * Three-column row: result count text on the left, then the previous and next paging labels.
	 */
	private Composite createSearchLabelPanel(final Composite pc) {
		
		final Composite searchLabelPanel = new Composite(pc, SWT.NULL);
		final GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		layout.numColumns = 3;

		final GridData numberLabelData = new GridData(GridData.FILL_BOTH);
		numberLabelData.widthHint = 550;
		numberLabelData.heightHint = SWT.DEFAULT;

		searchLabelPanel.setLayoutData(numberLabelData);
		searchLabelPanel.setLayout(layout);
		
		numberLabel = new Label(searchLabelPanel, SWT.WRAP);
		final GridData customerData = new GridData(GridData.FILL_BOTH);
		customerData.widthHint = 230;
		customerData.heightHint = SWT.DEFAULT;
		numberLabel.setLayoutData(customerData);
		
		// Before any search this shows the provider's initial counts with an empty filter
		// argument; the appended blank lines give the wrapping label extra height in its first
		// layout.
		numberLabel.setText(WorkplacePlugin.getResourceString(
				"SearchUserDialog.number.label", new String[] {
						Integer.toString(content.getResultsCount()),
						Long.toString(content.getTotalCount()), "" })
				+ "\n\n ");
		
		createPrevLabel(searchLabelPanel);
		createNextLabel(searchLabelPanel);
		
		// Hidden until refreshViewer finds more than zero pages, at which point only next is
		// shown.
		prevLabel.setVisible(false);
		nextLabel.setVisible(false);
		
		return searchLabelPanel;
	}
	
	
	/**
	 * A clickable label for going back a page; only the primary (left) button reacts.
	 */
	private void createPrevLabel(final Composite pc) {

		prevLabel = new CLabel(pc, SWT.NULL);
		prevLabel.setText(previousLabelText);
		final GridData prevData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		
		prevLabel.setLayoutData(prevData);
		prevLabel.setAlignment(SWT.CENTER);
		// Creates a new Image owned by this label; close disposes it.
		prevLabel.setImage(previousImage.createImage());
		prevLabel.addMouseListener(new MouseAdapter() {

			public void mouseUp(final MouseEvent e) {
				if (e.button != 1) {
					return;
				}
				// decCurrentPage reports whether an earlier page still exists; with none left the
				// label hides itself, otherwise next is shown because a later page now exists.
				final boolean hasPrevious = content.decCurrentPage();
				if (hasPrevious == false) {
					prevLabel.setVisible(false);
				} else {
					nextLabel.setVisible(true);
				}
				searchViewer.refresh();
			}
		});
	}

	/**
	 * Mirror of createPrevLabel: incCurrentPage reports whether a later page exists, hiding next
	 * at the end and otherwise showing previous.
	 */
	private void createNextLabel(final Composite pc) {

		nextLabel = new CLabel(pc, SWT.NULL);
		nextLabel.setSize(95, 20);
		nextLabel.setText(nextLabelText);	
		nextLabel.setImage(nextImage.createImage());
		nextLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));	
		nextLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(final MouseEvent e) {
				if (e.button != 1) {
					return;
				}
				final boolean hasNext = content.incCurrentPage();
				if (hasNext == false) {
					nextLabel.setVisible(false);
				} else {
					prevLabel.setVisible(true);
				}
				searchViewer.refresh();
			}
		});
	}
		
	/**
	 * Builds the prompt label, a row holding the search box and search button, and below it the
	 * advanced-search toggle label.
	 */
	private Composite createInputPanel(final Composite parent) {

		final Composite composite = new Composite(parent, SWT.NULL);
		final GridLayout cLayout = new GridLayout();
		cLayout.numColumns = 1;
		final GridData everythingData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(everythingData);
		composite.setLayout(cLayout);

		searchLabel = new Label(composite, SWT.WRAP);
		searchLabel.setText(searchLabelText);
		searchLabel.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));	
		// Replaces the layout data set on the previous line, so only this GridData takes effect.
		setGridData(searchLabel, GridData.FILL, true, 2, false);

		final Composite searchPanel = new Composite(composite, SWT.NULL);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		final GridData searchPanelData = new GridData(GridData.FILL_HORIZONTAL);
		searchPanel.setLayoutData(searchPanelData);
		searchPanel.setLayout(layout);

		searchBoxText = new Text(searchPanel, SWT.BORDER);
		searchBoxText.setLayoutData(new GridData(SWT.FILL));
		setGridData(searchBoxText, SWT.FILL, true, SWT.CENTER, false);

		// Created as the default button, so pressing Enter in the dialog triggers a search.
		searchButton = createButton(searchPanel, IDialogConstants.CLIENT_ID + 1, searchButtonText, true);

		searching = false;
		searchButton.addSelectionListener(new StartSearchSelectionListener());
		searchButton.setEnabled(true);

		final GridData searchButtonData = new GridData(SWT.FILL);
		searchButton.setLayoutData(searchButtonData);
		setGridData(searchButton, SWT.FILL, true, SWT.CENTER, false);

		createAdvancedLabel(composite);
		return composite;
	}


	/**
	 * A clickable label whose arrow image shows whether the advanced area is open; only the left
	 * button toggles it.
	 */
	private void createAdvancedLabel(final Composite pc) {

		advancedSearchLabel = new CLabel(pc, SWT.NULL);
		advancedSearchLabel.setLayoutData(new GridData(SWT.FILL));
		setGridData(advancedSearchLabel, SWT.FILL, true, SWT.LEFT, false);

		advancedSearchLabel.setText(advancedSearchText);
		advancedSearchLabel.setImage(rightArrow.createImage());

		advancedSearchLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(final MouseEvent e) {
				if (e.button != 1) {
					return;
				}
				toggleAdvancedSearchArea();
			}
		});
	}
	
	
	/**
	 * Opens or closes the advanced area and changes the shell height by exactly the change in
	 * preferred height, keeping the width and any extra height the user added. Example: a 600x500
	 * shell whose preferred height goes from 450 to 570 becomes 600x620; closing it takes the same
	 * 120 pixels off again.
	 */
	private void toggleAdvancedSearchArea() {
		
		Point preResize = this.getShell().getSize();
		Point preComputeSize = this.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

		if (advancedAreaCreated == true && advancedSearchArea != null) {
			advancedSearchArea.dispose();
			advancedAreaCreated = false;
			// The old arrow image is disposed before the replacement is set, because every
			// createImage call allocates a new Image.
			advancedSearchLabel.getImage().dispose();
			advancedSearchLabel.setImage(rightArrow.createImage());

		} else {
			advancedSearchArea =
					createAdvancedArea((Composite)this.getContents());
			advancedSearchLabel.getImage().dispose();
			advancedSearchLabel.setImage(downArrow.createImage());
		}
		
		Point postCompute = this.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

		this.getShell().setSize(new Point(preResize.x,
				preResize.y + (postCompute.y - preComputeSize.y)));
	}

	/**
	 * Marks the area as live and places it in the composite holding the advanced label, so it
	 * appears directly below that label in the input panel.
	 */
	private AdvancedSearchComposite createAdvancedArea(final Composite parent) {

		advancedAreaCreated = true;
		return new AdvancedSearchComposite(advancedSearchLabel.getParent(), 4);
	}

	/**
	 * The search actions are Runnables, later posted with asyncExec once their criteria are set;
	 * each one carries LISTENER_ID so its reply returns to this dialog.
	 */
	private void createActions() {
		// List of Actions
		inviteAction = new InviteAction(content, dsAdapter, actionInviteText, this, true);
		simpleSearchAction = new SimpleSearchAction(null, LISTENER_ID, dsAdapter);
		advancedSearchAction = new AdvancedSearchAction(null, LISTENER_ID, dsAdapter);
		complexSearchAction = new ComplexSearchAction(null, LISTENER_ID, dsAdapter);
		showProfileAction = new ShowUserProfileAction(LISTENER_ID);
	}
	
	public BaseUserInfo[] getBaseUserInfos(){
		return null;
	}

	/**
	 * Builds a bordered, multi-select, full-row table with six columns; the six equal column
	 * weights must match the six addCollumn calls.
	 */
	private Table createTable(final Composite pc) {
		
		final Table table = new Table(pc, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI
				| SWT.FULL_SELECTION);
		final GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = 275;
		table.setLayoutData(tableData);
		table.setLinesVisible(false);
		table.setHeaderVisible(true);
		
		final ColumnWeightData columnWidth = new ColumnWeightData(50);
		final TableLayout tableLayout = new TableLayout();
		tableLayout.addColumnData(columnWidth);
		tableLayout.addColumnData(columnWidth);
		tableLayout.addColumnData(columnWidth);
		tableLayout.addColumnData(columnWidth);
		tableLayout.addColumnData(columnWidth);
		tableLayout.addColumnData(columnWidth);
		
		table.setLayout(tableLayout);

		addCollumn(table, resourceFactory.getCaption(Account.class, "fullName"), SearchMemberSorter.SorterField.SORTED_BY_FULLNAME);
		addCollumn(table, WorkplacePlugin.getResourceString("SearchUsersDialog.column.BelmemexName"), SearchMemberSorter.SorterField.SORTED_BY_BELMEMEX_NAME);
		addCollumn(table, WorkplacePlugin.getResourceString("SearchUsersDialog.column.country"), SearchMemberSorter.SorterField.SORTED_BY_COUNTRY);
		addCollumn(table, resourceFactory.getCaption(Account.class, "city"), SearchMemberSorter.SorterField.SORTED_BY_CITY);
		addCollumn(table, resourceFactory.getCaption(Account.class, "company"), SearchMemberSorter.SorterField.SORTED_BY_ORGANIZATION);
		addCollumn(table, resourceFactory.getCaption(Account.class, "title"), SearchMemberSorter.SorterField.SORTED_BY_TITLE);
		
		
		// Because the menu is emptied on each show and refilled by fillContextMenu, the invite
		// entry's enablement reflects the selection at that moment.
		final MenuManager popupMenu = new MenuManager("#PopupMenu");
		popupMenu.setRemoveAllWhenShown(true);
		popupMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(final IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});
		table.setMenu(popupMenu.createContextMenu(table));	
		// No sort column is set here, so the first header click goes through the else branch of
		// the header listener.
		table.setSortDirection(SWT.DOWN);
		// spread the columns evenly whenever the table width changes
		table.addControlListener(new ControlAdapter() {
			public void controlResized(final ControlEvent e) {
				final Table table = searchViewer.getTable();
				final int clientWidth = table.getClientArea().width;
				if (clientWidth != latestTableWidth) {
					latestTableWidth = clientWidth;
					final int columnCount = table.getColumnCount();
					// Integer division gives each column an equal share. Example: a client width
					// of 610 gives six columns of 101 pixels, leaving 4 pixels unused.
					final int columnWidth = table.getClientArea().width / columnCount;
					final TableColumn[] columns = table.getColumns();
					for (final TableColumn column : columns) {
						column.setWidth(columnWidth);
					}
				}
			}
		});
		return table;
	}
	
	/**
	 * Adds a left-aligned column whose header click sorts the viewer by the given field.
	 */
	private void addCollumn(final Table table, final String headerText,
			final SearchMemberSorter.SorterField sort) {
		final TableColumn tc = new TableColumn(table, SWT.LEFT);
		tc.setText(headerText);
		tc.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final Table table = searchViewer.getTable();
				int dir = table.getSortDirection();
				// Clicking the current sort column flips the direction; clicking another column
				// makes it the sort column and keeps the current direction. Example: sorting by
				// name descending, a click on city sorts city descending, and a second click sorts
				// it ascending.
				if (tc.equals(table.getSortColumn())) {
					if (dir == SWT.DOWN) {
						dir = SWT.UP;
						table.setSortDirection(dir);
					} else {
						dir = SWT.DOWN;
						table.setSortDirection(dir);
					}

				} else {
					table.setSortColumn(tc);
					table.setSortDirection(dir);
				}
				searchViewer.setSorter(new SearchMemberSorter(sort, dir));

				// After re-sorting, rows 0, 2, 4 and so on get the light shadow background.
				int counter = 0;
				for (final TableItem item : table.getItems()) {
					if (counter % 2 == 0) {
						item.setBackground(Display.getDefault()
								.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
					}
					counter++;
				}
			}
		});
	}
	
	/**
	 * Enables invite only when there is an adapter, a non-empty selection and the "InviteUser"
	 * permission on "DynamicSpace"; unlike selectionChanged, it does not check membership of the
	 * space.
	 */
	private void fillContextMenu(final IMenuManager mgr) {

		final IStructuredSelection selection = (IStructuredSelection) searchViewer.getSelection();

		inviteAction.setEnabled(false);

		if (dsAdapter != null && selection.size() > 0) {
			final boolean permitted = dsAdapter.getConnection().getPermissionManager()
					.isPermitted("DynamicSpace", "InviteUser");
			inviteAction.setEnabled(permitted);
		}
		mgr.add(inviteAction);
		mgr.add(showProfileAction);
		// The "additions" group marker lets other contributions append menu items after the
		// dialog's own entries.
		mgr.add(new Separator("additions"));
	}
	
	/**
	 * Replaces any layout data the control already has with a fresh GridData built from the four
	 * arguments.
	 */
	private void setGridData(final Control control, final int alignment,
			final boolean hIgrab, final int vAlignment, final boolean vIgrab) {

		final GridData data = new GridData();
		data.horizontalAlignment = alignment;
		data.grabExcessHorizontalSpace = hIgrab;
		data.verticalAlignment = vAlignment;
		data.grabExcessVerticalSpace = vIgrab;
		control.setLayoutData(data);
	}
	
	/**
	 * Add title to the shell.
	 *
	 */
	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(dialogShellText);
	}
	
	/**
	 * Wraps the standard button bar in a two-column composite whose left cell is the status label;
	 * searchStatus exists only after this runs, hence the null check in setStatus.
	 */
	@Override
	protected Control createButtonBar(final Composite pc) {
		final Composite c = new Composite(pc, SWT.NULL);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		c.setLayout(layout);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		searchStatus = new Label(c, SWT.NULL);
		final GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 7;
		searchStatus.setLayoutData(data);

		return super.createButtonBar(c);
	}
	
	/**
	 * Creates only invite and cancel buttons; invite stays disabled until selectionChanged enables
	 * it, and its tooltip names the dynamic space.
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite pc) {
		inviteButton = this.createButton(pc, IDialogConstants.CLIENT_ID + 2,	actionInviteText, false);
		inviteButton.setEnabled(false);
		
		final String dsName = dsAdapter.getDynamicSpace().getName();
		final String toolTip = WorkplacePlugin.getResourceString("SearchUsersDialog.menu.invite", new String[] {dsName});
		inviteButton.setToolTipText(toolTip);
		
		inviteButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				inviteAction.run();
				removeInvited();
				inviteAction.setEnabled(false);
			}
		});
		Button cancelButton = this.createButton(pc, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				close();
		}});
	}

	/**
	 * Disposes the Images created with createImage for the three labels before closing; this
	 * relies on the dialog area having been built.
	 */
	@Override
	public boolean close() {
		
		Image image = null;
		image = prevLabel.getImage();
		if (image != null){
			image.dispose();
		}
		
		image = nextLabel.getImage();
		if (image != null){
			image.dispose();
		}
		
		image = advancedSearchLabel.getImage();
		if (image != null){
			image.dispose();
		}
		return super.close();
	}
	
	
	/**
	 * Runs after the current event, so it reads the selection as it is once the invite has run.
	 * Matching elements are cast to BaseUserInfo and removed by Belmemex ID. Errors are only
	 * logged.
	 */
	private void removeInvited() {
		
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// Queued so it runs after the current event, once InviteAction.run has finished.
		display.asyncExec(new Runnable() {
			
			public void run() {
				try {

					final IStructuredSelection selection = 
							(IStructuredSelection) searchViewer.getSelection();
					if (selection != null && selection.size() > 0) {

						final Object[] arrayToReturn = selection.toArray();

						for (final Object object : arrayToReturn) {
							if (object instanceof IPeerInfoProvider) {
								final BaseUserInfo info = (BaseUserInfo) object;
								// Each selected row is looked up again by its Belmemex ID before
								// removal, and the viewer is refreshed after each removal.
								content.removeUserInfo(content.getElementByBelmemexId(info.getBelmemexID()));
								searchViewer.refresh();
							}
						}
					}
				} catch (Exception e) {
					log.error("Error removing invited user", e);
				}
			}
		});	
	}
	
	/**
	 * Refresh table viewer with the latest search results.
	 */
	private void refreshViewer() {
		
		final Display display = PlatformUI.getWorkbench().getDisplay();

		display.asyncExec(new Runnable() {
			
			public void run() {
				try {
					nextLabel.setVisible(false);
					prevLabel.setVisible(false);

					content.initCount();
					searchViewer.refresh();

					int row = 0;
					for (final TableItem item : searchViewer.getTable()
							.getItems()) {
						if (row % 2 == 0) {
							item.setBackground(Display.getDefault()
									.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
						}
						row++;
					}

					if (content.getNumPages() > 0) {
						nextLabel.setVisible(true);
					}

					String filter = "";
					// The empty-search hint is added only when the box is empty and rows were
					// returned, and it goes into the filter argument of the count message.
					if (searchBoxText.getText().equals("") && searchViewer.getTable().getItemCount() > 0) {
						final StringBuilder text = new StringBuilder("\n");
						text.append(WorkplacePlugin.getResourceString("SearchUsersDialog.search.empty"));
						filter = text.toString();
					}
					final StringBuilder text = new StringBuilder();
					// The "registered" message variant is used only once a positive registered
					// count has arrived. Example: 25 results with a total of 140 and no registered
					// count use SearchUserDialog.number.label with "25", "140" and the filter.
					if (content.getRegisteredCount() > 0) {
						text.append(WorkplacePlugin.getResourceString(
								"SearchUserDialog.number.registered.label", 
								new String[] {
										Integer.toString(content.getResultsCount()),
										Long.toString(content.getTotalCount()),
										filter,
										Long.toString(content.getRegisteredCount()) }));
					} else {
						text.append(WorkplacePlugin.getResourceString(
								"SearchUserDialog.number.label", 
								new String[] {
										Integer.toString(content.getResultsCount()),
										Long.toString(content.getTotalCount()), filter }));
					}
					numberLabel.setText(text.toString());
					numberLabel.pack();

					// While a search is running, the button keeps its "searching" label and stays
					// disabled.
					if (!searching) {
						if (counter > 0) {
							searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.searchAgain.label"));
						} else {
							searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.search.label"));
						}
						searchButton.setEnabled(true);
					}
				} catch (Exception e) {
					log.error("Error refreshing search viewer", e);
				}
			}
		});
	}
	
	/**
	 * Invite is enabled only for a non-empty selection when the "InviteUser" permission is granted
	 * and the current account is a member of the dynamic space. The profile action takes the first
	 * selected row's user ID whatever the permission, and the cast assumes every row is a
	 * BaseUserInfo.
	 */
	public void selectionChanged(final SelectionChangedEvent event) {

		boolean buttonState = false;

		if (!event.getSelection().isEmpty()) {
			buttonState = dsAdapter.getConnection().getPermissionManager()
					.isPermitted("DynamicSpace", "InviteUser");

			if (buttonState) {
				final Account myAccount = Personal.getAccount();
				buttonState = dsAdapter.getDynamicSpace()
						.getUserByAccountId(myAccount.getAccountId()) != null;
			}
			// Enable profile action
			final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			final BaseUserInfo userInfo = (BaseUserInfo) selection.getFirstElement();
			showProfileAction.setUserId(userInfo.getUserID());
		}
		inviteButton.setEnabled(buttonState);
	}
	
	public boolean canSearch() {
		return true;
	}
	
	/**
	 * Ignored before createButtonBar has created the label and after it is disposed.
	 */
	public void setStatus(final String value) {

		if (searchStatus != null && !searchStatus.isDisposed()) {
			searchStatus.setText(value);
		}
	}
	
	/**
	 * Same guard as setStatus, for the search button.
	 */
	public void setButton(final String value) {
		if (searchButton != null && !searchButton.isDisposed()) {
			searchButton.setText(value);
		}
	}
	
	public void setSearch(final boolean search) {
		this.searching = search;
	}
	
	/**
	 * Reports disposed both before createDialogArea has built the viewer and after the table is
	 * gone.
	 */
	public boolean isDisposed() {
		if (searchViewer == null || searchViewer.getTable().isDisposed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Retrieve language-dependent resources.
	 *
	 */
	private void initResources() {

		previousLabelText = WorkplacePlugin.getResourceString("SearchUserDialog.previous.label");
		nextLabelText = WorkplacePlugin.getResourceString("SearchUserDialog.next.label");

		dialogMessage = WorkplacePlugin.getResourceString("SearchUsersDialog.searchData.message");

		previousImage = ImageFactory.getImageDescriptor(
				WorkplacePlugin.getResourceString("SearchUserDialog.previous.image"));
		nextImage = ImageFactory.getImageDescriptor(
				WorkplacePlugin.getResourceString("SearchUserDialog.next.image"));
		
		searchLabelText = "\n" + WorkplacePlugin.getResourceString("SearchUsersDialog.searchDataPanel.label");
		searchButtonText = WorkplacePlugin.getResourceString("SearchUsersDialog.search.label");
		advancedSearchText = WorkplacePlugin.getResourceString("SearchUserDialog.advanced.show");
		dialogShellText = WorkplacePlugin.getResourceString("SearchUsersDialog.title");
		
		downArrow = ImageFactory.getImageDescriptor(UIPropertiesHelper.getProperty("search.advanced.arrow.down"));
		rightArrow = ImageFactory.getImageDescriptor(UIPropertiesHelper.getProperty("search.advanced.arrow.right"));

		actionInviteText = WorkplacePlugin.getResourceString("SearchUsersDialog.invite.label");
	}

	public String getListenerId() {
			return LISTENER_ID;
	}
	
	/**
	 * Drops null entries, the own account, users already in the dynamic space and entries without
	 * a Belmemex ID. removeInvited later looks rows up by that ID.
	 */
	public BaseUserInfo filterSearchInfo(final BaseUserInfo info) {
		if (info == null) {
			return null;
		}
		// Own account: compares the result's user ID with this account's Belmemex name.
		if (info != null && info.getUserID().equals(Personal.getAccount().getBelmemexName())) {
			return null;

		} else if (this.dsAdapter.getDynamicSpace().getUserByBelmemexName(info.getUserID()) != null) {
			return null;

		} else if (info.getBelmemexID() == null || info.getBelmemexID().length() == 0) {
		    return null;
		} else {
			return info;
		}
	}
	
	/**
	 * Handle responses from the CUD service: search results, user profiles
	 * and the number of registered users.
	 */
	public void handleCUDResponse(final Object result) {
		if (result == null) {
			return;
		}
		if (result instanceof SearchResultWrapper) {
			// Cleared before refreshViewer runs, so that refresh restores the search button.
			searching = false;
			final SearchResultWrapper searchResult = (SearchResultWrapper) result;
			final BaseUserInfo[] filteredresults = searchResult.users;
			for (int i = 0; i < filteredresults.length; i++) {
				final BaseUserInfo filteredInfo = filterSearchInfo(filteredresults[i]);
				if (filteredInfo != null) {
					content.addSearchData(filteredInfo);
				}
			}
			content.setTotalCount(searchResult.count);
			refreshViewer();
		}	
		if (result instanceof UserInfo) {
			// A UserInfo reply, presumably to the profile action, opens a profile dialog over this
			// shell.
			final UserProfileDialog d = new UserProfileDialog(getShell(), (UserInfo)result); 
			d.open();
		}
		if (result instanceof Long) {
			// A Long reply is the registered-users count; after it arrives, refreshViewer switches
			// to the "registered" form of the count message.
			content.setRegisteredCount((Long)result);
			refreshViewer();
		}
	}
	
	/**
	 * Posted with asyncExec so it runs after the dialog area exists; the count comes back later as
	 * a Long through handleCUDResponse. On failure it only logs at debug level, and the label
	 * keeps its plain form.
	 */
	private void queryRegisteredCount() {

		final Display display = PlatformUI.getWorkbench().getDisplay();

		display.asyncExec(new Runnable() {

			public void run() {
				try {
					CUDClientCommunicationService.getInstance().getRegisteredUsersCount(LISTENER_ID);
				} catch (CUDCommunicationException e) {
					log.debug("CUD problem getting number of registered users");
				}
			}
		});
	}
	
	// Listener for search button
	private class StartSearchSelectionListener implements SelectionListener {
		
		public StartSearchSelectionListener() {}

		public void widgetSelected(final SelectionEvent e) {
			// Refresh the table viewer
			content.clear();
			// refreshViewer is queued and runs after this handler has set searching to true, so it
			// shows the empty table without resetting the button.
			refreshViewer();

			final String searchText = searchBoxText.getText();

			/* Check if advanced search area is 
			 * currently created.
			 */
			if (advancedAreaCreated == true) {
				
				final AdvancedSearchCriteria advancedCriteria = 
						advancedSearchArea.getAdvancedSearchCriteria();
				if (searchText == null || searchText.length() <= 0) {
					// search box text is empty
					advancedSearchAction.setCriteria(advancedCriteria);
					// Posted after the refresh above, so the table is cleared before the search
					// starts.
					getShell().getDisplay().asyncExec(advancedSearchAction);
				} else {
					// search box text is not empty
					final ComplexCriteria complexCriteria = new ComplexCriteria(advancedCriteria, searchText);
					complexSearchAction.setCriteria(complexCriteria);
					getShell().getDisplay().asyncExec(complexSearchAction);
				}
			} else {
				final SimpleCriteria simpleCriteria = new SimpleCriteria(searchText);
				simpleSearchAction.setCriteria(simpleCriteria);		
				getShell().getDisplay().asyncExec(simpleSearchAction);
			}
			// Adapt the label of the search button after the search action.
			searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.searching.label"));
			searchButton.setEnabled(false);
			searching = true;
			counter++;
		}

		public void widgetDefaultSelected(final SelectionEvent e) {
			// Do nothing.
		}
	}
}
