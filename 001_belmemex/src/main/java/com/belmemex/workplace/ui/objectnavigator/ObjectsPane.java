/*
 * Shows the objects of one folder in a master table and, optionally, the objects related to the
 * selected row in a second table below it, split by a vertical sash. Each master selection change
 * updates the related table's input, the enablement of the context-menu actions and the registered
 * pane listeners. In folders flagged object-specific, it also first checks with the open business
 * form before letting the selection change. Focus on either table wraps it as an IPane and
 * announces it to the pane listeners. An object-change listener is registered on the connection
 * when the controls are built and removed on dispose; it rebuilds the master table or refreshes
 * the related one on the UI thread.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.swt.SWTForm;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.MarkReadAction;
import com.belmemex.workplace.ui.MarkUnreadAction;
import com.belmemex.workplace.ui.SWTFormDataController;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.DeleteAction;
import com.belmemex.workplace.ui.actions.DeleteRelationAction;
import com.belmemex.workplace.ui.actions.ExportGridToCSVAction;
import com.belmemex.workplace.ui.actions.IObjectAction;
import com.belmemex.workplace.ui.actions.OpenAction;
import com.belmemex.workplace.ui.actions.OpenRelatedObjectAction;
import com.belmemex.workplace.ui.actions.OpenRelationAction;
import com.belmemex.workplace.ui.actions.OpenWithAction;
import com.belmemex.workplace.ui.actions.PropertiesAction;
import com.belmemex.workplace.ui.actions.PropertiesRelationAction;
import com.belmemex.workplace.ui.actions.clipboard.CopyAsLinkAction;
import com.belmemex.workplace.ui.actions.clipboard.CopyObjectAction;
import com.belmemex.workplace.ui.actions.clipboard.CutObjectAction;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.ui.actions.clipboard.PasteInFolderAction;
import com.belmemex.workplace.ui.dnd.BelmemexLocalSelectionTransfer;
import com.belmemex.workplace.ui.dnd.ObjectDragListener;
import com.belmemex.workplace.ui.dnd.ObjectDropListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The pane fields are replaced, not reused, when the panes are rebuilt: masterPane, masterViewer,
 * relatedViewer and every action object are reassigned. Code that keeps a reference to one of them
 * may hold a disposed widget afterwards, so read them through the fields or getters at the time of
 * use.
 */
class ObjectsPane extends AbstractObjectsPane {
    /**
     * Shared by all instances; used for debug output on change events and for warnings from the
     * change listener.
     */
    private static Log log = LogService.getLog(ObjectsPane.class);

    /**
     * flag indicating of if object pane contains object specific folder
     */
    private boolean isCurrentFolderObjectSpecific;
    /**
     * action groups for main grid
     */
    private NewActionGroup newActionGroup;

    /**
     * The master actions are created in createMasterMenuItems each time the master viewer is
     * rebuilt, so these references change with every rebuild.
     */
    private OpenAction openAction;
    private OpenWithAction openWithAction;
    private DeleteAction deleteAction;
    private PropertiesAction propertiesAction;
    private Action selectAll;
    private CutObjectAction cutAction;
    private MarkReadAction markReadAction;
    private MarkUnreadAction markUnreadAction;
    private CopyAsLinkAction copyAsLinkAction;
    private CopyObjectAction copyAction;
    private PasteInFolderAction pasteInFolderAction;
    /**
     * Export is bound to the master viewer that existed when the actions were created.
     */
    private IAction exportMainToCSVAction;

    private Composite masterPane;
    /**
     * Always a TableViewer built by createMasterViewer; the mouse-move listener and selectAll
     * depend on that cast.
     */
    private StructuredViewer masterViewer;
    /**
     * Created once and kept across master viewer rebuilds, so its state survives a column reload
     * or a change of pane visibility.
     */
    private FolderObjectsContentProvider masterContentProvider;

    /**
     * Stays null when the pane is built without the related table; code that updates the related
     * grid checks for null first.
     */
    private StructuredViewer relatedViewer;
    private RelatedObjectsContentProvider relatedContentProvider;

    /**
     * The constructor sets this before createControl reads it; afterwards it changes only through
     * setRelatedPaneVisible.
     */
    private boolean isRelatedPaneVisible = false;

    private DeleteRelationAction deleteRelationAction;
    private PropertiesRelationAction propertiesRelationAction;
    private NewRelationAction newRelationAction;
    private OpenRelationAction openRelationAction;
    private OpenRelatedObjectAction openRelatedObjectAction;
    private MarkReadAction markReadRelatedAction;
    private MarkUnreadAction markUnreadRelatedAction;
    private IAction exportRelatedToCSVAction;

    private SashForm sashForm;
    private Composite relatedPane;

    /**
     * Replaced by createMasterViewer with the layout of the newly built table.
     */
    private TabularObjectsLayout currentObjectsLayout;

    /**
     * Attached to each new master table control; gaining focus makes the master the active pane.
     */
    private FocusListener masterFocusListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            masterViewerActivate();
        }

        public void focusLost(FocusEvent e) {
        }
    };

    /**
     * Attached to the related table control; gaining focus makes the related table the active
     * pane.
     */
    private FocusListener relatedFocusListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            relatedViewerActivate();
        }

        public void focusLost(FocusEvent e) {
        }
    };

    /**
     * Fan-out point for master selection changes. In object-specific folders it may veto the
     * change or roll it back; otherwise it only updates this pane, its listeners and the content
     * provider.
     */
    private ISelectionChangedListener masterSelectionChangedListener
            = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            boolean proceed = true;
            // The business form is consulted only for folders flagged object-specific; other
            // folders skip straight to the plain notification path below.
            if (isCurrentFolderObjectSpecific()) {
                SWTForm form = BusinessFormManager.getSWTForm(PlatformUI
                        .getWorkbench().getActiveWorkbenchWindow());

                // Clearing the selection closes any open form instead of asking it to reload.
                if (event.getSelection().isEmpty()) {
                    if (form != null) {
                        form.close(true, false);
                    }
                } else {
                    if (form != null) {
                        Object object = ((IStructuredSelection)
                                event.getSelection()).getFirstElement();

                        if (object instanceof IObject) {
                            // Reselecting the object the form already shows needs no save/discard
                            // prompt.
                            boolean isCurrentObject = object
                                    .equals(form.getUIForm().getFormDataController()
                                            .getCurrentObject());
                            // check save/discard/cancel operation
                            if (!isCurrentObject) {
                                // A false result stops all processing of this event: no listener
                                // or provider sees the new selection.
                                if (!form.canReload(true)) {
                                    proceed = false;
                                    // if we receive cancel in form than we need
                                    // to restore selection in master
                                    // viewer
                                    if (form.getUIForm().getFormDataController().getCurrentObject()
                                            != null
                                            && form.getUIForm().getFormDataController().getCurrentObject()
                                            .isPersistent()) {
                                        // The selection is restored only when the form's object is
                                        // persistent. A new, unsaved object has no row in the
                                        // table to select.
                                        masterViewer
                                                .setSelection(new StructuredSelection(
                                                        form.getUIForm().getFormDataController()
                                                                .getCurrentObject()));
                                    }
                                }
                            }
                        }
                    }
                }
                // When the form allowed the change, the steps run in this order: pane update, pane
                // listeners, form update, content provider.
                if (proceed) {
                    ObjectsPane.this.onMasterSelectionChanged(event);
                    // Null entries in the listener list are skipped rather than treated as errors.
                    for (int i = 0; i < objectPaneListeners.size(); i++) {
                        IPaneChangedListener l =
                                (IPaneChangedListener) objectPaneListeners.get(i);
                        if (l != null) {
                            l.selectionChanged(masterIPane, event);
                        }
                    }
                    // The form is pushed the new selection only while its shell exists.
                    if (form != null && form.getShell() != null) {
                        // Folders whose contained class is the root BObject class are left out of
                        // the form update.
                        if ((getFolder() != null)
                                && !getFolder().getContainedClass().equals(
                                dynamicSpaceAdapter.getConnection().getRepositoryDescriptor()
                                        .getClassDescriptor(BObject.class))) {

                            // Only an SWTFormDataController can take the selection event directly;
                            // any controller still gets updateValue below.
                            if (form.getUIForm().getFormDataController()
                                    instanceof SWTFormDataController) {
                                ((SWTFormDataController) form.getUIForm().getFormDataController())
                                        .selectionChanged(event);
                            }
                            form.getUIForm().updateValue();
                        }
                    }
                    // The content provider is told last, after the form has been updated.
                    masterContentProvider.selectionChanged(event);
                }

            } else {
                // Non-object-specific folders take the same path without any form checks.
                ObjectsPane.this.onMasterSelectionChanged(event);
                for (int i = 0; i < objectPaneListeners.size(); i++) {
                    IPaneChangedListener l =
                            (IPaneChangedListener) objectPaneListeners.get(i);
                    if (l != null) {
                        l.selectionChanged(masterIPane, event);
                    }
                }
                masterContentProvider.selectionChanged(event);
            }
        }
    };

    /**
     * Keeps the related actions in step with the related selection on every change.
     */
    private ISelectionChangedListener relatedSelectionChangedListener
            = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            updateRelatedContextMenu();

            // Listeners are told only when the related table has focus. Selection changes that
            // come from a new related input while the master has focus do not reach them.
            if (relatedViewer.getControl().isFocusControl()) {
                for (int i = 0; i < objectPaneListeners.size(); i++) {
                    IPaneChangedListener l =
                            (IPaneChangedListener) objectPaneListeners.get(i);
                    if (l != null) {
                        l.selectionChanged(relatedIPane, event);
                    }
                }
            }
        }
    };

    /**
     * Works only in processAfterChanged, where it decides whether the master table must be rebuilt
     * and whether the related table must be reloaded.
     */
    private IObjectChangeListener objectChangeListener = new IObjectChangeListener() {
        public void processBeforeChanging(ObjectBeforeChangeEvent e) {
        }

        public void processAfterChanged(ObjectAfterChangeEvent e) {
            // The change event's object is cast to BObject; a null object skips the folder check
            // and the related refresh.
            final BObject object = (BObject) e.getObject();
            if (log.isDebugEnabled()) {
                log.debug("After changed event received in ObjectsPane" +
                        " for object [" + (object != null ?
                        object.toString() : "Object is null") + "]");
            }
            // Layout and folder are captured now so the deferred reload below uses the values from
            // the time of the event.
            final TabularObjectsLayout gridLayout =
                    masterContentProvider.getLayout();

            final Folder curFolder = masterContentProvider.getFolder();
            boolean isFound = false;
            // Labelled block: break foundloop leaves the whole search as soon as the changed
            // object is found in the folder shown.
            foundloop:
            if (object != null) {
                for (Iterator iterator = object.getFolders().iterator();
                     iterator.hasNext(); ) {
                    final Folder folder = (Folder) iterator.next();
                    if ((curFolder != null) && curFolder.equals(folder)) {
                        isFound = true;
                        break foundloop;
                    }
                }
            }
            // The master table is rebuilt only if the object belongs to the folder shown and the
            // layout reports that this folder needs a reload. The work is deferred to the UI
            // thread with asyncExec.
            if (isFound && gridLayout.tableLayout.isReloadNeeded(curFolder)) {
                PlatformUI.getWorkbench().getDisplay()
                        .asyncExec(new Runnable() {
                            public void run() {
                                gridLayout.tableLayout.reload(curFolder);
                                // Rebuilding recreates the columns from the reloaded layout and
                                // re-applies the current folder as input.
                                createMasterViewer(masterPane);
                            }
                        });
            }
            // Update Related Grid if it is need
            try {
                if (object != null) {
                    // The related grid is refreshed only for change events whose action code is 1.
                    if (e.getAction() == 1) {
                        if (e.isLocallyChanged()) {
                            // Statistics are counted only for changes made locally, keyed by the
                            // class's full name.
                            WPStatisticService.getInstance().operate("Change ",
                                    object.getClassDescriptor().getFullName());
                        }
                        Collection folders = object.getFolders();
                        if (folders.size() > 0) {
                            for (Iterator i = folders.iterator(); i.hasNext(); ) {
                                final Folder folder = (Folder) i.next();
                                // The related refresh is queued once for each folder of the object
                                // that equals the current folder.
                                if ((currentFolder != null)
                                        && currentFolder.equals(folder)) {
                                    PlatformUI.getWorkbench().getDisplay()
                                            .asyncExec(new Runnable() {
                                                public void run() {
                                                    // Runs later on the UI thread, so the selection is
                                                    // read again. The related table is reloaded only if
                                                    // the changed object is still the first selected
                                                    // master row.
                                                    if (!masterViewer.getSelection().isEmpty()
                                                            && (masterViewer.getSelection()
                                                            instanceof IStructuredSelection)) {
                                                        IStructuredSelection ssel = (IStructuredSelection)
                                                                masterViewer.getSelection();
                                                        Object firstElem = ssel.getFirstElement();
                                                        if (object.equals(firstElem)) {
                                                            // The related viewer may be null or disposed by the
                                                            // time this runs, for example after the related pane
                                                            // was hidden.
                                                            if ((relatedViewer != null)
                                                                    && !relatedViewer
                                                                    .getControl()
                                                                    .isDisposed()) {
                                                                relatedViewer
                                                                        .setInput(firstElem);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception from the related refresh is logged as a warning and not passed
                // back to the connection.
                log.warn("processAfterChanged()", ex);
            }
        }
    };
    /**
     * Changes the master table's cursor to the one the class decoration manager assigns to the
     * object under the pointer.
     */
    private MouseMoveListener masterMouseMoveListener = new MouseMoveListener() {

        public void mouseMove(MouseEvent e) {
            Point pt = new Point(e.x, e.y);
            Table table = ((TableViewer) masterViewer).getTable();
            // getItem returns null when the pointer is over empty table space; that case falls
            // back to the arrow cursor.
            TableItem item = table.getItem(pt);
            Object object = item == null ? null : item.getData();
            if (object != null) {
                Cursor cursor = dynamicSpaceAdapter.getGlobalSpaceAdapter()
                        .getClassDecorationManager().getResourceCursor((BObject) object);
                masterViewer.getControl().setCursor(cursor);
            } else {
                masterViewer.getControl().setCursor(masterPane.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            }

        }
    };
    /**
     * Stays null until the master table first gains focus, so selection notifications sent before
     * then carry null as the pane.
     */
    private IPane masterIPane;
    /**
     * Likewise null until the related table first gains focus.
     */
    private IPane relatedIPane;

    /**
     * Creates the pane with the related objects pane visible
     *
     * @param parent  - Parent composite
     * @param style   - Style for Composite
     * @param adapter - source IDynamicSpaceAdapter
     * @param folder  - current keeping Folder
     */
    public ObjectsPane(Composite parent, int style, IDynamicSpaceAdapter adapter, Folder folder) {
        // Defaults to showing the related objects pane.
        this(parent, style, adapter, folder, true);
    }

    /**
     * Creates the pane
     *
     * @param parent               - Parent composite
     * @param style                - Style for Composite
     * @param adapter              - source IDynamicSpaceAdapter
     * @param folder               - current keeping Folder
     * @param isRelatedPaneVisible - flag indicating whether related objects
     *                             should be displayed in a pane
     */
    public ObjectsPane(Composite parent, int style, IDynamicSpaceAdapter adapter, Folder folder,
                       boolean isRelatedPaneVisible) {
        super(parent, style, adapter, folder);

        // FillLayout lets the single child, either the sash or the master pane, fill this
        // composite.
        setLayout(new FillLayout());
        // Must be set before createControl, which picks the single or split layout from it.
        this.isRelatedPaneVisible = isRelatedPaneVisible;
        createControl();
    }

    public void update() {

    }

    /**
     * Builds the initial panes and registers the object change listener that close removes again.
     */
    protected final void createControl() {
        if (isRelatedPaneVisible) {
            sashForm = new SashForm(this, SWT.VERTICAL);
            masterPane = new Composite(sashForm, SWT.NONE);
            masterPane.setLayout(new FillLayout());

            // The master is built before the related pane because createRelatedMenuItems hands
            // masterContentProvider to the relation actions; built the other way round, they would
            // receive null.
            createMasterViewer(masterPane);

            relatedPane = new Composite(sashForm, SWT.NONE);
            relatedPane.setLayout(new FillLayout());

            createRelatedViewer(relatedPane);
        } else {
            masterPane = new Composite(this, SWT.NONE);
            masterPane.setLayout(new FillLayout());

            createMasterViewer(masterPane);
        }

        // Listening on the root BObject class descriptor means change events for all objects reach
        // objectChangeListener, and it filters by folder itself.
        IClassDescriptor rootClass = dynamicSpaceAdapter.getConnection()
                .getRepositoryDescriptor().getClassDescriptor(
                        BObject.class);
        dynamicSpaceAdapter.getConnection().addObjectChangeListener(rootClass, objectChangeListener);
    }

    /**
     * Rebuilds the pane layout when the related pane visibility has changed
     */
    private void updateControl() {
        // Does nothing when the pane already matches the flag. It checks this through the master
        // pane's parent: the sash when the related pane is shown, this composite otherwise.
        if (isRelatedPaneVisible) {
            if (!masterPane.getParent().equals(sashForm)) {
                // A fresh sash is needed because the hide path disposes the old one.
                sashForm = new SashForm(this, SWT.VERTICAL);

                if ((masterPane != null) && (!masterPane.isDisposed())) {
                    // Disposing the old master pane disposes its table too; createMasterViewer
                    // then makes a new one.
                    masterPane.dispose();
                }

                masterPane = new Composite(sashForm, SWT.NONE);
                masterPane.setLayout(new FillLayout());

                createMasterViewer(masterPane);

                relatedPane = new Composite(sashForm, SWT.NONE);
                relatedPane.setLayout(new FillLayout());

                createRelatedViewer(relatedPane);
                // The new master table shows the current folder again, and the related table is
                // loaded from its first selected row.
                reloadRelatedPane();
                layout();
            }
        } else {
            if (!masterPane.getParent().equals(this)) {
                if ((masterPane != null) && (!masterPane.isDisposed())) {
                    masterPane.dispose();
                }

                // Guarded because the related pane may never have been created.
                if ((relatedPane != null) && (!relatedPane.isDisposed())) {
                    relatedPane.dispose();
                }

                masterPane = new Composite(this, SWT.NONE);
                masterPane.setLayout(new FillLayout());

                createMasterViewer(masterPane);

                // The sash is disposed last, after the new master pane exists directly under this
                // composite.
                sashForm.dispose();
                layout();
            }
        }
    }

    /**
     * Reload info at Related pane
     */
    private void reloadRelatedPane() {
        // Unlike onMasterSelectionChanged, a multi-row selection still puts its first object in
        // the related table.
        if (!masterViewer.getSelection().isEmpty()
                && (masterViewer.getSelection() instanceof IStructuredSelection)) {
            IStructuredSelection ssel = (IStructuredSelection) masterViewer.getSelection();
            // select the first object
            relatedViewer.setInput(ssel.getFirstElement());
        }
    }

    /**
     * Use for set visible Related Pane
     *
     * @param relatedPaneVisible - false if pane need to hide
     */
    public void setRelatedPaneVisible(boolean relatedPaneVisible) {
        // The flag must be set before updateControl, which compares it with the current structure.
        this.isRelatedPaneVisible = relatedPaneVisible;
        updateControl();
    }

    /**
     * Use for check to show Related Pane or not
     *
     * @return true if Related Pane is visible
     */
    public boolean isRelatedPaneVisible() {
        return isRelatedPaneVisible;
    }

    /**
     * Removes the object change listener and disposes the pane.
     *
     * @see org.eclipse.swt.widgets.Widget#dispose()
     */
    public void dispose() {
        // The connection listener is removed before the widgets are disposed, so no change event
        // reaches a disposed pane.
        close();
        super.dispose();
    }

    protected void close() {
        dynamicSpaceAdapter.getConnection().removeObjectChangeListener(objectChangeListener);
    }

    /**
     * Create viewer at current pane component
     *
     * @param parent - Pane for the set viewer
     */
    protected void createMasterViewer(Composite parent) {
        // Drawing is suspended while the old table is replaced. The finally block lays out and
        // turns drawing back on even if building fails.
        try {
            parent.setRedraw(false);
            // The old control is disposed together with the listeners attached to it; new ones are
            // added below.
            if ((masterViewer != null) && !masterViewer.getControl().isDisposed()) {
                masterViewer.getControl().dispose();
            }
            TableViewer tableViewer =
                    new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                            | SWT.FULL_SELECTION);

            // The layout is tied to the table widget and the current folder, so it is recreated
            // with every table.
            TabularObjectsLayout gridLayout =
                    new TabularMasterObjectsLayout(tableViewer.getTable(),
                            dynamicSpaceAdapter, currentFolder);

            setCurrentObjectsLayout(gridLayout);

            // Columns must exist before their names are registered as column properties.
            gridLayout.createColumns();
            tableViewer.setColumnProperties(gridLayout.getColumns());

            // The first build creates the provider; later builds reuse it and only re-register its
            // unread-mark listener.
            if (masterContentProvider == null) {
                masterContentProvider = new FolderObjectsContentProvider(dynamicSpaceAdapter);
            } else {
                masterContentProvider.reloadUnreadMarkListener();
            }
            masterContentProvider.setLayout(gridLayout);

            // Header clicks go to the provider's sort with the column property and order.
            gridLayout.addSortListener(new ISortListener() {
                public void sort(String property, int order) {
                    masterContentProvider.sort(property, order);
                }
            });

            tableViewer.setContentProvider(masterContentProvider);
            tableViewer.setLabelProvider(masterContentProvider);
            // Hash lookup speeds up finding elements in the table and relies on the elements'
            // equals and hashCode.
            tableViewer.setUseHashlookup(true);

            hookMasterContextMenu(tableViewer);
            hookMasterDoubleClickAction(tableViewer);

            // With no folder the table stays empty, and the object-specific flag keeps its
            // previous value.
            if (currentFolder != null) {
                tableViewer.setInput(currentFolder);
                setCurrentFolderObjectSpecific(currentFolder.isObjectSpecific());
            }

            masterViewer = tableViewer;

            // The focus, selection and key listeners are added only after the input is set.
            masterViewer.getControl().addFocusListener(masterFocusListener);
            masterViewer.addSelectionChangedListener(masterSelectionChangedListener);
            masterViewer.getControl().addKeyListener(new KeyListener() {
                public void keyReleased(KeyEvent e) {

                }

                public void keyPressed(KeyEvent e) {
                    // Enter runs the open action on the current selection; an empty selection is
                    // ignored.
                    if (e.character == SWT.CR) {
                        if ((masterViewer.getSelection() != null) && (!masterViewer.getSelection().isEmpty())) {
                            openAction.setSelection((IStructuredSelection) masterViewer.getSelection());
                            openAction.run();
                        }
                    } else if (e.character == SWT.ESC) {
                        // Escape clears the cut buffer. If it held objects, the folder tree and
                        // this table are refreshed to drop the cut marks.
                        if (ObjectBuffer.flushCutObjects()) {
                            MainPaneUtils.updateFoldersTree(dynamicSpaceAdapter);
                            masterViewer.refresh();
                        }
                    }
                }

            });
            intiDragSupport();
            // The actions are recreated last because cut, copy, copy-as-link and export keep a
            // reference to the viewer assigned just above.
            createMasterMenuItems();
        } finally {
            parent.layout();
            parent.setRedraw(true);
        }

    }

    /**
     * Refreshes the master action enablement and sets the related grid's input from the master
     * selection. The pane listeners are notified by the caller.
     */
    protected void onMasterSelectionChanged(SelectionChangedEvent event) {
        // Action enablement is refreshed first, then the related grid input.
        updateMasterContextMenu();

        // Skipped when the pane was built without a related table.
        if (relatedViewer != null) {
            try {
            if (!event.getSelection().isEmpty()
                    && (event.getSelection() instanceof IStructuredSelection)) {
                IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                // Set input to related viewer only if one object selected
                if (sel.size() == 1) {

                    relatedViewer.setInput(sel.getFirstElement());
                } else {
                    // in case if more than one record is selected in the Master Viewer
                    // we need to reset the content of related viewer
                    relatedViewer.setInput(null);
                }
            } else {
                relatedViewer.setInput(null);
            }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Create Related viewer
     *
     * @param parent - Pane for the related viewer
     */
    protected void createRelatedViewer(Composite parent) {
        // The related layout gets no folder; its columns depend only on the adapter.
        TableViewer tableViewer =
                new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                        | SWT.FULL_SELECTION);
        TabularObjectsLayout gridLayout =
                new TabularRelatedObjectsLayout(tableViewer.getTable(), dynamicSpaceAdapter);
        gridLayout.createColumns();
        tableViewer.setColumnProperties(gridLayout.getColumns());

        // The provider is kept across rebuilds, like the master one.
        if (relatedContentProvider == null) {
            relatedContentProvider = new RelatedObjectsContentProvider(dynamicSpaceAdapter);
        }

        relatedContentProvider.setLayout(gridLayout);
        // Unlike the master sort listener, this one refreshes the viewer itself after sorting.
        gridLayout.addSortListener(new ISortListener() {
            public void sort(String property, int order) {
                relatedContentProvider.sort(property, order);
                relatedViewer.refresh();
            }
        });

        tableViewer.addSelectionChangedListener(relatedSelectionChangedListener);
        tableViewer.setContentProvider(relatedContentProvider);
        tableViewer.setLabelProvider(relatedContentProvider);
        hookRelatedDoubleClickAction(tableViewer);
        hookRelatedContextMenu(tableViewer);
        parent.layout(true);
        // The field must be set before createRelatedMenuItems, which binds the export action to
        // relatedViewer.
        relatedViewer = tableViewer;
        relatedViewer.getControl().addFocusListener(relatedFocusListener);
        relatedViewer.getControl().addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent e) {

            }

            public void keyPressed(KeyEvent e) {
                // Enter opens the selected related objects through the related object action.
                if (e.character == SWT.CR) {
                    if ((relatedViewer.getSelection() != null) && (!relatedViewer.getSelection().isEmpty())) {
                        openRelatedObjectAction.setSelection((IStructuredSelection) relatedViewer.getSelection());
                        openRelatedObjectAction.run();
                    }
                }
            }

        });
        createRelatedMenuItems();
    }

    /**
     * Returns whichever master viewer is current; it changes after each rebuild.
     */
    public StructuredViewer getMasterViewer() {
        return masterViewer;
    }

    public IObjectsContentProvider getMasterContentProvider() {
        return masterContentProvider;
    }

    /**
     * May be null when there is no related pane, or refer to a disposed viewer after the pane was
     * hidden.
     */
    public StructuredViewer getRelatedViewer() {
        return relatedViewer;
    }

    /**
     * Double click action for Master Pane
     *
     * @param viewer - Master Viewer
     */
    private void hookMasterDoubleClickAction(final StructuredViewer viewer) {
        // Double-click opens the whole current master selection, not just the row that was
        // clicked.
        viewer.getControl().addMouseListener(new MouseAdapter() {

            public void mouseDoubleClick(MouseEvent event) {
                openAction.setSelection(
                        (IStructuredSelection) masterViewer.getSelection());
                openAction.run();
            }
        });
    }

    /**
     * Set menu for Master Pane
     *
     * @param viewer - Viewer for the Menu
     */
    private void hookMasterContextMenu(final StructuredViewer viewer) {
        // With remove-all-when-shown the menu is rebuilt every time it opens, so it always uses
        // the action objects from the latest rebuild.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // Without a folder the menu opens empty.
                if (currentFolder != null) {
                    IStructuredSelection selection =
                            (IStructuredSelection) masterViewer.getSelection();
                    newActionGroup.fillContextMenu(manager);
                    manager.add(openAction);
                    manager.add(openWithAction);
                    openWithAction.isEnabled();

                    manager.add(exportMainToCSVAction);

                    manager.add(new Separator());

                    manager.add(cutAction);
                    manager.add(copyAsLinkAction);
                    manager.add(copyAction);
                    manager.add(pasteInFolderAction);
                    manager.add(new Separator());

                    manager.add(deleteAction);
                    // Class-specific extra actions are offered only for a single selected BObject.
                    // Each is wrapped together with the provider and the selection at the time the
                    // menu opens.
                    if (selection.size() == 1
                            && selection.getFirstElement() instanceof BObject) {
                        // get additional actions for the object class from the
                        // distributor
                        IObjectAction[] actions = dynamicSpaceAdapter.getGlobalSpaceAdapter()
                                .getAdditionalActionsDistributor().getActions(
                                        ((BObject) selection.getFirstElement()).getClassDescriptor());
                        if ((actions != null) && (actions.length > 0)) {
                            for (int i = 0; i < actions.length; i++) {
                                manager.add(new InternalAdditionalAction(actions[i],
                                        masterContentProvider, selection));
                            }
                        }
                    }
                    manager.add(new Separator());
                    manager.add(markReadAction);
                    manager.add(markUnreadAction);
                    manager.add(new Separator());
                    manager.add(selectAll);
                    manager.add(propertiesAction);
                    // Enablement is refreshed just before the menu is shown, so it matches the
                    // current selection.
                    updateMasterContextMenu();
                }
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
    }

    /**
     * Related double click action
     *
     * @param viewer - Related Viewer
     */
    private void hookRelatedDoubleClickAction(final StructuredViewer viewer) {
        viewer.getControl().addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent event) {
                openRelatedObjectAction.setSelection(
                        (IStructuredSelection) relatedViewer.getSelection());
                openRelatedObjectAction.run();
            }
        });
    }

    /**
     * Related context menu
     *
     * @param viewer - related viewer
     */
    private void hookRelatedContextMenu(final StructuredViewer viewer) {
        // Built the same way as the master menu: recreated on each opening and empty without a
        // folder.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                if (currentFolder != null) {
                    manager.add(newRelationAction);
                    manager.add(new Separator());
                    manager.add(openRelatedObjectAction);
                    manager.add(openRelationAction);
                    manager.add(deleteRelationAction);
                    manager.add(new Separator());
                    manager.add(markReadRelatedAction);
                    manager.add(markUnreadRelatedAction);

                    manager.add(new Separator());
                    manager.add(exportRelatedToCSVAction);
                    manager.add(propertiesRelationAction);
                    // Enablement is brought up to date with both tables' selections before
                    // showing.
                    updateRelatedContextMenu();
                }
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
    }

    /**
     * Return IAction object according case of action ID.
     *
     * @param actionID - action id
     * @return IAction object
     */
    public IAction getMasterAction(String actionID) {
        // Maps workbench global action IDs to this pane's master actions; any other ID returns
        // null.
        Action action = null;

        if (ActionFactory.DELETE.getId().equals(actionID)) {
            action = deleteAction;
        } else if (ActionFactory.SELECT_ALL.getId().equals(actionID)) {
            action = selectAll;
        } else if (ActionFactory.PROPERTIES.getId().equals(actionID)) {
            action = propertiesAction;
        } else if (ActionFactory.COPY.getId().equals(actionID)) {
            action = copyAction;
        } else if (ActionFactory.PASTE.getId().equals(actionID)) {
            action = pasteInFolderAction;
        } else if (ActionFactory.CUT.getId().equals(actionID)) {
            action = cutAction;
        }

        return action;
    }

    /**
     * Makes the master viewer the active pane and notifies the listeners
     */
    private void masterViewerActivate() {
        // A new wrapper is made on each focus gain. getViewer reads the field when called, so it
        // follows later rebuilds.
        masterIPane = new IPane() {
            public IAction getAction(String actionID) {
                return getMasterAction(actionID);
            }

            public StructuredViewer getViewer() {
                return masterViewer;
            }
        };
        for (int i = 0; i < objectPaneListeners.size(); i++) {
            IPaneChangedListener l = (IPaneChangedListener) objectPaneListeners.get(i);
            if (l != null) {
                l.partActivated(masterIPane);
            }
        }
    }

    /**
     * Return action for Related Pane according to action id
     *
     * @param actionID - action id(case)
     * @return IActions
     */
    public IAction getRelatedAction(String actionID) {
        // Only delete and properties map to relation actions; every other ID, select-all included,
        // returns null.
        Action action = null;

        if (ActionFactory.DELETE.getId().equals(actionID)) {
            action = deleteRelationAction;
        } else if (ActionFactory.SELECT_ALL.getId().equals(actionID)) {
            // select all is not supported for related objects
        } else if (ActionFactory.PROPERTIES.getId().equals(actionID)) {
            action = propertiesRelationAction;
        }

        return action;
    }

    /**
     * Makes the related viewer the active pane and notifies the listeners
     */
    private void relatedViewerActivate() {
        // A fresh IPane is made on each focus gain; its getViewer reads relatedViewer when called.
        relatedIPane = new IPane() {
            public IAction getAction(String actionID) {
                return getRelatedAction(actionID);
            }

            public StructuredViewer getViewer() {
                return relatedViewer;
            }
        };
        for (int i = 0; i < objectPaneListeners.size(); i++) {
            IPaneChangedListener l = (IPaneChangedListener) objectPaneListeners.get(i);
            if (l != null) {
                l.partActivated(relatedIPane);
            }
        }
    }

    /**
     * Sets proper enablement/disablement for context menu
     */
    private void updateMasterContextMenu() {
        // Paste always targets the current folder, whatever is selected in the table.
        if (currentFolder != null) {
            pasteInFolderAction.setSelection(
                    new StructuredSelection(
                            currentFolder));
            pasteInFolderAction.isEnabled();
        }
        if (masterViewer != null) {
            // The two branches decide enablement only from whether the selection is empty, not
            // from what it contains.
            IStructuredSelection selection = (IStructuredSelection) masterViewer.getSelection();
            if (!selection.isEmpty()) {
                openAction.setSelection(selection);
                openAction.setEnabled(true);
                openWithAction.setSelection(selection);
                openWithAction.setEnabled(true);
                // Delete and cut receive the selection but are not forced enabled here, unlike the
                // other actions.
                deleteAction.setSelection(selection);
                deleteAction.isEnabled();
                markReadAction.setSelection(selection);
                markReadAction.setEnabled(true);
                markUnreadAction.setSelection(selection);
                markUnreadAction.setEnabled(true);
                propertiesAction.setSelection(selection);
                propertiesAction.setEnabled(true);
                copyAsLinkAction.setSelection(selection);
                copyAsLinkAction.setEnabled(true);
                copyAction.setSelection(selection);
                copyAction.setEnabled(true);
                cutAction.setSelection(selection);
                cutAction.isEnabled();
                exportMainToCSVAction.setEnabled(true);
            } else {
                // selection is empty - switch off all actions, that operate with selection
                openAction.setSelection(null);
                openAction.setEnabled(false);
                openWithAction.setSelection(null);
                openWithAction.setEnabled(false);
                deleteAction.setSelection(null);
                deleteAction.setEnabled(false);
                markReadAction.setSelection(null);
                markReadAction.setEnabled(false);
                markUnreadAction.setSelection(null);
                markUnreadAction.setEnabled(false);
                propertiesAction.setSelection(null);
                propertiesAction.setEnabled(false);
                copyAsLinkAction.setSelection(null);
                copyAsLinkAction.setEnabled(false);
                copyAction.setSelection(null);
                copyAction.setEnabled(false);
                cutAction.setSelection(null);
                cutAction.setEnabled(false);
                exportMainToCSVAction.setEnabled(false);
            }
        }
    }

    /**
     * Create menu for master panel
     */
    private void createMasterMenuItems() {

        // Every master action is bound to the same provider. Copy and copy-as-link also capture
        // the folder shown at this moment.
        newActionGroup = new NewActionGroup(masterContentProvider);
        openAction = new OpenAction(masterContentProvider);
        openWithAction = new OpenWithAction(masterContentProvider);
        deleteAction = new DeleteAction(masterContentProvider);
        propertiesAction = new PropertiesAction(masterContentProvider);
        copyAsLinkAction = new CopyAsLinkAction(masterContentProvider.getFolder());
        copyAsLinkAction.setViewer(masterViewer);
        copyAction = new CopyObjectAction(dynamicSpaceAdapter
                , masterContentProvider.getFolder());
        copyAction.setViewer(masterViewer);
        // Paste starts without a target; updateMasterContextMenu gives it the current folder as
        // its selection.
        pasteInFolderAction = new PasteInFolderAction(dynamicSpaceAdapter
                , null);
        markReadAction = new MarkReadAction();
        markUnreadAction = new MarkUnreadAction();

        selectAll = new Action() {
            public void run() {
                ((TableViewer) masterViewer).getTable().selectAll();
                updateMasterContextMenu();
            }

            // Select-all is available only while a folder is shown.
            public boolean isEnabled() {
                if (getFolder() != null) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        selectAll.setText(WorkplacePlugin.getResourceString("SelectAllAction.label"));
        cutAction = new CutObjectAction(masterViewer, masterContentProvider);
        exportMainToCSVAction = new ExportGridToCSVAction(masterViewer,
                PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }

    /**
     * Update the releated Menu context
     */
    private void updateRelatedContextMenu() {
        // Related rows are RelatedObject wrappers. The relation actions receive the wrappers,
        // while mark read/unread receive the wrapped objects.
        if (relatedViewer != null) {
            IStructuredSelection indexSelection =
                    (IStructuredSelection) relatedViewer.getSelection();
            if (!indexSelection.isEmpty()) {
                Object[] relatedObjects = indexSelection.toArray();
                List selectionObjects = new ArrayList();
                // Rows that are not RelatedObject are dropped from the mark selections. For
                // example, 3 selected rows of which 2 are wrappers give the mark actions 2
                // objects.
                for (int i = 0; i < relatedObjects.length; i++) {
                    if (relatedObjects[i] instanceof RelatedObject) {
                        selectionObjects.add(((RelatedObject) relatedObjects[i]).
                                getObject());
                    }
                }

                deleteRelationAction.setSelection(indexSelection);
                deleteRelationAction.setEnabled(true);
                markReadRelatedAction.setSelection(new StructuredSelection(selectionObjects));
                markReadRelatedAction.setEnabled(true);
                markUnreadRelatedAction.setSelection(
                        new StructuredSelection(selectionObjects));
                markUnreadRelatedAction.setEnabled(true);
                propertiesRelationAction.setSelection(indexSelection);
                propertiesRelationAction.setEnabled(true);
                openRelationAction.setSelection(indexSelection);
                openRelationAction.setEnabled(true);
                openRelatedObjectAction.setSelection(indexSelection);
                openRelatedObjectAction.setEnabled(true);
                exportRelatedToCSVAction.setEnabled(true);
            } else {
                // selection is empty - switch off all actions, that operate with selection
                deleteRelationAction.setSelection(null);
                deleteRelationAction.setEnabled(false);
                markReadRelatedAction.setSelection(null);
                markReadRelatedAction.setEnabled(false);
                markUnreadRelatedAction.setSelection(null);
                markUnreadRelatedAction.setEnabled(false);
                propertiesRelationAction.setSelection(null);
                propertiesRelationAction.setEnabled(false);
                openRelationAction.setSelection(null);
                openRelationAction.setEnabled(false);
                openRelatedObjectAction.setSelection(null);
                openRelatedObjectAction.setEnabled(false);
                exportRelatedToCSVAction.setEnabled(false);
            }
        }

        // Creating a relation depends on the master selection, not the related one.
        if (masterViewer != null) {
            IStructuredSelection selection =
                    (IStructuredSelection) masterViewer.getSelection();
            if (!selection.isEmpty()) {
                newRelationAction.setEnabled(true);
            } else {
                newRelationAction.setEnabled(false);
            }
        }
    }

    /**
     * Create menu items for releated panel
     */
    private void createRelatedMenuItems() {

        // The relation actions are built on the master provider, which must already exist.
        deleteRelationAction = new DeleteRelationAction(masterContentProvider);
        propertiesRelationAction = new PropertiesRelationAction(masterContentProvider);
        newRelationAction = new NewRelationAction(masterContentProvider);
        openRelationAction = new OpenRelationAction(masterContentProvider);
        openRelatedObjectAction = new OpenRelatedObjectAction(masterContentProvider);
        markReadRelatedAction = new MarkReadAction();
        markUnreadRelatedAction = new MarkUnreadAction();
        // Bound to the related viewer, so relatedViewer must be assigned before this runs.
        exportRelatedToCSVAction = new ExportGridToCSVAction(relatedViewer,
                PlatformUI.getWorkbench().getActiveWorkbenchWindow());

    }

    private void intiDragSupport() {
        // Rows can be dragged out as a move or a copy, carried as a local selection or as files.
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
        ObjectDragListener objectDragListener = new ObjectDragListener(
                masterViewer, dynamicSpaceAdapter);
        Transfer[] dragTransfers = new Transfer[]{BelmemexLocalSelectionTransfer.getInstance(),
                FileTransfer.getInstance()};
        masterViewer.addDragSupport(operations, dragTransfers, objectDragListener);

        // Drops also accept URLs and the default operation, besides move and copy.
        operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] dropTransfers = new Transfer[]{BelmemexLocalSelectionTransfer.getInstance(),
                FileTransfer.getInstance(), URLTransfer.getInstance()};
        ObjectDropListener objectDropListener = new ObjectDropListener(
                masterViewer, dynamicSpaceAdapter);
        masterViewer.addDropSupport(operations, dropTransfers,
                objectDropListener);

    }

    /**
     * Reflects the layout of the most recently built master table.
     */
    public TabularObjectsLayout getCurrentObjectsLayout() {
        return currentObjectsLayout;
    }

    public void setCurrentObjectsLayout(TabularObjectsLayout currentObjectsLayout) {
        this.currentObjectsLayout = currentObjectsLayout;
    }

    public boolean isCurrentFolderObjectSpecific() {
        return isCurrentFolderObjectSpecific;
    }

    /**
     * Set from the folder on each master rebuild; it decides whether master selection changes are
     * checked with the business form.
     */
    public void setCurrentFolderObjectSpecific(boolean currentFolderObjectSpecific) {
        this.isCurrentFolderObjectSpecific = currentFolderObjectSpecific;
    }
}
