/*
 * Builds a tab holding a table of IM contacts, sorted by ContactComparator, and turns the table's
 * selection into an invitation of those contacts to the dynamic space behind dsAdapter.
 * createTabControl must run before performAction, since it creates contactsTableViewer;
 * isActionAvailable tolerates the viewer not existing yet. Selection changes notify
 * action-availability listeners, a double-click runs the action when it is available, and a popup
 * menu opens the profile of the selected contact. Performing the action closes the shell from
 * shellProvider before handing the contacts to the IM controller.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ContactListTabBuilder extends DefaultTabBuilder {
	private TableViewer contactsTableViewer;
	private IShellProvider shellProvider;
	/**
	 * Optional; when null the viewer gets no filters here.
	 */
	private ViewerFilter[] filters;
	
	IDynamicSpaceAdapter dsAdapter;
	
	public ContactListTabBuilder(String name, Image image, IShellProvider shell, ViewerFilter[] filters, IDynamicSpaceAdapter dsAdapter ){
		super(name, image);
		this.shellProvider = shell;
		this.filters = filters;
		this.dsAdapter = dsAdapter;
	}
	
	@Override
	public boolean performAction() {
		
		// Elements that are not UserVO are dropped; since the table is SWT.SINGLE, a user
		// selection yields at most one contact.
		IStructuredSelection selection = (IStructuredSelection) contactsTableViewer.getSelection();
		if (selection != null && selection.size() > 0) {
			Object[] selectedElements = selection.toArray();
			List contacts = new ArrayList();
			for (int i = 0; i < selectedElements.length; i++) {
				Object selectedElement = selectedElements[i];
				if (selectedElement instanceof UserVO) {
					contacts.add((UserVO) selectedElement);
				}
			}
			// The shell is closed before the invitation call, so the controller runs after the
			// window is gone; a null or already disposed shell is skipped.
			if (shellProvider != null) {
				Shell shell =  shellProvider.getShell();
				if (shell != null && !shell.isDisposed()) {
					shell.close();
				}
			}
			return IMGUIController.getInstance().inviteContactListContacts(dsAdapter, contacts);	
		}
		
		return false;
	}
	
	@Override
	public boolean isActionAvailable() {
		// Checks the widget's selection index, then the viewer selection; with nothing selected
		// the decision falls to the inherited rule.
		if (contactsTableViewer != null && contactsTableViewer.getTable().getSelectionIndex() > -1) {
			IStructuredSelection selection = (IStructuredSelection) contactsTableViewer.getSelection();
			if (selection != null && selection.size() > 0) {
				return true;
			}
		}
		return super.isActionAvailable();
	}

	@Override
	Composite createTabControl(Composite parent) {
		Composite mainComp = super.createTabControl(parent);
		createContactsArea(mainComp);
		// Returns the given parent, not the composite built by the superclass.
		return parent;
	}
	
	private void createContactsArea(Composite parent) {
		// Single selection with only a vertical scroll bar, matching the column-resize logic
		// below.
		Table table = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.NO_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		contactsTableViewer = new TableViewer(table);
		contactsTableViewer.getTable().setLinesVisible(false);
		final TableColumn statusColumn = new TableColumn( contactsTableViewer.getTable(), SWT.NONE );
		final TableColumn participantColumn = new TableColumn (contactsTableViewer.getTable(), SWT.NONE);

		TableLayout tableLayout = new TableLayout();
		// The status column gets weight 8 with at least 20 pixels and is not resizable; the
		// participant column gets weight 92 with at least 80 pixels.
		tableLayout.addColumnData(new ColumnWeightData(8, 20, false));
		tableLayout.addColumnData(new ColumnWeightData(92, 80, true));
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// On each resize the participant column fills the table width minus the status
				// column and a 5-pixel margin; a 250-pixel table with a 20-pixel status column
				// gives 225.
				participantColumn.setWidth(table.getSize().x
						- statusColumn.getWidth() - 5);
			}
		});
		contactsTableViewer.getTable().setLayout(tableLayout);
		
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.heightHint = 350;
		layoutData.widthHint = 250;
		contactsTableViewer.getTable().setLayoutData(layoutData);
		
		IMGUIController controller = IMGUIController.getInstance();
		IContentProvider contentProvider = new ContactsContentProvider(
				controller);
		contactsTableViewer.setContentProvider(contentProvider);
		IBaseLabelProvider labelProvider = new ContactsTableLabelProvider(
				controller);
		contactsTableViewer.setLabelProvider(labelProvider);
		contactsTableViewer.setComparator(new ContactComparator());
		contactsTableViewer.addDoubleClickListener(new IDoubleClickListener(){

			public void doubleClick(DoubleClickEvent event) {
				// The invite runs only when isActionAvailable agrees, the same check that governs
				// the action button.
				if (isActionAvailable()) {
					performAction();
				}
			}
			
		});
		contactsTableViewer.addSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				// Lets listeners re-query isActionAvailable whenever the selection changes.
				notifyActionAvailabilityListeners();				
			}
			
		});
		
		ResourceBundle bundle = ResourceBundle.getBundle("com.belmemex.workplace.ui.contacts.ContactPageBookBundle");
	
		Menu popupMenu = new Menu(contactsTableViewer.getTable());
		contactsTableViewer.getTable().setMenu(popupMenu);
		MenuItem item = new MenuItem(popupMenu, SWT.NONE);
		item.setImage(IMGUIController.SHOW_MEMBER_PROFILE_IMAGE);
		item.setText(IMGUIController.getBundleProperty(bundle,"menu.item.showProfile"));
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection selection = (IStructuredSelection)contactsTableViewer.getSelection();
				if (selection != null && selection.size() > 0) {
					UserVO userVO = (UserVO)selection.getFirstElement();
					IMGUIController.getInstance().showProfileByUserVO(shellProvider.getShell(),userVO);
				}
			}
		});
		
		if (filters != null) {
			contactsTableViewer.setFilters(filters);
		}
		// Setting the input makes the viewer fetch rows from the content provider; filters and
		// comparator are already installed, so the first display is filtered and sorted.
		contactsTableViewer.setInput(new Object());
	}
}
