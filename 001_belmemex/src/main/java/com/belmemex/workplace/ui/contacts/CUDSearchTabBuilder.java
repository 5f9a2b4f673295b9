/*
 * Builds a tab that searches the CUD user directory by keyword or by advanced criteria and lists
 * the users it finds in a sortable six-column table. Search and count requests run as Runnables on
 * the Scheduler, tagged with LISTENER_ID. Replies come back through handleCUDResponse, go into the
 * shared SearchContentProvider, and are shown by refreshViewer on the display thread.
 * createTabControl must run before any search or reply, because it creates the content, viewer and
 * actions that those paths use. The searching flag, counter and the pending Futures tie the search
 * button's state to the request in flight.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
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
import com.belmemex.workplace.services.scheduler.Scheduler;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ShowUserProfileAction;
import com.belmemex.workplace.ui.dialog.UserProfileDialog;
import com.belmemex.workplace.ui.members.InviteAction;
import com.belmemex.workplace.ui.search.AdvancedSearchAction;
import com.belmemex.workplace.ui.search.AdvancedSearchComposite;
import com.belmemex.workplace.ui.search.ComplexSearchAction;
import com.belmemex.workplace.ui.search.SearchContentProvider;
import com.belmemex.workplace.ui.search.SearchMemberSorter;
import com.belmemex.workplace.ui.search.SearchUsersDialog;
import com.belmemex.workplace.ui.search.SimpleSearchAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Tab for CUD search combined with simple search, advanced search, tab builder
 * On this tab it possible to show users, search and advanced search.
 */
public class CUDSearchTabBuilder extends DefaultTabBuilder implements ICudUIListener, ISelectionChangedListener, IBaseUserInfoProvider {
	/** Unique ID of this listener */
	public final static String LISTENER_ID = "CUD<" + CUDSearchTabBuilder.class.getSimpleName() + ">";
	
	/** Log service */
	private Log log;
	
	/**
	 * Label texts copied from the dialog settings by initResources; they stay null when no
	 * settings are given.
	 */
	private String searchLabelText;
	private String searchButtonText;
	private String advancedSearchText;	
	/**
	 * Created in createTabControl; it serves as both content and label provider and holds the
	 * results, total count and registered count.
	 */
	private SearchContentProvider content;
	/**
	 * Passed to each search action; the short constructor leaves it null.
	 */
	private IDynamicSpaceAdapter dsAdapter;
	
	/** Provide parent window */
	private IShellProvider shellProvider;
	
	private ViewerFilter[] filters;	

    // UI components
	private Text searchBoxText;
	private TableViewer searchViewer;
	private Button searchButton;
	private Label searchLabel;
	private AdvancedSearchComposite advancedSearchArea;
	private Label numberLabel;
	
	/**
	 * Run by performAction on double-click, placed first in the context menu, and used to pick the
	 * error texts.
	 */
	private IAction mainAction;
	
	private SimpleSearchAction simpleSearchAction;
	private AdvancedSearchAction advancedSearchAction;
	private ComplexSearchAction complexSearchAction;
	private ShowUserProfileAction showProfileAction;
	/**
	 * Last client width the columns were sized for, so a resize with no width change does nothing.
	 */
	private int latestTableWidth = 0;
	/**
	 * Number of searches started; once above zero the idle button reads "search again".
	 */
	private int counter = 0;
	/**
	 * True while the advanced section is expanded; performWork then uses advanced or complex
	 * criteria.
	 */
	private boolean advancedAreaActive = false;
	/**
	 * True from submitting a search until a SearchResultWrapper arrives; while true, refreshViewer
	 * leaves the button disabled.
	 */
	private boolean searching = false;
	/**
	 * A newer request cancels an unfinished older one, so only the latest search or count stays
	 * pending.
	 */
	private Future<?> currentSearchOperation;
	private Future<?> currentQueryOperation;
	/**
	 * Height added to the shell on expand, and the same stored value taken off on collapse.
	 */
	private int advancedCompositeHeight = 0;	
	private ICUDSearchDialogSettings dialogSettings;
	
	/**
	 * Constructor
	 * @param shellProvider
	 */
	public CUDSearchTabBuilder(String tableText, Image icon, IShellProvider shellProvider, ViewerFilter[] filters, IAction mainAction) {
		// use default settings
		this (tableText, icon, shellProvider, null, LogService.getLog(SearchUsersDialog.class), new CUDSearchDialogSettings(),
				CUDClientCommunicationService.getInstance(), filters, mainAction);
	}

	/**
	 * Constructor
	 * @param shellProvider
	 * @param log
	 * @param dialogSettings
	 * @param service
	 */
	public CUDSearchTabBuilder(String tableText, Image icon, IShellProvider shellProvider, IDynamicSpaceAdapter dsAdapter, Log log, ICUDSearchDialogSettings dialogSettings, CUDClientCommunicationService service, ViewerFilter[] filters, IAction mainAction) {
		// Texts are read from the settings before the tab control is built. Registering with the
		// service is what routes replies tagged with LISTENER_ID back to handleCUDResponse.
		super(tableText, icon);
		this.shellProvider = shellProvider;
		this.dsAdapter = dsAdapter;
		this.log = log;
		this.dialogSettings = dialogSettings;
		this.filters = filters;
		this.mainAction = mainAction;
		initResources(dialogSettings);
		if (service != null) {
			service.registerCudUIListener(this);
		}
	}

	public String getListenerId() {
		return LISTENER_ID;
	}

	/**
	 * Dispatches a reply by type. Null data, or a shell that is null or disposed, is ignored. A
	 * result page is appended to the content, a UserInfo opens a profile dialog, and a Long sets
	 * the registered-user count.
	 */
	public void handleCUDResponse(Object data) {
		if (data != null) {
			boolean isShellActive = (getShell() != null && !getShell().isDisposed());
			if (!isShellActive) {
				return;
			}
			if (data instanceof SearchResultWrapper) {
				// Cleared before refreshViewer so the refresh re-enables the search button.
				searching = false;
				// Null entries are skipped; users are added to what is already in the content,
				// which only performWork clears.
				for (BaseUserInfo user : ((SearchResultWrapper) data).users) {
					if (user != null) {
						content.addSearchData(user);
					}
				}
				content.setTotalCount(((SearchResultWrapper) data).count);
				refreshViewer();
			}
			if (data instanceof UserInfo) {
				new UserProfileDialog(getShell(), (UserInfo) data).open();
			}
			if (data instanceof Long) {
				content.setRegisteredCount((Long) data);
				refreshViewer();
			}
		}
	}
	
	/**
	 * Get shell
	 * @return shell
	 */
	public Shell getShell() {
		return shellProvider.getShell();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isActionAvailable(){
		// True only when the viewer exists and something is selected.
		if(searchViewer != null){
			ISelection selection = searchViewer.getSelection();
			if(selection != null){
				if(!selection.isEmpty()){
					return true;
				}
			}
		}
		return false;
	}	

	/** {@inheritDoc} */
	public void selectionChanged(SelectionChangedEvent event) {
		// The first selected user becomes the profile action's target. Listeners are told even on
		// an empty selection, so they can disable actions. The cast assumes that every table
		// element is a BaseUserInfo.
		if(!event.getSelection().isEmpty()){
			BaseUserInfo userInfo = (BaseUserInfo)((IStructuredSelection)event.getSelection()).getFirstElement();
			showProfileAction.setUserId(userInfo.getUserID());
		}	
		notifyActionAvailabilityListeners();
	}		
	
	/** {@inheritDoc} */
	@Override
	public boolean performAction() {		
		// With no mainAction, falls back to the base class behaviour.
		if (mainAction != null) {
			mainAction.run();
			return true;
		}
		return super.performAction();
	}
	
	/**
	 * Returns the selected rows that are BaseUserInfo, giving an empty array when nothing is
	 * selected and null before the table exists.
	 */
	public BaseUserInfo[] getBaseUserInfos() {
		if (searchViewer != null) {
			IStructuredSelection selection = (IStructuredSelection) searchViewer.getSelection();

			List<BaseUserInfo> result = new ArrayList<BaseUserInfo>();
			for (Object obj : selection.toArray()) {
				if (obj instanceof BaseUserInfo) {
					result.add((BaseUserInfo) obj);
				}
			}
			return result.toArray(new BaseUserInfo[result.size()]);
		}
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getErrorTitle() {
		// A null mainAction also fails the instanceof test, so it gets the add-contact texts as
		// well.
		if (!(mainAction instanceof InviteAction)) {
			return propertyGetter.getBundleProperty("action.addContact.failure.title");
		}
		return super.getErrorTitle();
	}

	/** {@inheritDoc} */
	@Override
	public String getErrorMessage() {
		if (!(mainAction instanceof InviteAction)) {
			return propertyGetter.getBundleProperty("action.addContact.failure.message");
		}
		return super.getErrorMessage();
	}
	
	/** {@inheritDoc} */
	@Override
	Composite createTabControl(Composite parent) {
		// Order matters: content must exist before the info area reads its counts, and the actions
		// must exist before the context menu is filled. The method returns parent, not the
		// composite it builds.
		Composite main = super.createTabControl(parent);
		createSearchPanel(main);
		createAdvancedSearchComposite(main);

		content = new SearchContentProvider();

		Table table = createTable(main);
		searchViewer = new TableViewer(table);
		searchViewer.setContentProvider(content);
		searchViewer.setLabelProvider(content);
		// A placeholder input; the content provider supplies the rows from its own data.
		searchViewer.setInput(new Object());
		searchViewer.addSelectionChangedListener(this);
		
		searchViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				performAction();
			}
		});
		
		// Initial order is full name with SWT.DOWN.
		searchViewer.setSorter(new SearchMemberSorter(SearchMemberSorter.SorterField.SORTED_BY_FULLNAME, SWT.DOWN));
		if(filters != null){
			searchViewer.setFilters(filters);
		}
		createActions();
		createSearchInfoArea(main);
		// Starts the asynchronous count; the result arrives later as a Long in handleCUDResponse.
		queryRegisteredCount();
		searchBoxText.setFocus();
		return parent;
	}
	
	/**
	 * Create widget for search by keyword
	 * @param main
	 */
	@SuppressWarnings("synthetic-access")
	private void createSearchPanel(Composite main) {
		searchLabel = new Label(main, SWT.WRAP);
		searchLabel.setText(searchLabelText);
		
		Composite searchPanel = new Composite(main, SWT.NONE);
		searchPanel.setLayout(new GridLayout(2, false));
		searchPanel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		
		searchBoxText = new Text(searchPanel, SWT.BORDER);
		searchBoxText.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		// One listener is shared by the button and the Enter key, so both start the same search.
		final StartSearchSelectionListener listener = new StartSearchSelectionListener();
		searchBoxText.addTraverseListener(new TraverseListener(){
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					listener.performWork();
				}
			}
		});
		
		searchButton = new Button( searchPanel, SWT.PUSH );
		searchButton.setText(searchButtonText);
		searchButton.setLayoutData(GridDataFactory.swtDefaults().hint(200, SWT.DEFAULT).create());
		searchButton.setData(new Integer(1025));
		searching = false;
		
		searchButton.addSelectionListener(listener);
	}
		
	/**
	 * Cancels any unfinished count request, then submits a new one. A CUDCommunicationException is
	 * only logged at debug level, so no count reply arrives and the label keeps its previous form.
	 */
	private void queryRegisteredCount() {		
		if (currentQueryOperation != null && !currentQueryOperation.isDone()) {
			currentQueryOperation.cancel(true);
		}
		
		currentQueryOperation = Scheduler.getInstance().submit(new Runnable() {
			public void run() {
				try {
					CUDClientCommunicationService.getInstance().getRegisteredUsersCount(LISTENER_ID);
				} catch (CUDCommunicationException e) {
					if (log != null) {
						log.debug("CUD problem getting number of registered users");
					}
				}
			}
		});
	}
	
	/**
	 * Create content  
	 * @param parent
	 * @return composite
	 */
	private Composite createSearchInfoArea(Composite parent) {
		// Sets the starting label from the settings pattern, with the current results count, the
		// total count and an empty hint as its arguments.
		Composite searchInfoArea = new Composite(parent, SWT.NONE);
		searchInfoArea.setLayout(new GridLayout());
		numberLabel = new Label(searchInfoArea, SWT.WRAP);
		numberLabel.setLayoutData(GridDataFactory.swtDefaults().hint(200, SWT.DEFAULT).create());
		String msg = MessageFormat.format(dialogSettings.getSearchNumberLabelText(),
				Integer.toString(content.getResultsCount()),
				Long.toString(content.getTotalCount()), "");
		// The extra newlines reserve height for a third line, which refreshViewer can fill with a
		// hint.
		numberLabel.setText(msg + "\n\n " /* for a third line */);
		return searchInfoArea;
		
	}
	
	/**
	 * Create advanced search tab
	 * @param main
	 */
	@SuppressWarnings("synthetic-access")
	private void createAdvancedSearchComposite(Composite main) {
		
		// Expanding or collapsing the section resizes the whole shell by the section's height. For
		// example, a shell 400 high with a section that computes to 150 grows to 550 on expand,
		// and collapsing takes off the stored 150, giving 400 again.
		final ExpandableComposite exComposite = new ExpandableComposite(main, ExpandableComposite.TREE_NODE);

		exComposite.setText(advancedSearchText);
		exComposite.setLayout(new GridLayout());
		exComposite.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
		exComposite.setSize(exComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		advancedSearchArea = new AdvancedSearchComposite(exComposite, SWT.NONE);
		
		exComposite.setClient(advancedSearchArea);
		
		exComposite.addExpansionListener(new ExpansionAdapter(){
			public void expansionStateChanged(ExpansionEvent e) {
				Shell shell = shellProvider.getShell();
				Point p = shell.getSize();
				int newHeight = p.y;
				if(exComposite.isExpanded()){
					advancedCompositeHeight = exComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;						
					exComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
					newHeight += advancedCompositeHeight;
					advancedAreaActive = true;
				}else{
					exComposite.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
					newHeight -= advancedCompositeHeight;
					advancedAreaActive = false;
				}
				shell.setSize(p.x, newHeight);
			}
		});
	}
	
	/**
	 * Initialize controls from settings
	 * @param settings
	 */	
	private void initResources(ICUDSearchDialogSettings settings) {
		// With null settings the texts stay null.
		if (settings != null) {
			searchLabelText = settings.getSearchLabelText();
			searchButtonText = settings.getSearchButtonText();
			advancedSearchText = settings.getAdvancedSearchText();
		}
	}
	
	/**
	 * Refresh content of search viewer (table) 
	 */
	private void refreshViewer() {
		// Posted with asyncExec because replies come from scheduler threads. The Runnable
		// recounts, refreshes and restripes the table, rebuilds the count label and, unless a
		// search is pending, restores the button. Any exception is logged, not thrown.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					content.initCount();
					searchViewer.refresh();
					int i = 0;
					for (TableItem ti : searchViewer.getTable().getItems()) {
						// Even-indexed rows (0, 2, 4, and so on) get the shaded background.
						if (i % 2 == 0) {
							ti.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
						}
						i++;
					}
					String hint = "";
					// The hint is added only when the search box is empty and rows are shown.
					if (searchBoxText.getText().equals("") && searchViewer.getTable().getItemCount() > 0) {
						StringBuilder infoText = new StringBuilder();
						infoText.append("\n").append(WorkplacePlugin.getResourceString("SearchUsersDialog.search.empty"));
						hint = infoText.toString();
					}
					StringBuilder msg = new StringBuilder();
					String current = Integer.toString(searchViewer.getTable().getItemCount());
					String total = Long.toString(content.getTotalCount());
					// The variant with a fourth argument is used only once a positive registered
					// count has arrived.
					if (content.getRegisteredCount() > 0) {
						msg.append(WorkplacePlugin.getResourceString("SearchUserDialog.number.registered.label",
								new String[] {current, total, hint, Long.toString(content.getRegisteredCount())}));
					} else {
						msg.append(WorkplacePlugin.getResourceString("SearchUserDialog.number.label",
								new String[] {current, total, hint}));
					}
					numberLabel.setText(msg.toString());
					numberLabel.pack();
					// While a search is pending the button keeps its disabled "searching" state.
					if (!searching) {
						if (counter > 0) {
							searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.searchAgain.label"));
						} else {
							searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.search.label"));
						}
						searchButton.setEnabled(true);
					}
				} catch (Exception e) {
					if (log != null) {
						log.error("Error refreshing search viewer", e);
					}
				}
			}
		});
	}
	
	/**
	 * Create table with 6 columns for search results
	 * @param comp
	 * @return table
	 */
	private Table createTable(Composite comp) {
		int style = SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
		Table table = new Table(comp, style);
		GridData data = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(data);
		table.setLinesVisible(false);
		table.setHeaderVisible(true);

		final int count = 6;
		
		// Six equal weights, so the layout first gives each column the same share.
		ColumnWeightData cwd = new ColumnWeightData(50);
		TableLayout layout = new TableLayout();
		for (int i = 0; i < count; i++) {
			layout.addColumnData(cwd);
		}
	
		table.setLayout(layout);

		// Columns are added only when settings exist; each header is paired with the sorter field
		// it sorts by.
		if (dialogSettings != null) {
			addCollumn(table, dialogSettings.getFullNameColumnHeaderText(), SearchMemberSorter.SorterField.SORTED_BY_FULLNAME);
			addCollumn(table, dialogSettings.getBelmemexNameColumnHeaderText(), SearchMemberSorter.SorterField.SORTED_BY_BELMEMEX_NAME);
			addCollumn(table, dialogSettings.getCountryColumnHeaderText(), SearchMemberSorter.SorterField.SORTED_BY_COUNTRY);
			addCollumn(table, dialogSettings.getCityNameColumnHeaderText(), SearchMemberSorter.SorterField.SORTED_BY_CITY);
			addCollumn(table, dialogSettings.getCompanyNameColumnHeaderText(), SearchMemberSorter.SorterField.SORTED_BY_ORGANIZATION);
			addCollumn(table, dialogSettings.getTitleNameColumnHeaderText(), SearchMemberSorter.SorterField.SORTED_BY_TITLE);
		}
		
		// The menu is emptied and rebuilt by fillContextMenu every time it opens.
		MenuManager manager = new MenuManager("#PopupMenu");
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}

		});
		Control control = table;
		Menu menu = manager.createContextMenu(control);
		control.setMenu(menu);

		// A direction is set but no sort column, so the first header click adopts DOWN.
		table.setSortDirection(SWT.DOWN);
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Splits the client width evenly with integer division. For example, 605 pixels
				// over 6 columns gives 100 each, leaving 5 unused.
				Table table = searchViewer.getTable();
				int newWidth = table.getClientArea().width;
				if (newWidth != latestTableWidth) {
					latestTableWidth = newWidth;
					int columnCount = table.getColumnCount();
					int w = table.getClientArea().width / columnCount;
					TableColumn[] columns = table.getColumns();
					for (TableColumn column : columns) {
						column.setWidth(w);
					}
				}
			}
		});
		return table;
	}

	/**
	 * Main action first, then the profile action, then an "additions" group for further
	 * contributions.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
		if (mainAction != null) {
			menuMgr.add(mainAction);
		}
		
		menuMgr.add(showProfileAction);
		menuMgr.add(new Separator("additions"));
	}
	
	/**
	 * Add column to the table corresponding search viewer
	 * @param table
	 * @param text: String
	 * @param sort
	 */
	private void addCollumn(Table table, String text, final SearchMemberSorter.SorterField sort) {
		
		// Clicking the current sort column toggles its direction. Clicking another column makes it
		// the sort column and keeps the direction. For example, full name DOWN and a click on
		// country gives country DOWN; a second click on country gives UP.
		final TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(text);
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Table table = searchViewer.getTable();
				int dir = table.getSortDirection();
				if (column.equals(table.getSortColumn())) {
					if (dir == SWT.DOWN) {
						dir = SWT.UP;
						table.setSortDirection(dir);
					} else {
						dir = SWT.DOWN;
						table.setSortDirection(dir);
					}
				} else {
					table.setSortColumn(column);
					table.setSortDirection(dir);
				}
				
				// A new sorter replaces the old one, and the viewer re-sorts the rows.
				searchViewer.setSorter(new SearchMemberSorter(sort, dir));
				
				// Rows have moved, so the striping is applied again.
				int i = 0;
				for (TableItem ti : table.getItems()) {
					if (i % 2 == 0) {
						ti.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
					}
					i++;
				}
			}
		});
	}
	
	/**
	 * Creates all actions
	 */
	private void createActions() {
		// Gives the main action this builder as its source of the selected users.
		if (mainAction != null && mainAction instanceof BaseUserInfoAction) {
			((BaseUserInfoAction)mainAction).setInfoProvider(this);
		}
		
		// Each search action carries LISTENER_ID so its results return to this builder.
		simpleSearchAction = new SimpleSearchAction(null, LISTENER_ID, dsAdapter);
		advancedSearchAction = new AdvancedSearchAction(null, LISTENER_ID, dsAdapter);
		complexSearchAction = new ComplexSearchAction(null, LISTENER_ID, dsAdapter);
		
		showProfileAction = new ShowUserProfileAction(LISTENER_ID);
		showProfileAction.setImageDescriptor(ImageFactory.getImageDescriptor("id_card_view_16.png"));				
	}

	/**
	 * Starts a search from the button or from Enter in the search box.
	 */
	private class StartSearchSelectionListener extends SelectionAdapter {
		
		/** {@inheritDoc}*/
		@Override
		public void widgetSelected(SelectionEvent e) {
			performWork();
		}
		
		@SuppressWarnings("synthetic-access")
		public void performWork(){
			// Old results are cleared and shown as cleared before the new request goes out.
			content.clear();
			refreshViewer();
			
			String searchText = searchBoxText.getText();
			Runnable searchAction = null;
			// if it is possible to extract and use advanced criteria.
			if (advancedAreaActive) {
				AdvancedSearchCriteria criteria =  advancedSearchArea.getAdvancedSearchCriteria();
				if (searchText != null && searchText.length() > 0) {
					ComplexCriteria complexCriteria = new ComplexCriteria(criteria, searchText);
					complexSearchAction.setCriteria(complexCriteria);
					searchAction = complexSearchAction;
				} else {				
					advancedSearchAction.setCriteria(criteria);
					searchAction = advancedSearchAction;
				}
			} else {
				SimpleCriteria criteria = new SimpleCriteria(searchText);
				simpleSearchAction.setCriteria(criteria);
				searchAction = simpleSearchAction;
			}
			
			// The button stays disabled until a result wrapper resets searching and refreshViewer
			// runs.
			searchButton.setText(WorkplacePlugin.getResourceString("SearchUsersDialog.searching.label"));
			searchButton.setEnabled(false);
	
			// check if we have pending search operation and try to cancel it
			if (currentSearchOperation != null && !currentSearchOperation.isDone()) {
				currentSearchOperation.cancel(true);
			}
			
			// scheduling new operation
			currentSearchOperation = Scheduler.getInstance().submit(searchAction);
			// Set after submission; counter switches later idle labels to "search again".
			searching = true;
			counter++;
		}
	}
}
