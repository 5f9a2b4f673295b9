/*
 * A resizable dialog that lists conflict bin objects in a nine-column table and lets the user
 * open, restore or delete them. createDialogArea builds the TableViewer, which uses one
 * BinObjectContentProvider as both content and label provider. It then wires double-click, column
 * sorting and a context menu. The Restore, Delete and Delete All buttons act through their own
 * listeners, then call refreshViewer, which resets the provider's row-shading counter before
 * refreshing. The dsAdapter field is shared mutable state. Double-click and the context menu
 * replace it with the adapter of the selected object's first dynamic space. They then pass it to
 * the provider before running an action.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.actions.OpenWithAction;
import com.belmemex.workplace.ui.conflictbin.ConflictBinSorter.ConflictBinSorterField;
import com.belmemex.workplace.ui.documents.SaveAsDocumentAction;
import com.belmemex.workplace.ui.objectnavigator.InternalAdditionalAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

public class ConflictBinDialog extends TitleAreaDialog implements ISelectionChangedListener
{
	/**
	 * Custom button ids for createButton; they are not the OK or Cancel ids, so pressing these
	 * buttons does not close the dialog, and their work is done by the listeners added in
	 * createButtonsForButtonBar.
	 */
	private static final int RESTORE = 1025;
	
	private static final int DELETE = 1026;
	
	private static final int DELETE_ALL = 1027;
	
	private String title;
	
	private String message;
	
	private ImageDescriptor titleImage;

	private TableViewer conflictViewer;
	
	private Button restoreButton;
	
	private Button deleteButton;
	
	private Button deleteAllButton;
	
	private BinObjectContentProvider content;

	/**
	 * Starts as the constructor argument and is overwritten whenever a double-clicked or
	 * right-clicked object has a dynamic space.
	 */
	private IDynamicSpaceAdapter dsAdapter;

	private OpenWithAction openWithAction;
	private IAction saveAsAction;
	
	public ConflictBinDialog(Shell shell, IDynamicSpaceAdapter dsAdapter)
	{		
		super(shell);
		setShellStyle(SWT.RESIZE | SWT.MAX);
		
		initResources();
		
		this.dsAdapter = dsAdapter;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The title image is the standard banner overlaid with the conflict bin icon; both created
		// images belong to this dialog and are disposed with the parent.
		Image banner = JFaceResources.getImage("dialog_title_banner_image");
		final Image baseImage = this.titleImage.createImage();
		final Image bannerImage = new OverlayImageDescriptor(banner, baseImage).createImage();
		this.setTitleImage(bannerImage);
		parent.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				bannerImage.dispose();
				baseImage.dispose();
			}
		});
		this.setTitle(this.title);
		this.setMessage(this.message);
				
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		composite.setLayout(mainLayout);
		GridData mainData = new GridData(GridData.FILL_HORIZONTAL);		
		composite.setLayoutData(mainData);
		
		// The provider must exist before createMenuActions runs, because the open-with action is
		// built on it.
		this.content = new BinObjectContentProvider();
		
		this.conflictViewer = new TableViewer(createTable(parent));
		// The content provider is set before the input, as JFace needs; the input itself is
		// ignored by the provider, which reads ConflictBinHelper.
		conflictViewer.setContentProvider(this.content);
		conflictViewer.setInput(dsAdapter);
		conflictViewer.setLabelProvider(this.content);
		conflictViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection)conflictViewer.getSelection();
				if (selection != null && selection.size() >0)
				{
					BObject obj = (BObject)selection.getFirstElement();
					
					// When the object has no dynamic space, the adapter already held is kept,
					// either the constructor's or one chosen earlier.
					if (obj.getDynamicSpaces().toArray().length > 0) {
						DynamicSpace ds = (DynamicSpace) obj.getDynamicSpaces().toArray()[0];
						IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(ds.getId());
						ConflictBinDialog.this.dsAdapter = adapter;
					}
					content.setDsAdapter(ConflictBinDialog.this.dsAdapter);
					// Only the first selected object is opened. The open action delegate is picked
					// by that object's class descriptor and runs on the provider plus the whole
					// selection.
					ConflictBinDialog.this.dsAdapter.getGlobalSpaceAdapter().getActionDelegateDistributor().
						getOpenActionDelegateInstance(obj.getClassDescriptor()).run(content, selection);
				}}
		});
		
		// Rows start sorted by name; clicking a column header swaps in a sorter for that column's
		// field.
		conflictViewer.setSorter(new ConflictBinSorter(ConflictBinSorterField.SORTED_BY_NAME));
		
		createMenuActions();
		hookContextMenu(conflictViewer);
		
		refreshViewer();
		
		return composite;
	}
	
	private void initResources()
	{
		this.titleImage = ImageFactory.getImageDescriptor(Messages.getString("ConflictBinDialog.title.image"));
		this.title = Messages.getString("ConflictBinDialog.title.message");
		this.message = Messages.getString("ConflictBinDialog.title.description");
	}
	
	private Table createTable(Composite parent)
	{
		Table binTable = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		binTable.setLayoutData(gridData);
		
		binTable.setLinesVisible(false);
		binTable.setHeaderVisible(true);
		
		// This single weight object is reused for every column weighted 35. The nine entries match
		// the nine columns added below: icon 10, name 35, size 20, then 35 each.
		ColumnWeightData commonData = new ColumnWeightData(35);
		
		TableLayout layout = new TableLayout();
		layout.addColumnData(new ColumnWeightData(10));
		layout.addColumnData(commonData);
		layout.addColumnData(new ColumnWeightData(20));
		layout.addColumnData(commonData);
		layout.addColumnData(commonData);
		layout.addColumnData(commonData);
		layout.addColumnData(commonData);
		layout.addColumnData(commonData);
		layout.addColumnData(commonData);
		
		binTable.setLayout(layout);
		
		// Column order fixes the index getColumnText receives: 0 icon, 1 name, 2 size, 3 conflict
		// type, 4 workspace, 5 folder, 6 time, 7 creator and 8 type.
		this.addCollumn(binTable, "", ConflictBinSorterField.SORTED_BY_TITLE);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.name"), ConflictBinSorterField.SORTED_BY_NAME);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.size"), ConflictBinSorterField.SORTED_BY_SIZE);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.conflictType"), ConflictBinSorterField.SORTED_BY_CONFLICT_TYPE);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.workspace"), ConflictBinSorterField.SORTED_BY_WORKSPACE);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.folder"), ConflictBinSorterField.SORTED_BY_FOLDER);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.time"), ConflictBinSorterField.SORTED_BY_TIME);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.creator"), ConflictBinSorterField.SORTED_BY_CREATOR);
		this.addCollumn(binTable, Messages.getString("ConflictBinDialog.column.type"), ConflictBinSorterField.SORTED_BY_TYPE);
		
		return binTable;
	}
	
	/**
	 * Each header click installs a fresh sorter for the field captured here, so clicking the same
	 * header again keeps that field's sort.
	 */
	private void addCollumn(Table binTable, String name, final ConflictBinSorterField sort)
	{
		TableColumn collumn = new TableColumn(binTable, SWT.LEFT);
		collumn.setText(name);
		collumn.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				conflictViewer.setSorter(new ConflictBinSorter(sort));
			}});
	}
	
	@Override
	protected Control createButtonBar(Composite parent)
	{
		// Wraps the standard button bar in a two-column composite with no margins or spacing that
		// fills the dialog's width.
		Composite composite = new Composite(parent, SWT.NONE);		
		
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		mainLayout.horizontalSpacing = 0;
		mainLayout.verticalSpacing = 0;
		
		composite.setLayout(mainLayout);
		
		GridData mainData = new GridData(GridData.FILL_HORIZONTAL);
		
		composite.setLayoutData(mainData);
		
		return super.createButtonBar(composite);
	}
	
	@Override
	protected void createButtonsForButtonBar(final Composite parent)
	{
		this.restoreButton = createButton(parent, RESTORE, Messages.getString("ConflictBinDialog.button.restore"), false);
		this.deleteButton = createButton(parent, DELETE, Messages.getString("ConflictBinDialog.button.delete"), false);
		this.deleteAllButton = createButton(parent, DELETE_ALL, Messages.getString("ConflictBinDialog.button.deleteAll"), false);
		
		// Cancel is the default button and the only button that closes the dialog through the
		// standard id handling.
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("ConflictBinDialog.button.cancel"), true);
		
		this.deleteButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The confirmation returns false without asking when nothing is selected, so an
				// empty selection deletes nothing.
				if (showDeleteConfirmation()) {
					deleteSelection();
					refreshViewer();
				}				
			}			
		});
		
		this.deleteAllButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The confirmation is skipped and false returned when the bin is already empty.
				if (showDeleteAllConfirmation()) {
					deleteAll();
					refreshViewer();
				}				
			}			
		});
		
		this.restoreButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				IStructuredSelection selection = (IStructuredSelection)conflictViewer.getSelection();
				// Messages here are parented to the active workbench window shell rather than this
				// dialog's shell.
				Shell s = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				// Restore needs exactly one selected object; an empty or multiple selection shows
				// a message and stops.
				if (selection == null || selection.isEmpty()) 
				{
					MessageDialog.openInformation(
							s,
							Messages.getString("ConflictBinDialog.error.noSelection.title"),
							Messages.getString("ConflictBinDialog.error.noSelection.message") );					
					return;
				}
				else if ( selection.size() > 1 )
				{
					MessageDialog.openInformation(
							s,
							Messages.getString("ConflictBinDialog.error.multipleSelection.title"),
							Messages.getString("ConflictBinDialog.error.multipleSelection.message") );					
					return;
				}
				
				BObject obj = (BObject) selection.getFirstElement();
				
				// The viewer is refreshed after the finder dialog's open call returns, to reflect
				// any restore it performed.
				new ConflictBinFinderDialog(s, obj).open();
				
				refreshViewer();		
			}			
		});
	}

	private void refreshViewer()
	{
		// The refresh is queued on the UI thread and runs later, after the current event finishes.
		// Any exception it throws is caught and dropped.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

			public void run()
			{
				try
				{
					// Resetting the counter first makes the shading after refresh begin on an
					// unshaded first row.
					content.initCount();					
					conflictViewer.refresh();
				}
				catch (Exception e)
				{
					
				}
			}});
	}
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		
		newShell.setText(Messages.getString("ConflictBinDialog.shell.title"));
	}
	
	@Override
	protected Point getInitialSize()
	{		
		return new Point(800, 500);
	}

	/**
	 * Enables Restore and Delete only while something is selected; Delete All is not affected.
	 */
	public void selectionChanged(SelectionChangedEvent event)
	{
		if (!event.getSelection().isEmpty()) 
		{
			this.restoreButton.setEnabled(true);
			this.deleteButton.setEnabled(true);
		}
		else 
		{
			this.restoreButton.setEnabled(false);
			this.deleteButton.setEnabled(false);
		}
	}
	
	private void deleteSelection() 
	{
		IStructuredSelection sel = (IStructuredSelection)conflictViewer.getSelection();
		Object[] elements = sel.toArray();
		// Each selected object is deleted one by one through the provider, which hands it to
		// ConflictBinManipulator.
		for (int i = 0; i < elements.length; i++)
		{
			this.content.deleteObject((BObject)elements[i]);
		}
	}

	private void deleteAll()
	{
		// Walks the provider's current bin list and deletes each object through the provider.
		for (Iterator iterator = this.content.getElements().iterator(); iterator.hasNext();)
		{
			BObject bobj = (BObject) iterator.next();
			this.content.deleteObject(bobj);
		}
	}
	
	private boolean showDeleteConfirmation()
	{
		boolean result = false; 
		if (!this.conflictViewer.getSelection().isEmpty()) {
			String title = Messages.getString("ConflictBinDialog.delete.confirm.title");
			String msg = Messages.getString("ConflictBinDialog.delete.confirm.message");
			result = MessageDialog.openQuestion(this.getShell(), title, msg);
		}
		
		return result;
		
	}
	
	private boolean showDeleteAllConfirmation()
	{
		boolean result = false; 
		if (!this.content.getElements().isEmpty()) {
			String title = Messages.getString("ConflictBinDialog.deleteAll.confirm.title");
			String msg = Messages.getString("ConflictBinDialog.deleteAll.confirm.message");
			result = MessageDialog.openQuestion(this.getShell(), title, msg);
		}
		
		return result;
		
	}
	
	private void createMenuActions()
	{
		// Built once per dialog on the shared provider; its selection is updated each time the
		// context menu opens.
		openWithAction = new OpenWithAction(this.content);
	}
	
	private void hookContextMenu(StructuredViewer viewerControl)
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each display, so the listener rebuilds its contents from the
		// current selection every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() 
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				IStructuredSelection selection = (IStructuredSelection)conflictViewer.getSelection();
				
				// Entries appear only for a single selected object whose class full name is the
				// Document model class; in every other case the menu stays empty.
				if (selection.size() == 1) {
					BObject selObj = (BObject) selection.getFirstElement();
					if (selObj.getClassDescriptor().getFullName().equals("com.belmemex.models.standard.Document")) {
						if (selObj.getDynamicSpaces().size()>0) {
							DynamicSpace ds = (DynamicSpace) selObj.getDynamicSpaces().toArray()[0];
							IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(ds.getId());
							ConflictBinDialog.this.dsAdapter = adapter;
						}
						content.setDsAdapter(dsAdapter);
						manager.add(openWithAction);
						// A new save-as action is made each time the menu opens so that it wraps
						// the current selection.
						saveAsAction = new InternalAdditionalAction(
								new SaveAsDocumentAction(), content, selection);
						manager.add(saveAsAction);
						updateContextMenu(selection);
					}
				}				
			}
		});
		
		Menu menu = menuMgr.createContextMenu(viewerControl.getControl());
		viewerControl.getControl().setMenu(menu);
	}
	
	private void updateContextMenu(IStructuredSelection selection)
	{
		this.openWithAction.setSelection(selection);
	}

}
