package com.belmemex.workplace.ui;

import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.GSAdapter;
import com.belmemex.workplace.services.IDSLifecycleListener;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.actions.DeleteDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.DuplicateWorkspaceAction;
import com.belmemex.workplace.ui.actions.InviteUserAction;
import com.belmemex.workplace.ui.actions.LeaveDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.NewDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.RenameDSAction;
import com.belmemex.workplace.ui.bar.StatusBar;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.members.MembersPage;
import com.belmemex.workplace.ui.members.ToolTipWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

/**
 * Spaces view. The part or the view that contains spaces tree
 * with spaces selection, deletion, creation features and
 * the space details on the right. 
 * Mediator between spaces, selection and middle-left panels.
 */
public class MySpacesView extends ViewPart {
	
	private static final String DEFAULT_GS_TOOLTIP = "defaultGS.tooltip";

	/**
	 * Persisted selection is stored as prefix plus space ID, e.g. "GS_" + "42" gives "GS_42"; the
	 * restore code in createPartControl parses the same format.
	 */
	private static String GS_PREFIX = "GS_";
	private static String DS_PREFIX = "DS_";
	private static String SELECTED_SPACE_OPTION = "SELECTED_SPACE_OPTION";
    private static final int ROOT_TOOLTIP_DX = 20;
	public static String ID = "com.belmemex.workplace.ui.MySpacesView"; //$NON-NLS-1$

	/* Viewers and controls */
	private TreeViewer spacesViewer;
	private MySpacesContentProvider spacesContentProvider; // content provider for the tree
	/**
	 * Pages are cached per adapter object and built on first selection, so one space keeps one
	 * page for the life of the view.
	 */
	private Map<Object, ISpaceViewControl> pages = new HashMap(); // stack of pages on the right side, here we store
												// all types of pages (the one for dynamic
												// space, the one for global space or empty page)
	private PageBook rightPanel; // panel on the right side that contains the pages viewed in the pages
	private ISpaceViewControl emptyPage; // empty page if nor GS nor DS is selected in the spaces viewer
	private ToolTipWindow defaultGSTooltip;
	private Set<ISelectionChangedListener> membersPageListeners = new HashSet(); // set of members page listeners
												// so that we can
	// re-add them with others in case we load new member page

	private IDSLifecycleListener dsLifecycleListener = new IDSLifecycleListener() {
		@Override
		public void processCreate(DSLifecycleEvent event) {
		}

		@Override
		public void processUpdate(DSLifecycleEvent event) {
		}

		@Override
		public void processDelete(DSLifecycleEvent event) {
			// Drops the cached page of a deleted space, so selecting an adapter equal to it later
			// builds a fresh page.
			if (pages.containsKey(event.getDSAdapter())) {
				final ISpaceViewControl page = pages.remove(event.getDSAdapter());
				// A remote delete arrives off the UI thread, and getControl re-reads the space into
				// the page's labels, so the page is disposed on the UI thread while the view lives,
				// and before the delete goes on to close the space.
				if (page != null && rightPanel != null && !rightPanel.isDisposed()) {
					rightPanel.getDisplay().syncExec(new Runnable() {
						public void run() {
							if (!rightPanel.isDisposed() && page.getControl() != null) {
								page.getControl().dispose();
							}
						}
					});
				}
			}
		}

		@Override
		public void processClose(DSLifecycleEvent event) {
		}
	};

	/* a property listener that detects changes in the global space visibility property
	 * to refresh automatically the spaces view tree
	 */
	private IPropertyChangeListener mEnableGSChangeListener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// User properties are re-read before the refresh so the content provider already sees
			// the new visibility setting; expandAll reopens the whole tree afterwards.
			if(event.getProperty().equals("ui.globalspace.show")) {
				MySpacesContentProvider.readUserProperties();
				spacesViewer.refresh();
				spacesViewer.expandAll();
			}
		}
	};

	/**
	 * Not reset on an empty selection, so showDetails(null) stores the last selected space again.
	 */
	private String selectedElementID = "";

	/**
	 * Creates the control with the sash. On the left - viewer with projects, right
	 * - a page with information. page can be invoked for individual conversation,
	 * setting user profile etc etc - anything dependant on what has been selected
	 * in the viewers on the left Called from workbench UI framework.
	 */
	public void createPartControl(Composite parent) {
		// Both listeners are removed in dispose(); keep the two registrations paired.
		SpacesService.getInstance().addDSLifecycleListener(dsLifecycleListener);
		WorkplacePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(mEnableGSChangeListener);

		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		spacesViewer = new TreeViewer(sash, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		spacesContentProvider = new MySpacesContentProvider();
		spacesViewer.setContentProvider(spacesContentProvider);
		spacesViewer.setLabelProvider(spacesContentProvider);
		spacesViewer.setInput(SpacesService.getInstance());
		// Post-selection events, so keyboard navigation through the tree does not build a page for
		// every item passed over.
		spacesViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				onChangeSpace(event);

				// update toolbar
				ToolBar.getInstance().update();
			}
		});

		// manage opening of spaces by double-click
		spacesViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (!event.getSelection().isEmpty()) {
					Object elem = ((IStructuredSelection) event.getSelection()).getFirstElement();
					if (elem instanceof IDynamicSpaceAdapter) {
						// Double-click opens the space directly; the action label is never shown,
						// so an empty name is passed.
						new OpenDynamicSpaceAction((IDynamicSpaceAdapter) elem, new String()).run();
					}
				}
			}
		});
		
		spacesViewer.getControl().addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent event) {
				final Point p = new Point(event.x, event.y);
				TreeItem item = spacesViewer.getTree().getItem(p);
				// The tooltip appears only over the default global space; any other item, or empty
				// tree area, hides it.
				if(item == null || !(item.getData() instanceof GSAdapter)) {
					disableTooltip();
					return;
				}
				disableTooltip();
				GSAdapter gsadapter = (GSAdapter)item.getData();
				// x is shifted ROOT_TOOLTIP_DX pixels right of the pointer, e.g. a hover at (40,
				// 10) converts (60, 10); y is replaced by rightPanel's conversion of the same tree
				// point.
				Point tooltipPoint = getSpacesViewer().getControl().getShell().toDisplay(event.x+ROOT_TOOLTIP_DX, event.y);
				tooltipPoint.y = rightPanel.toDisplay(p).y;
				
				if(gsadapter.isDefaultGlobalSpace()) {			
					// The tooltip window is created once and then only moved and shown again, so
					// hover does not stack new windows.
					if(defaultGSTooltip == null) {
						defaultGSTooltip = new ToolTipWindow(getSpacesViewer().getControl().getShell(), tooltipPoint);
						defaultGSTooltip.setMessage(WorkplacePlugin.getResourceString(DEFAULT_GS_TOOLTIP));
						defaultGSTooltip.open();
						// Focus goes back to the workbench window instead of staying on the
						// freshly opened tooltip.
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
					}
					else {			
						defaultGSTooltip.setMessage(WorkplacePlugin.getResourceString(DEFAULT_GS_TOOLTIP));
						defaultGSTooltip.setLocation(tooltipPoint);
						defaultGSTooltip.getShell().setVisible(true);
					}
				}
				else {
					disableTooltip();
				}
			}

			@Override
			public void mouseExit(MouseEvent e) {
				disableTooltip();
			}

			@Override
			public void mouseEnter(MouseEvent e) {
			}
			
		});
		
		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied on every showing and rebuilt from the current selection below.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection sel = (IStructuredSelection) spacesViewer.getSelection();
				if (!sel.isEmpty()) {
					Object obj = sel.getFirstElement();
					if (obj instanceof IDynamicSpaceAdapter) {
						IDynamicSpaceAdapter dsadapter = (IDynamicSpaceAdapter) obj;
						manager.add(new DuplicateWorkspaceAction(dsadapter, null));
						manager.add(new NewDynamicSpaceAction(false, dsadapter.getGlobalSpaceAdapter()));
						manager.add(new Separator());
						manager.add(new OpenDynamicSpaceAction(dsadapter, WorkplacePlugin.getResourceString("OpenDynamicSpaceAction.name"))); //$NON-NLS-1$
						manager.add(new InviteUserAction(dsadapter));
						manager.add(new LeaveDynamicSpaceAction(dsadapter));
						// This cast requires the selected dynamic space adapter to be a DSAdapter.
						manager.add(new RenameDSAction((DSAdapter) dsadapter));
						manager.add(new DeleteDynamicSpaceAction(dsadapter));
						manager.add(new Separator());
						manager.add(new MarkReadAction(new StructuredSelection(dsadapter.getDynamicSpace())));
						manager.add(new MarkUnreadAction(new StructuredSelection(dsadapter.getDynamicSpace())));
						manager.add(new Separator());
						manager.add(new PropertiesDynamicSpaceAction(dsadapter, WorkplacePlugin.getResourceString("PropertiesDynamicSpaceAction.name"))); //$NON-NLS-1$
					} else if (obj instanceof IGlobalSpaceAdapter) {
						IGlobalSpaceAdapter gsadapter = (IGlobalSpaceAdapter) obj;
						manager.add(new NewDynamicSpaceAction(false, gsadapter));
						manager.add(new DeleteGlobalSpaceAction(gsadapter));
						manager.add(new Separator());
						manager.add(new MarkGSReadAction(new StructuredSelection(obj)));
						manager.add(new MarkGSUnreadAction(new StructuredSelection(obj)));
						manager.add(new Separator());
						manager.add(new PropertiesGlobalSpaceAction((IGlobalSpaceAdapter) obj));
					}
				} else {
					// empty selection: only offer creating a new space
					manager.add(new NewDynamicSpaceAction(false, null));
				}
			}
		});
		Menu menu = menuManager.createContextMenu(spacesViewer.getControl());
		spacesViewer.getControl().setMenu(menu);
		
		// rightPanel must exist before the saved selection is restored below, because setting the
		// selection shows a page in it.
		rightPanel = new PageBook(sash, SWT.BORDER);
		rightPanel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// The tree gets a quarter of the width and the details panel three quarters.
		sash.setWeights(new int[] {25, 75});
		
		/*
		 * restore the selected space from the last time
		 */
		String selectedItem = WorkplacePlugin.getDefault().getPreferenceStore().getString(SELECTED_SPACE_OPTION);
		Object selectedObject = null;
		// Prefixes are tested GS first, then DS; the ID is the text after the prefix. An empty or
		// unmatched stored value restores nothing.
		if(selectedItem.indexOf(GS_PREFIX) >= 0) {
			String gsID = selectedItem.substring(selectedItem.indexOf(GS_PREFIX)+GS_PREFIX.length());
			selectedObject = SpacesService.getInstance().getGlobalSpaceAdapterById(ObjectId.fromString(gsID));
		} else if (selectedItem.indexOf(DS_PREFIX) >= 0) {
			String dsID = selectedItem.substring(selectedItem.indexOf(DS_PREFIX)+DS_PREFIX.length());
			selectedObject = SpacesService.getInstance().getDynamicSpaceAdapterById(dsID);
		}
		// An ID with no matching space yields null and leaves the tree unselected; otherwise
		// setSelection fires the listeners, which show the page and store the ID again.
		if(selectedObject != null) {
			spacesViewer.setSelection(new StructuredSelection(selectedObject));
		}
		
		/* add keyboard listener */
		hookKeyboardActions();
	}

	/**
	 * Only hides the tooltip; a tooltip that was never created is ignored.
	 */
	private void disableTooltip() {
		if(defaultGSTooltip != null && defaultGSTooltip.getShell() != null 
				&& defaultGSTooltip.getShell().isVisible()) {
			defaultGSTooltip.getShell().setVisible(false);
		}
	}
	
	/**
	 * update global actions such as Delete and Properties
	 * so that we can use them from the main menu as well
	 * @param obj current selection, i.e. global space or dynamic space entity selected
	 */
	private void updateGlobalActions(Object obj) {
		// Fresh handlers are installed on each selection change; with no space selected both are
		// cleared, which disables Delete and Properties in the main menu.
		IActionBars actionBars = getViewSite().getActionBars();
		if (obj instanceof IGlobalSpaceAdapter) {
			IGlobalSpaceAdapter gsadapter = (IGlobalSpaceAdapter) obj;
			IAction deleteAction = new DeleteGlobalSpaceAction(gsadapter);
			actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
			IAction propertiesAction = new PropertiesGlobalSpaceAction(gsadapter);
			actionBars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), propertiesAction);
		} else if (obj instanceof IDynamicSpaceAdapter) {
			IDynamicSpaceAdapter dsadapter = (IDynamicSpaceAdapter) obj;
			IAction deleteAction = new DeleteDynamicSpaceAction(dsadapter);
			actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
			IAction propertiesAction = new PropertiesDynamicSpaceAction(dsadapter, WorkplacePlugin
					.getResourceString("PropertiesDynamicSpaceAction.name"));
			actionBars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), propertiesAction);
		} else {
			actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), null);
			actionBars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), null);
		}
		actionBars.updateActionBars();
	}

	/**
	 * Called before the view is disposed
	 * (init is done by API method whenever plug-in is instantiated).
	 */
	public void dispose() {
		// Unregisters the listeners added in createPartControl before the part goes away.
		SpacesService.getInstance().removeDSLifecycleListener(dsLifecycleListener);
		WorkplacePlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mEnableGSChangeListener);
		disableTooltip();
		if (defaultGSTooltip != null && defaultGSTooltip.getShell() != null
				&& !defaultGSTooltip.getShell().isDisposed()) {
			defaultGSTooltip.getShell().dispose();
		}
		defaultGSTooltip = null;
		super.dispose();
	}

	protected void onChangeSpace(SelectionChangedEvent event) {
		// Only the first selected element is used; an empty or non-structured selection shows the
		// empty page.
		if (event.getSelection() instanceof IStructuredSelection && !event.getSelection().isEmpty()) {
			Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
			showDetails(obj);
			updateGlobalActions(obj);
		} else {
			showDetails(null);
			updateGlobalActions(null);
		}
	}

	/**
	 * Shows the detail page for the selected space, creating it on first use,
	 * and remembers the selection in the preferences
	 */
	private void showDetails(Object selObject) {
		// Each branch records the ID to persist, reuses or creates the cached page, and then
		// brings it to the front.
		if (selObject instanceof IGlobalSpaceAdapter) {
			selectedElementID = GS_PREFIX + ((IGlobalSpaceAdapter) selObject).getGlobalSpaceInfo().getId().toString();
			ISpaceViewControl control = pages.get(selObject);
			if (control == null) {
				control = new GlobalSpaceViewControl((IGlobalSpaceAdapter) selObject);
				control.createControl(rightPanel);
				pages.put(selObject, control);
			}
			rightPanel.showPage(control.getControl());
		} else if (selObject instanceof IDynamicSpaceAdapter) {
			selectedElementID = DS_PREFIX + ((IDynamicSpaceAdapter) selObject).getDynamicSpace().getId().toString();
			ISpaceViewControl control = pages.get(selObject);
			if (control == null) {

				control = new DynamicSpaceViewControl(getViewSite(), (IDynamicSpaceAdapter) selObject);
				control.createControl(rightPanel);
				pages.put(selObject, control);
				
				// add the members page listeners
				for(ISelectionChangedListener listener : membersPageListeners) {
					((DynamicSpaceViewControl)control).getMembersPage().addSelectionChangedListener(listener);
				}
			}
			rightPanel.showPage(control.getControl());
			// Runs every time a dynamic space is shown, not just when its page is created.
			StatusBar.getInstance().initTrafficItem((IDynamicSpaceAdapter) selObject);
		} else {
			showEmptyPage();
		}
		
		/* save the selected element in the preferences */
		WorkplacePlugin.getDefault().getPreferenceStore().setValue(SELECTED_SPACE_OPTION, selectedElementID);
	}
	
	private void showEmptyPage() {
		if (emptyPage == null) {
			emptyPage = new EmptyPage();
			emptyPage.createControl(rightPanel);
		}
		rightPanel.showPage(emptyPage.getControl());
	}

	public void setFocus() {
	}

	/**
	 * @return the spacesViewer
	 */
	public TreeViewer getSpacesViewer() {
		return spacesViewer;
	}

	/**
	 * @return the rightPanel
	 */
	public PageBook getRightPanel() {
		return rightPanel;
	}
	
	/**
	 * @return the pages
	 */
	public Map<Object, ISpaceViewControl> getPages() {
		return pages;
	}

	/**
	 * @return the memberPages
	 */
	public List<MembersPage> getMemberPages() {
		// Lists only pages already built; spaces never selected have no members page.
		List<MembersPage> memberPages = new ArrayList();
		for(Object control : pages.values()) {
			if(control instanceof DynamicSpaceViewControl) {
				memberPages.add( ((DynamicSpaceViewControl)control).getMembersPage() );
			}
		}
		return memberPages;
	}
	
	/**
	 * Returns null until the space's page has been created.
	 */
	public IPage getCurrentPage(IDynamicSpaceAdapter ds ) {
		IPage page = null;
		Object control = pages.get(ds);
		if(control instanceof DynamicSpaceViewControl) {
			page = ((DynamicSpaceViewControl)control).getMembersPage();
		}
		return page;
	}
	
	/**
	 * Stored for pages created later; pages already built do not get this listener.
	 */
	public void addMembersPageListener(ISelectionChangedListener listener) {
		membersPageListeners.add(listener);
	}
	
	public void addSpacesViewListener(ISelectionChangedListener listener) {
		spacesViewer.addPostSelectionChangedListener(listener);
	}

	public void removeSpacesViewListener(ISelectionChangedListener listener) {
		spacesViewer.removePostSelectionChangedListener(listener);
	}
	
	/**
	 * Detaches from every built page as well as from the set used for future pages.
	 */
	public void removeMembersPageListener(ISelectionChangedListener listener) {
		for(ISpaceViewControl control : getPages().values()) {
			if(control instanceof DynamicSpaceViewControl) {
				((DynamicSpaceViewControl)control).getMembersPage().removeSelectionChangedListener(listener);
			}
		}
		membersPageListeners.remove(listener);
	}

	/**
	 * Blank page shown when no space is selected; created once by showEmptyPage and reused after
	 * that.
	 */
	private class EmptyPage implements ISpaceViewControl {
		private Control control;

		@Override
		public void createControl(Composite mParent) {
			control = new Composite(mParent, SWT.NONE);
			control.setBackground(mParent.getBackground());
		}

		@Override
		public Control getControl() {
			return control;
		}

		@Override
		public void setInput(Object input) {
		}
	};
	
	/**
	 * Add keyboard listeners
	 */
	private void hookKeyboardActions() {
		spacesViewer.getControl().addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent e) {
				handleKeyReleased(e);
			}
		});
	}

	/**
	 * Deletes the selected spaces when the Delete key is pressed
	 */
	private void handleKeyReleased(final KeyEvent event) {
		// Only a bare Delete key with no modifier held triggers deletion.
		if (event.character == SWT.DEL && event.stateMask == 0) {
			IStructuredSelection sel = (IStructuredSelection) spacesViewer.getSelection();
			if (sel != null && !sel.isEmpty()) {
				Iterator iter = sel.iterator();
				while(iter != null && iter.hasNext()) {
					Object obj = iter.next();
					// Inactive dynamic spaces are skipped, and each delete runs only if its action
					// reports itself enabled; handlers are cleared after each delete.
					if(obj instanceof IDynamicSpaceAdapter && ((IDynamicSpaceAdapter)obj).isActive()) {
						DeleteDynamicSpaceAction action = new DeleteDynamicSpaceAction((IDynamicSpaceAdapter)obj);
						if(action.isEnabled()) {
							action.run();
							updateGlobalActions(null);
						}
					}
					if(obj instanceof IGlobalSpaceAdapter) {
						DeleteGlobalSpaceAction action = new DeleteGlobalSpaceAction((IGlobalSpaceAdapter)obj);
						if(action.isEnabled()) {
							action.run();
							updateGlobalActions(null);
						}
					}
				}
			}
		}
	}
}
