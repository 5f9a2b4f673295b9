/*
 * Builds a tab that lists the members who are not connected, with a wrapping info banner above a
 * multi-select table and an invite button. createTabControl lays out the banner and the button,
 * and calls buildTable to create the viewer. Until then viewer is null, so the selection-based
 * methods return false and refresh does nothing. Rows come from the IContactsProvider through the
 * content provider, and each fetch rewrites the tab title with the row count. The button and the
 * context menu both run performAction, which passes the selected users to IMGUIController and
 * shows an error dialog when that call reports failure.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.im.impl.IContactsProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class NotConnectedMembersTabBuilder extends DefaultTabBuilder
{
	/**
	 * Source of the rows. It is null with the no-argument constructor, and then the content
	 * provider falls back to the superclass's elements.
	 */
	private IContactsProvider provider;
	/**
	 * Created in buildTable and null until the tab control exists, which is why every method that
	 * reads the selection checks it first.
	 */
	private TableViewer viewer;
	
	/**
	 * Shared by all instances; every title, label, button and error text is looked up here by key.
	 */
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.contacts.ContactPageBookBundle");
	public NotConnectedMembersTabBuilder()
	{
		// The title pattern is formatted with a count of 0 until the first content fetch replaces
		// it with the real row count.
		this(MessageFormat.format(propertyGetter.getBundleProperty("tab.notConnected.title"), 0), null);		
	}
	
	public NotConnectedMembersTabBuilder(IContactsProvider provider)
	{
		this(MessageFormat.format(propertyGetter.getBundleProperty("tab.notConnected.title"), 0), provider);		
	}
	
	private NotConnectedMembersTabBuilder(String title, IContactsProvider provider)
	{
		super(title, null);
		
		this.provider = provider;
	}
	
	/**
	 * True only once the table exists and at least one row is selected. This value drives both the
	 * invite button and the context-menu entry.
	 */
	public boolean isActionAvailable()
	{
		boolean ret = false;
		
		if (viewer != null)
		{
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			
			if (selection != null && !selection.isEmpty())
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Collects the UserVO rows of the current selection, skipping elements of any other type, and
	 * returns the controller's result for adding them. It returns false when no table exists yet.
	 * An empty selection still reaches the controller, as an empty list.
	 */
	public boolean performAction()
	{
		boolean ret = false; 
		if (viewer != null)
		{
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			
			if (selection != null)
			{
				List<UserVO> users = new ArrayList<UserVO>();
				Object[] objects = selection.toArray();
				
				for (int i = 0; i < objects.length; i++)
				{
					Object obj = objects[i];
					if (obj instanceof UserVO) users.add((UserVO) obj);
				}
				
				ret = IMGUIController.getInstance().addUsersToContacts(users);
			}
		}
		
		return ret;
	}
	
	public void refresh()
	{
		// Posted asynchronously so callers on any thread can ask for a refresh. The viewer may
		// already be disposed when the runnable runs, hence the check.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				if (viewer != null && !viewer.getControl().isDisposed())
				{
					viewer.refresh();
				}
			}
		});
	}
	
	public String getErrorTitle()
	{
		return propertyGetter.getBundleProperty("tab.notConnected.error.title");
	}
	
	public String getErrorMessage()
	{
		return propertyGetter.getBundleProperty("tab.notConnected.error.message");
	}

    Composite createTabControl(final Composite parent)
    {
    	Composite composite = super.createTabControl(parent);
    	
		GridLayout gdl = new GridLayout(1, false);
		
		Layout oldLayout = parent.getLayout();
		// Only a parent with a GridLayout has its margins widened to 5; other layouts are left
		// untouched.
		if (oldLayout instanceof GridLayout)
		{
			GridLayout oldL = (GridLayout) oldLayout;
			oldL.marginWidth = 5;
			oldL.marginHeight = 5;
		}
		
		// The tab's own composite has no margins or spacing, so the banner, table and button sit
		// flush against each other.
		gdl.marginWidth = 0;
		gdl.marginHeight = 0;
		gdl.verticalSpacing = 0;
		
		composite.setLayout(gdl);
		composite.setBackgroundMode(SWT.INHERIT_NONE);
		
		Display display = Display.getCurrent();
		
		// Display.getCurrent is null off the UI thread, so the default display is used instead.
		if (display == null) display = Display.getDefault();
		
		final Composite labelComposite = new Composite(composite, SWT.NONE);		
		// Until the first resize, the banner's width hint is the shell's preferred width, which
		// gives the wrapping label a concrete width to wrap against.
		int width = parent.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		labelComposite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(true, false).hint(width, SWT.DEFAULT).create());
		// After the first resize the info area simply fills the available width
		parent.addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent event)
			{
				labelComposite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).create());				
			}
		});
		FillLayout fl = new FillLayout();		
		fl.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
		labelComposite.setLayout(fl);		
		labelComposite.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		// INHERIT_FORCE makes the label take the info background colour of its composite.
		labelComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Label infoLabel = new Label(labelComposite, SWT.WRAP);
		infoLabel.setText(propertyGetter.getBundleProperty("tab.notConnected.label.info"));
		
		buildTable(composite);
				
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayout(new GridLayout());
		
		buttonComposite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END,SWT.END).create());
		
		final Button inviteButton = ControlUtils.createButtonLikeApplyOkCancelForFranco(buttonComposite, propertyGetter.getBundleProperty("tab.notConnected.button.invite"));
		inviteButton.setBackground(display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
		inviteButton.addSelectionListener(new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				boolean actionResult = performAction();
				if (!actionResult) showError();
			}});
		// The enabled state starts from the current selection and afterwards follows availability
		// events, which the table's selection listener triggers.
		inviteButton.setEnabled(isActionAvailable());
		addActionAvailabilityListener(new IActionAvailabilityListener()
		{
			
			public void availabilityChanged(IActionAvailabilityEvent event)
			{
				inviteButton.setEnabled(event.isAvailable());
			}
		});
		
		return parent;
	}
	
	private void buildTable(Composite parent)
	{
		// MULTI lets several members be invited at once, because performAction sends every
		// selected row.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		
		TableColumn imageColumn = new TableColumn(table, SWT.NONE);
		final TableColumn nameColumn = new TableColumn(table, SWT.NONE);

		TableLayout tl = new TableLayout();
		// Column 0 holds only the status icon (weight 10, minimum 20 px, not resizable). Column 1
		// takes the rest for the name (weight 90, minimum 80 px).
		tl.addColumnData(new ColumnWeightData(10, 20, false));
		tl.addColumnData(new ColumnWeightData(90, 80, true));
		
		table.setLayout(tl);
		
		viewer.setLabelProvider(new TableLabelProviderAdapter()
		{
			public String getColumnText(Object element, int columnIndex)
			{
				String ret = "";
				
				if (element instanceof UserVO)
				{
					UserVO vo = (UserVO) element;
					// Only column 1 carries text. A missing full name becomes an empty string, so
					// the viewer never receives null.
					switch (columnIndex)
					{
						case 1:
							ret = vo.getFullName();
							if (ret == null) ret = "";
							break;
						default:
							ret = "";
					}					
				}
				
				return ret;
			}
			
			public Image getColumnImage(Object element, int columnIndex)
			{
				Image ret = null;
				
				if (element instanceof UserVO)
				{
					UserVO vo = (UserVO) element;
					
					// Column 0 shows the image IMGUIController picks for the user's status; no
					// other column has an image.
					switch (columnIndex)
					{
						case 0:
							ret = IMGUIController.getInstance().getStatusImageByStatus(vo.getStatus());
							break;
						default:
							ret = null;
					}
						
				}
				
				return ret;
			}
		});
		
		viewer.setContentProvider(new StructuredContentProviderAdapter()
		{
			// Each fetch asks the provider for the current not-connected list. Without a provider,
			// the superclass's elements are used instead.
			public Object[] getElements(Object inputElement)
			{				
				Object[] ret = null;
				if (provider != null)
				{
					List<UserVO> allNotConnectedUsers = provider.getAllNotConnectedContacts();
					ret = allNotConnectedUsers.toArray();
					        
				}
				
				if (ret == null) ret = super.getElements(inputElement);
				
				if (ret != null)
				{
					// Keep the tab title's member count in sync with the table
					String label = MessageFormat.format(propertyGetter.getBundleProperty("tab.notConnected.title"), ret.length);
                    
                    // For example, 4 returned users put 4 into the title pattern. tabItem is null
                    // until the tab item exists, so earlier fetches leave the title alone.
                    if (tabItem != null)
                    {
                    	tabItem.setText(label);
                    }
				}                
				return ret;
			}
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{				
				super.inputChanged(viewer, oldInput, newInput);
			}
		});
		
		final MenuManager menuMgr = new MenuManager();
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				// The menu is rebuilt on every opening. It is cleared first so entries don't pile
				// up, and the invite entry is added only when rows are selected, so with nothing
				// selected the menu is empty.
				menuMgr.removeAll();
				if (isActionAvailable())
				menuMgr.add(new Action()
				{

					@Override
					public String getText()
					{
						return propertyGetter.getBundleProperty("tab.notConnected.button.invite");
					}					

					@Override
					public void run()
					{
						boolean actionResult = performAction();
						if (!actionResult) showError();
					}
				});
				
			}
		});
		table.setMenu(menuMgr.createContextMenu(table));
		
		table.addControlListener(new ControlAdapter()
		{
			
			@Override
			public void controlResized(ControlEvent e)
			{
				// The name column gets all the width left after the icon column, minus 5 px. For
				// example, a 300 px table with a 30 px icon column gives 265 px.
				nameColumn.setWidth(table.getSize().x - imageColumn.getWidth() - 5);
			}
		});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Each selection change lets the availability listeners, such as the invite
				// button's, update their state.
				notifyActionAvailabilityListeners();				
			}
		});
		
		viewer.setComparator(new ContactComparator());
		
		// The input object is only a trigger, since the content provider ignores it when a
		// provider is set. Setting it last means the label provider, content provider and
		// comparator are all in place before the first fetch.
		viewer.setInput(new Object());
	}
	
	private void showError()
	{
		// Without a tab item there is no shell to own the dialog, so no error is shown.
		if (tabItem != null) MessageDialog.openError(tabItem.getParent().getShell(), getErrorTitle(), getErrorMessage());
	}

	/**
	 * Standalone harness: builds the tab with no provider inside a CTabFolder and runs the SWT
	 * event loop until the shell closes.
	 */
	public static void main(String[] args)
	{
		Display display = Display.getDefault();
		
		Shell shell = new Shell(display);
		
		shell.setLayout(new FillLayout());
		
		CTabFolder folder = new CTabFolder(shell, SWT.NONE);
		folder.setSimple(false);
		
		NotConnectedMembersTabBuilder builder = new NotConnectedMembersTabBuilder();
		builder.buildTab(folder);
		
		shell.open();
		
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep(); 
		}
	}
}
