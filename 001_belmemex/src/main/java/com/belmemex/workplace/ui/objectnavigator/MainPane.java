/*
 * Builds a two-part workspace view: a single-selection folder tree on the left of a horizontal
 * sash and, on the right, a title bar above an objects pane that is rebuilt for whichever folder
 * is current. Tree selection feeds two paths: the immediate listener refreshes the context-menu
 * actions and selectedFolder, while the post-selection listener runs onFolderChanged and then
 * forwards the event to the registered pane listeners. onFolderChanged may close an open business
 * form, swap in a new objects pane and update the title. Folder edits reported by the connection
 * also rebuild the pane when they hit the current folder. Expanded tree nodes are saved per
 * dynamic space when the tree is disposed and restored at startup, and the title bar carries a
 * small drawn button that toggles the related pane.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.database.Personal;
import com.belmemex.forms.swt.SWTForm;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.FolderNameValidator;
import com.belmemex.workplace.ui.FolderNameValidatorFactory;
import com.belmemex.workplace.ui.MarkReadAction;
import com.belmemex.workplace.ui.MarkUnreadAction;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.AddSubFolderAction;
import com.belmemex.workplace.ui.actions.CopyToFolderAction;
import com.belmemex.workplace.ui.actions.DeleteFolderAction;
import com.belmemex.workplace.ui.actions.FolderPropertiesAction;
import com.belmemex.workplace.ui.actions.RenameFolderAction;
import com.belmemex.workplace.ui.actions.RenameInlineAction;
import com.belmemex.workplace.ui.actions.clipboard.CopyFolderAction;
import com.belmemex.workplace.ui.actions.clipboard.CutFolderAction;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.ui.actions.clipboard.PasteInFolderAction;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.dnd.BelmemexLocalSelectionTransfer;
import com.belmemex.workplace.ui.dnd.FolderDragListener;
import com.belmemex.workplace.ui.dnd.FolderDropListener;
import com.belmemex.workplace.ui.members.ToolTipWindow;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The main pane with the folders tree and the objects pane.
 */
class MainPane extends AbstractMainPane {
  
  /**
   * Resource keys for the hover text of the related-pane toggle; the hover handler picks one by
   * the value of hasRelatedPanel at hover time.
   */
  private static final String RP_CLOSE_TOOLTIP = "RelationPane.close.tooltip"; //$NON-NLS-1$
  private static final String RP_OPEN_TOOLTIP = "RelationPane.open.tooltip";   //$NON-NLS-1$

  /**
   * Resource keys for hover text over the tree: one for a folder without a parent, one for
   * object-specific folders, whose message receives the contained class caption with "s" appended
   * as its argument.
   */
  private static final String ROOTFOLDER_TOOLTIP = "RootFolder.tooltip";                       //$NON-NLS-1$
  private static final String OBJECTSPECIFIC_FOLDER_TOOLTIP = "ObjectSpecificFolder.tooltip"; //$NON-NLS-1$
  
  /**
   * Fill used for the toggle button only while the pointer is over it; a Color is created from it
   * and disposed again on each paint.
   */
  private static final RGB RELATED_PANE_BUTTON_IMAGE_FILL = new RGB(199, 214, 252);

  /**
   * Geometry of the toggle button in title-label pixels: it starts OFFSET+WIDTH pixels left of the
   * label's right edge. For a label at x 0 that is 400 wide, the button spans x 386 to 393 and y 0
   * to 10. The paint, move, hover, exit and click handlers each recompute this same rectangle, so
   * changing a constant moves drawing and hit-testing together.
   */
  private static final int RELATED_PANE_BUTTON_OFFSET = 7;
  private static final int RELATED_PANE_BUTTON_WIDTH  = 7;
  private static final int RELATED_PANE_BUTTON_HEIGHT = 10;
  
  /**
   * Tooltip windows are created lazily on first hover and then reused: later hovers only reset the
   * message and location and show the shell again, and the disable methods merely hide them.
   */
  private ToolTipWindow toolTipWindow;
  private ToolTipWindow rootToolTipWindow;
  private ToolTipWindow objectSpecificToolTipWindow;
  
  /**
   * Horizontal shifts for tooltip placement: the related-pane tooltip is moved 250 pixels left
   * after adding the right pane's x, while tree tooltips sit 20 pixels right of the pointer.
   */
  private static final int TOOLTIP_DX        = 250;
  private static final int ROOT_TOOLTIP_DX       = 20;
  private static final int OBJECTSPECIFIC_TOOLTIP_DX = 20;

  /**
   * Its input is the dynamic space adapter, set once in createControl; the content provider also
   * serves as label provider.
   */
  private TreeViewer foldersViewer;  
  private FoldersTreeContentProvider foldersContentProvider;
  
  private CLabel titleLabel;
  private Composite rightPane;
  /**
   * currentFolder is the folder the objects pane shows and is kept by onFolderChanged;
   * selectedFolder is set by the immediate selection listener, is what inline rename acts on and
   * is what getSelectedFolder returns.
   */
  private Folder currentFolder;
  private Folder selectedFolder;
  
  /**
   * Folder actions are created once in createFolderMenuItems and reused by every context-menu
   * showing; updateFoldersContextMenu resets their selection and enablement from the current tree
   * selection.
   */
  private NewActionGroup newActionGroup;
  private CopyToFolderAction copyToAction;
  private DeleteFolderAction deleteFolderAction;
  private CutFolderAction cutFolderAction;
  private CopyFolderAction copyFolderAction;
  private FolderPropertiesAction folderPropertiesAction;
  private AddSubFolderAction addFolderAction;
  private RenameFolderAction renameFolderAction;
  private MarkReadAction markReadAction;
  private MarkUnreadAction markUnreadAction;
  private PasteInFolderAction pasteAction;
  private RenameInlineAction renameFolderInlineAction;
  private FolderNameValidator<Folder> folderNameValidator;
  
  /**
   * Selects every element of the current objects pane, not of the tree.
   */
  private Action selectAll;

  private IAction expandAllAction;
  private IAction collapseAllAction;

  /**
   * Runs on the viewer's post-selection events, which JFace delays during keyboard navigation, so
   * the objects pane switches once the selection settles. onFolderChanged runs before the
   * listeners are told, so they see the new currentFolder and pane.
   */
  private ISelectionChangedListener postSelectionChangedListener = new ISelectionChangedListener() {
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
      
      onFolderChanged(event);
            
      // Index loop with null checks over the inherited listener list; the pane passed along is
      // whichever mainIPane the latest partActivate built.
      for (int i = 0; i < mainPaneListeners.size(); i++) {
        IPaneChangedListener mainPaneListener = mainPaneListeners.get(i);
        if (mainPaneListener != null) {
          mainPaneListener.selectionChanged(mainIPane, event);
        }
      }
    }
  };

  /**
   * Gaining focus republishes the tree as the active pane to the listeners; losing focus needs no
   * action.
   */
  private FocusListener focusListener = new FocusListener() {
    @Override
    public void focusGained(FocusEvent event) {
      partActivate();
    }
    @Override
    public void focusLost(FocusEvent event) {
    }
  };
  
  /**
   * Fires immediately on every selection change and casts the first element to Folder, so
   * selectedFolder becomes null when the selection is empty. The toolbar is updated after the
   * field changes so it reads the new state.
   */
  private ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
      updateFoldersContextMenu();
      selectedFolder = ((Folder)((IStructuredSelection)event.getSelection()).getFirstElement());
      ToolBar.getInstance().update();
    }
  };
  
  /**
   * Registered for the Folder class descriptor on the connection in createControl and removed in
   * close. Only after-change events whose action code equals 1 and that carry an object are passed
   * on, and onFolderPropertiesChanged then ignores any folder other than the current one.
   */
  private IObjectChangeListener folderChangedListener = new IObjectChangeListener() {
    @Override
    public void processBeforeChanging(ObjectBeforeChangeEvent event) {
    }
    @Override
    public void processAfterChanged(ObjectAfterChangeEvent event) {
      if (event.getAction() == 1) {
        Folder folder = (Folder)event.getObject();
        if (folder != null) {
          onFolderPropertiesChanged(folder);
        }
      }
    }
  };
  
  /**
   * Replaced wholesale by createObjectsPane, so other code must re-read this field after any
   * rebuild instead of holding on to an old reference.
   */
  private AbstractObjectsPane objectsPane;
  /**
   * True while the pointer is inside the toggle button, which paints it with the hover fill;
   * hasRelatedPanel decides whether new objects panes show their related pane and is flipped by
   * clicking the toggle.
   */
  private boolean isRelatedPaneImageSelected = false;
  private boolean hasRelatedPanel = false;
  private EditTableLayoutAction editTableLayoutAction;
  /**
   * Recreated on every partActivate; selection events forwarded from the tree carry whichever
   * instance was built last.
   */
  private IPane mainIPane;

  /**
   * Constructor.
   * @param parent parent
   * @param style style
   * @param dynamicSpaceAdapter dynamicSpaceAdapter
   */
  public MainPane(Composite parent, int style, IDynamicSpaceAdapter dynamicSpaceAdapter) {
    super(parent, style, dynamicSpaceAdapter);
    // Fill layout lets the sash form take the whole pane.
    setLayout(new FillLayout());
    
    // The preference is read before createControl runs, so the objects pane built during
    // construction and panes built later by createObjectsPane all use the stored preference.
    hasRelatedPanel = WorkplacePlugin.getDefault().getPluginPreferences().getBoolean("ui.relationship.pane.show"); //$NON-NLS-1$
    createControl();
    
  }

  /**
   * Create the control.
   */
  protected void createControl() {
    // The tree is created first and rightPane second, so the sash weights below apply to tree then
    // objects area in that order.
    SashForm sashForm = new SashForm(this, SWT.HORIZONTAL);
    // SINGLE selection means getFirstElement is the whole selection in every handler below.
    foldersViewer = new TreeViewer(sashForm, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    foldersContentProvider = new FoldersTreeContentProvider();
    foldersViewer.setContentProvider(foldersContentProvider);
    foldersViewer.setLabelProvider(foldersContentProvider);
    foldersViewer.getControl().addFocusListener(focusListener);
    // The post-selection hook switches the objects pane, while the plain hook keeps actions,
    // selectedFolder and toolbar in step at once.
    foldersViewer.addPostSelectionChangedListener(postSelectionChangedListener);
    foldersViewer.addSelectionChangedListener(selectionChangedListener);
    foldersViewer.getControl().addKeyListener(new KeyAdapter() {
    	public void keyPressed(KeyEvent e) {
    		// The tree is refreshed only when flushCutObjects returns true.
    		if (e.character == SWT.ESC) {
    			if (ObjectBuffer.flushCutObjects()) {
    				foldersViewer.refresh();
    			}
    		}
    	}
    });
    

    // Hovering the tree shows one of two tooltips depending on the folder under the pointer;
    // leaving the tree hides both.
    foldersViewer.getControl().addMouseTrackListener(new MouseTrackListener() {
      @Override
      public void mouseEnter(MouseEvent event) {
      }
      @Override
      public void mouseExit(MouseEvent event) {
        disableRootToolTip();
        disableObjectSpecificToolTip();
      }
      @Override
      public void mouseHover(MouseEvent event) {
        Point point = new Point(event.x, event.y);
        Tree tree = foldersViewer.getTree();
        // getItem returns null over empty space, which falls to the else branch that hides both
        // tooltips.
        TreeItem item = tree.getItem(point);
        if (item != null && item.getData() instanceof Folder) {
          disableObjectSpecificToolTip();
          Folder folder = (Folder) item.getData();
          
          // A folder with no parent gets the root tooltip; any other folder hides it and shows the
          // object-specific tooltip only when isObjectSpecific holds, otherwise neither is shown.
          if (folder.getParent() == null) {
            if (rootToolTipWindow == null) {
              rootToolTipWindow = new ToolTipWindow(getShell(), toDisplay(event.x + ROOT_TOOLTIP_DX, event.y));
              rootToolTipWindow.setMessage(WorkplacePlugin.getResourceString(ROOTFOLDER_TOOLTIP));
              rootToolTipWindow.open();

              // Focus is handed back to the active workbench window shell right after the first
              // open; reused windows are only made visible and skip this step.
              PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
            } else {
              rootToolTipWindow.setMessage(WorkplacePlugin.getResourceString(ROOTFOLDER_TOOLTIP));
              rootToolTipWindow.setLocation(toDisplay(event.x + ROOT_TOOLTIP_DX, event.y));
              rootToolTipWindow.getShell().setVisible(true);
            }
          } else {
            disableRootToolTip();
            
            if (folder.isObjectSpecific()) {
              // The contained class caption plus a literal "s" becomes the argument substituted
              // into the resource message.
              String captionText = ((Folder)item.getData()).getContainedClass().getCaption() + "s"; //$NON-NLS-1$
              if (objectSpecificToolTipWindow == null){
                objectSpecificToolTipWindow = new ToolTipWindow(getShell(), toDisplay(event.x + OBJECTSPECIFIC_TOOLTIP_DX, event.y));
                objectSpecificToolTipWindow.setMessage(WorkplacePlugin.getResourceString(OBJECTSPECIFIC_FOLDER_TOOLTIP, new String[] {captionText}));
                objectSpecificToolTipWindow.open();  
                
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
              } else {
                objectSpecificToolTipWindow.setMessage(WorkplacePlugin.getResourceString(OBJECTSPECIFIC_FOLDER_TOOLTIP, new String[] {captionText}));
                objectSpecificToolTipWindow.setLocation(toDisplay(event.x + OBJECTSPECIFIC_TOOLTIP_DX, event.y));
                objectSpecificToolTipWindow.getShell().setVisible(true);
              }
            }
          }
        } else {
          disableRootToolTip();
          disableObjectSpecificToolTip();
        }
      }
    });
    
    // Actions must exist before the double-click and context-menu hooks reference them; the menu
    // listener also dereferences objectsPane, which is first built by the onFolderChanged(null)
    // call further down.
    createFolderMenuItems();
    
    hookFoldersDoubleClickAction(foldersViewer);
    hookFoldersContextMenu(foldersViewer);
    
    // Single-column grid with no margins or spacing: the title area forms the first row and each
    // objects pane the row beneath it.
    rightPane = new Composite(sashForm, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 0;
    gridLayout.numColumns = 1;
    rightPane.setLayout(gridLayout);
    
    // The tree gets 30 parts and the right side 70 of the sash width, e.g. 300 and 700 pixels of a
    // 1000-pixel sash.
    sashForm.setWeights(new int[] {30, 70});

    // Input must be set before restoring, since restoreFolderStructure walks the root elements the
    // content provider returns for this adapter.
    foldersViewer.setInput(getDynamicSpaceAdapter());
    
    // The expanded state is saved from the dispose listener, while the tree's items can still be
    // queried.
    foldersViewer.getTree().addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent event) {
        saveFolderStrucure(foldersViewer);
      }
    });
    restoreFolderStructure(foldersViewer);
    
    // createTitleArea also assigns titleLabel itself; hookTableLayoutContextMenu attaches its menu
    // to that label, so it has to come after.
    titleLabel = createTitleArea(rightPane, "pref_dialog_title.jpg"); //$NON-NLS-1$
    hookTableLayoutContextMenu();
    
    // The listener is scoped to Folder-class objects on this connection; close removes it again.
    IClassDescriptor folderDescriptor = getDynamicSpaceAdapter().getConnection().getRepositoryDescriptor().getClassDescriptor(Folder.class);
    getDynamicSpaceAdapter().getConnection().addObjectChangeListener(folderDescriptor, folderChangedListener);
    // With a null event and no current folder this takes the branch that sets the title to the
    // space name and builds the first objects pane for no folder.
    onFolderChanged(null);    
    initDragAndDrop();
    // Publishes the tree as the active pane once all widgets exist.
    partActivate();
  }
  
  /**
   * Hides rather than disposes, so the window can be reused on the next hover; the null and
   * visibility checks make repeated calls harmless.
   */
  protected void disableRootToolTip(){
    if (rootToolTipWindow != null && rootToolTipWindow.getShell() != null && rootToolTipWindow.getShell().isVisible()){
      rootToolTipWindow.getShell().setVisible(false);
    }
  }

  protected void disableObjectSpecificToolTip(){
    if (objectSpecificToolTipWindow != null && objectSpecificToolTipWindow.getShell() != null && objectSpecificToolTipWindow.getShell().isVisible()){
      objectSpecificToolTipWindow.getShell().setVisible(false);
    }
  }

  /**
   * Hides all three tooltips, then close detaches the folder listener and closes the objects pane
   * before the widgets themselves are disposed.
   */
  @Override
  public void dispose() {
    disableObjectSpecificToolTip();
    disableRootToolTip();
    disableToolTip();
    
    close();
    super.dispose();
  }
  
  /**
   * Detaches from the connection so folder edits no longer reach this pane; the objects pane is
   * closed only if one was built.
   */
  @Override
  protected void close() {
    disableObjectSpecificToolTip();
    disableRootToolTip();
    
    getDynamicSpaceAdapter().getConnection().removeObjectChangeListener(folderChangedListener);
    if (objectsPane != null) {
      objectsPane.close();
    }
  }
  
  /**
   * Maps the workbench global action ids, plus the literal id "addFolderAction", to folder
   * actions; any other id, such as undo, yields null. Select-all acts on the objects pane even
   * though it is reached through the folder pane.
   */
  @Override
  public IAction getFolderAction(String actionId) {
    Action action = null;
    if (ActionFactory.DELETE.getId().equals(actionId)) {
      action = deleteFolderAction;
    } else if (ActionFactory.PROPERTIES.getId().equals(actionId)) {
      action = folderPropertiesAction;
    } else if ("addFolderAction".equals(actionId)) { //$NON-NLS-1$
      action = addFolderAction;
    } else if (ActionFactory.PASTE.getId().equals(actionId)){
      action = pasteAction;
    } else if (ActionFactory.COPY.getId().equals(actionId)){
      action = copyFolderAction;
    } else if (ActionFactory.CUT.getId().equals(actionId)){
      action = cutFolderAction;
    } else if (ActionFactory.SELECT_ALL.getId().equals(actionId)) {
      action = selectAll;
    }
    return action;
  }

  /**
   * Builds a fresh IPane whose getAction routes to getFolderAction and whose viewer is the tree,
   * keeps it in mainIPane for later selection forwarding and announces it to every non-null
   * listener.
   */
  private void partActivate() {
    mainIPane = new IPane() {
      @Override
      public IAction getAction(String actionId) {
        return getFolderAction(actionId);
      }
      @Override
      public StructuredViewer getViewer() {
        return foldersViewer;
      }
    };
    
    for (int i = 0; i < mainPaneListeners.size(); i++) {
      IPaneChangedListener mainPaneListener = mainPaneListeners.get(i);
      if (mainPaneListener != null) {
        mainPaneListener.partActivated(mainIPane);
      }
    }
  }
  
  /**
   * Reads the saved id strings for this dynamic space; null means nothing was saved and the tree
   * keeps its built state. Each root element's subtree is walked, and every folder whose id is in
   * the saved set is expanded in a single setExpandedElements call.
   */
  private void restoreFolderStructure(TreeViewer aFoldersViewer) {
		if (aFoldersViewer != null) {
			String[] folderExpandedNodes = SpacesSettingsService.getInstance().getExpandedNodes(getDynamicSpaceAdapter().getDynamicSpace().getId().toString());
			if (folderExpandedNodes != null) {
				Set<String> folderExpandeds = new HashSet<String>();
				// A hash set gives quick lookups during the recursive walk and collapses duplicate
				// ids.
				folderExpandeds.addAll(Arrays.asList(folderExpandedNodes));
				Set<Folder> elementsToExpand = new HashSet<Folder>();
				IStructuredContentProvider contentProvider = (IStructuredContentProvider) aFoldersViewer.getContentProvider();
				for (Object object : contentProvider.getElements(getDynamicSpaceAdapter())) {
					if (object instanceof Folder) {
						elementsToExpand.addAll(addChildFolders((Folder) object, folderExpandeds));
					}
				}
				aFoldersViewer.setExpandedElements(elementsToExpand.toArray());
			}
		}

	}

  /**
   * Depth-first over visible children only, so a saved folder that is now hidden, or lies under a
   * hidden folder, is not expanded. Example: root R with child A and grandchild B, saved ids {A,
   * B}, returns {A, B}; R is walked but not added.
   */
  private Set<Folder> addChildFolders(Folder folder, Set<String> folderExpandeds){
	  Set<Folder> result = new HashSet<Folder>();
	  Collection visibleChildren = folder.getVisibleChildren();
	  if(folderExpandeds.contains(folder.getId().toString())){
		  result.add(folder);
	  }
	  for(Object object : visibleChildren){
		  if(object instanceof Folder){
			  result.addAll(addChildFolders((Folder) object, folderExpandeds));
		  }
	  }
	  return result;
  }
  
  /**
   * Only IObject elements contribute ids; the array is stored under the same dynamic space id
   * string that restoreFolderStructure passes to getExpandedNodes.
   */
  private void saveFolderStrucure(TreeViewer aFoldersViewer) {
    if (aFoldersViewer != null) {
      Set<String> folderExpandeds = new HashSet<String>();
      Object[] elementsToExpand = aFoldersViewer.getExpandedElements();
      for (Object element : elementsToExpand) {
        if (element instanceof IObject) { 
          folderExpandeds.add(((IObject) element).getId().toString());
        }
      }
      SpacesSettingsService.getInstance().putFolderStructure(getDynamicSpaceAdapter().getDynamicSpace().getId().toString(), folderExpandeds.toArray(new String[folderExpandeds.size()]));
    }
  }
  
  /**
   * Cut, copy and paste receive the tree viewer as well as the adapter; the remaining actions take
   * only the adapter, this pane, or nothing.
   */
  private void createFolderMenuItems() {
    newActionGroup = new NewActionGroup();
    copyToAction = new CopyToFolderAction(getDynamicSpaceAdapter());
    deleteFolderAction = new DeleteFolderAction(getDynamicSpaceAdapter());
    cutFolderAction = new CutFolderAction(foldersViewer, getDynamicSpaceAdapter());
    copyFolderAction = new CopyFolderAction(getDynamicSpaceAdapter(), foldersViewer);
    folderPropertiesAction = new FolderPropertiesAction(getDynamicSpaceAdapter());
    addFolderAction = new AddSubFolderAction(getDynamicSpaceAdapter());
    renameFolderAction = new RenameFolderAction(getDynamicSpaceAdapter());
    editTableLayoutAction = new EditTableLayoutAction(this, getDynamicSpaceAdapter());
    markReadAction = new MarkReadAction();
    markUnreadAction = new MarkUnreadAction();
    pasteAction = new PasteInFolderAction(getDynamicSpaceAdapter(), foldersViewer);
    // Casts the master content provider to FolderObjectsContentProvider and selects every element
    // it returns for a null input argument.
    selectAll = new Action() {
      @Override
      public void run() {
        objectsPane.getMasterViewer().setSelection(new StructuredSelection(
            ((FolderObjectsContentProvider) objectsPane.getMasterContentProvider()).getElements(null)));
      }
      public boolean isEnabled() {
        return super.isEnabled();
      }
    };
    
    // Expand and collapse act on the whole folder tree, not on the selected folder alone.
    expandAllAction = new Action(WorkplacePlugin.getResourceString("ExpandAllAction.name")) {
      public void run() {
        foldersViewer.expandAll();
      }
    };
    
    collapseAllAction = new Action(WorkplacePlugin.getResourceString("CollapseAllAction.name")) {
      public void run() {
        foldersViewer.collapseAll();
      }
    };
    // Labels, tooltip and description of select-all come from the plugin's resource strings.
    selectAll.setText(WorkplacePlugin.getResourceString("SelectAllAction.label")); //$NON-NLS-1$
    selectAll.setToolTipText(WorkplacePlugin.getResourceString("SelectAllAction.tooltip")); //$NON-NLS-1$
    selectAll.setDescription(WorkplacePlugin.getResourceString("SelectAllAction.description")); //$NON-NLS-1$
        
  }

  /**
   * Default selection on the tree, a double click or Enter, starts inline rename of
   * selectedFolder; a folder without a parent is never renamed inline. The validator gets the
   * folder and its current siblings before each run, so name checks use the sibling set at that
   * moment, and validation runs only on save.
   */
  private void hookFoldersDoubleClickAction(TreeViewer aFoldersViewer) {
    final Tree tree = aFoldersViewer.getTree();
    renameFolderInlineAction = new RenameInlineAction(foldersViewer.getTree());
    renameFolderInlineAction.setValidateOnlyOnSave(true);
    folderNameValidator = FolderNameValidatorFactory.create(null, null);
    aFoldersViewer.getTree().addSelectionListener(new SelectionAdapter() {
    	@Override
    	public void widgetDefaultSelected(SelectionEvent e) {
    		if(selectedFolder.getParent() == null)
    			return;
    		Collection siblings = selectedFolder.getParent().getChildren();
    		folderNameValidator.setFolder(selectedFolder);
    		folderNameValidator.setFolders(siblings);
    		// The tree allows a single selection, so index 0 is the item being renamed.
    		TreeItem selectedItem = tree.getSelection()[0];
    		renameFolderInlineAction.setValidator(folderNameValidator);
    		renameFolderInlineAction.setSeletectedItem(selectedItem);
    		renameFolderInlineAction.run();
    	}
    });

    // Modify events on the tree are handled by payload type: a TreeItem carries a name to store, a
    // String carries a message to show as a warning.
    tree.addListener(SWT.Modify, new Listener() {
    	Boolean lockFlag = false;
		public void handleEvent(Event event) {
			if (event.data instanceof TreeItem) {
				TreeItem item = (TreeItem) event.data;
				// The name is taken from the item's text and stored at once. If the folder has no
				// creator, or its creator's account id differs from the current account's, it is
				// flagged as externally modified before storing.
				selectedFolder.setName(item.getText());
				User createdBy = selectedFolder.getCreatedBy();
				if ( createdBy == null
					 || !createdBy.getAccountId().equals(Personal.getAccount().getAccountId())) {
						selectedFolder.setExternallyModified(true);
				}
				selectedFolder.store();
			} else if ((event.data instanceof String) && !lockFlag) {
				lockFlag = true;
				String title = DialogPropertiesHelper.getProperty("title", "RenameFolderDialog.error");
				MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, (String)event.data);
				// Rename restarts so a new name can be entered after the warning.
				renameFolderInlineAction.run();
				lockFlag = false;
			}
		}
	});
  }

  /**
   * setRemoveAllWhenShown rebuilds the menu on each showing. Before filling, the objects pane's
   * content provider is given the selected folder as both old and new input, and NewActionGroup
   * receives that provider, so its entries work against the selected folder;
   * updateFoldersContextMenu then sets enablement.
   */
  private void hookFoldersContextMenu(StructuredViewer aFoldersViewer) {
    MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager mgr) {
        IStructuredSelection selection = (IStructuredSelection) foldersViewer.getSelection();
        Folder folder = (Folder) selection.getFirstElement();
        ((FolderObjectsContentProvider) objectsPane.getMasterContentProvider()).inputChanged(objectsPane.getMasterViewer(), folder, folder);
        newActionGroup.setObjectsContentrovider(objectsPane.getMasterContentProvider());
        newActionGroup.fillContextMenu(mgr, addFolderAction);
        mgr.add(new Separator());
        mgr.add(copyToAction);
        
        mgr.add(cutFolderAction);
        mgr.add(copyFolderAction);
        mgr.add(pasteAction);
        
        mgr.add(deleteFolderAction);
        mgr.add(renameFolderAction);
        mgr.add(new Separator());
        mgr.add(markReadAction);
        mgr.add(markUnreadAction);
        mgr.add(new Separator());
        mgr.add(expandAllAction);
        mgr.add(collapseAllAction);
        mgr.add(selectAll);
        mgr.add(folderPropertiesAction);
        updateFoldersContextMenu(); 
      }
    });

    Menu contextMenu = menuMgr.createContextMenu(aFoldersViewer.getControl());
    aFoldersViewer.getControl().setMenu(contextMenu);
  }
  
  /**
   * The title label's menu offers table layout editing only while a current folder exists and is
   * empty otherwise.
   */
  private void hookTableLayoutContextMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager mgr) {
        if (currentFolder != null) {
          editTableLayoutAction.setEnabled(true);
          mgr.add(editTableLayoutAction);
        }
      }
    });

    Menu contextMenu = menuMgr.createContextMenu(titleLabel);
    titleLabel.setMenu(contextMenu);
  }

  /**
   * Two-column grid that holds only the label. The border rectangle is one pixel narrower and two
   * pixels shorter than the client area so the outline fits inside it, e.g. a 300 by 24 area gives
   * a 299 by 22 rectangle.
   */
  private CLabel createTitleArea(Composite aParent, String aImagePath) {
    final Composite titleArea = new Composite(aParent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 2;
    layout.marginWidth = 2;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    layout.numColumns = 2;
    
    final Display display = aParent.getDisplay();
    final Color titleBackground = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    final Color titleForeground = JFaceColors.getBannerForeground(display);
    
    GridData titleAreaGridData = new GridData(GridData.FILL_HORIZONTAL);
    
    titleArea.setLayout(layout);
    titleArea.setLayoutData(titleAreaGridData);
    titleArea.setBackground(titleBackground);
    // The Color is allocated here and released by the dispose listener on the title area.
    final Color borderColor = new Color(titleArea.getDisplay(), new RGB(171, 168, 165));
    titleArea.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent event) {
        borderColor.dispose();
      }
    });
    titleArea.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        e.gc.setForeground(borderColor);
        Rectangle rect = ((Composite)e.getSource()).getClientArea();
        rect.height -= 2;
        rect.width -= 1;
        e.gc.drawRectangle(rect);
      }
    });
    
    titleLabel = new CLabel(titleArea, SWT.LEFT);
    JFaceColors.setColors(titleLabel, titleForeground, titleBackground);
    // A single space gives the label text before any folder title is set.
    titleLabel.setText(" "); //$NON-NLS-1$
    final GridData titleGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
    titleLabel.setLayoutData(titleGridData);
    
    titleLabel.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        drawRelatedPane(e.gc);
      }
    });
    
    // Redraws only when the hover state changes, and only the button rectangle, so moving across
    // the rest of the label repaints nothing.
    titleLabel.addMouseMoveListener(new MouseMoveListener() {
      public void mouseMove(MouseEvent e) {
        Rectangle rect = titleLabel.getBounds();
        rect.x = rect.x + rect.width - RELATED_PANE_BUTTON_OFFSET - RELATED_PANE_BUTTON_WIDTH;
        rect.width = RELATED_PANE_BUTTON_WIDTH;
        rect.height = RELATED_PANE_BUTTON_HEIGHT;
        
        boolean isSelected = rect.contains(e.x, e.y);
        if (isSelected != isRelatedPaneImageSelected) {
          isRelatedPaneImageSelected = isSelected;
          titleLabel.redraw(rect.x, rect.y, rect.width, rect.height, false);
        }
      }
    });
    
    titleLabel.addMouseTrackListener(new MouseTrackAdapter() {
      @Override
      public void mouseEnter(MouseEvent e) {
      }
            
      @Override
      public void mouseHover(MouseEvent event) {
        Rectangle rect = titleLabel.getBounds();
        rect.x = rect.x + rect.width - RELATED_PANE_BUTTON_OFFSET - RELATED_PANE_BUTTON_WIDTH;
        rect.width = RELATED_PANE_BUTTON_WIDTH;
        rect.height = RELATED_PANE_BUTTON_HEIGHT;
        
        if (rect.contains(event.x, event.y)) {
          
          String message;
          if (hasRelatedPanel) {
            message = WorkplacePlugin.getResourceString(RP_CLOSE_TOOLTIP);
          } else {
            message = WorkplacePlugin.getResourceString(RP_OPEN_TOOLTIP);
          }
          
          if (toolTipWindow == null) {
            final Point panePoint = rightPane.getLocation();
            Point point = toDisplay(event.x, event.y);
            // Tooltip x is the pointer's display x plus rightPane's x in the sash minus 250, e.g.
            // pointer at display x 900 with rightPane at 310 gives 960.
            point.x = point.x + panePoint.x - TOOLTIP_DX;
            toolTipWindow = new ToolTipWindow(getShell(), point);
            toolTipWindow.setMessage(message);
            toolTipWindow.open();
            
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
            
          } else {
            final Point panePoint = rightPane.getLocation();
            toolTipWindow.setMessage(message);
            Point point = toDisplay(event.x, event.y);
            point.x = point.x + panePoint.x - TOOLTIP_DX;
            toolTipWindow.setLocation(point);
            toolTipWindow.getShell().setVisible(true);
          }
        } else {
          disableToolTip();
        }
      }
      
      @Override
      public void mouseExit(MouseEvent e) {
        disableToolTip();
        disableRootToolTip();
        disableObjectSpecificToolTip();

        if (isRelatedPaneImageSelected) {
          isRelatedPaneImageSelected = false;
          Rectangle rect = titleLabel.getBounds();
          rect.x = rect.x + rect.width - RELATED_PANE_BUTTON_OFFSET - RELATED_PANE_BUTTON_WIDTH;
          rect.width = RELATED_PANE_BUTTON_WIDTH;
          rect.height = RELATED_PANE_BUTTON_HEIGHT;
          titleLabel.redraw(rect.x, rect.y, rect.width, rect.height, false);
        }
      }
    });
    
    titleLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        disableToolTip();
        disableRootToolTip();
        disableObjectSpecificToolTip();

        Rectangle rect = titleLabel.getBounds();
        rect.x = rect.x + rect.width - RELATED_PANE_BUTTON_OFFSET - RELATED_PANE_BUTTON_WIDTH;
        rect.width = RELATED_PANE_BUTTON_WIDTH;
        rect.height = RELATED_PANE_BUTTON_HEIGHT;
        if (rect.contains(e.x, e.y)) {
          hasRelatedPanel = !hasRelatedPanel;
          titleLabel.redraw(rect.x, rect.y, rect.width, rect.height, false);
          objectsPane.setRelatedPaneVisible(hasRelatedPanel);
        }
      }
    });
    
    return titleLabel;
  }

  /**
   * Hides the related-pane tooltip without disposing it, so the next hover can reuse it.
   */
  private void disableToolTip() {
    if (toolTipWindow != null && toolTipWindow.getShell() != null && toolTipWindow.getShell().isVisible()) {
      toolTipWindow.getShell().setVisible(false);
    }
  }

  /**
   * Asks the active window's open business form, if there is one, to close. Returns false only
   * when a form exists and refuses, which onFolderChanged treats as a veto on switching folders.
   */
  private boolean hideForm() {
    boolean result = true;
    SWTForm form = BusinessFormManager.getSWTForm(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    if (form != null && !form.close()) {
      result = false;
    }
            
    return result;
  }
  
  /**
   * On folder changed handler.
   * @param event event
   */
  public void onFolderChanged(SelectionChangedEvent event) {
    boolean folderChanged = true;
    
    IStructuredSelection selection = null;

    Folder lastFolder = currentFolder;
    if (event != null) {
      selection = (IStructuredSelection) event.getSelection();
    }
    if (selection != null) {
      if (!selection.isEmpty()) {
        folderChanged = !selection.getFirstElement().equals(currentFolder);
        currentFolder = (Folder) selection.getFirstElement();
      } else {
        folderChanged = currentFolder != null;
        currentFolder = null;
      }
    }

    if (folderChanged) {
      if (currentFolder != null) {
        
        if (lastFolder != null) {
          // Both rows are updated so the label provider recomputes the previous and the new
          // folder.
          foldersViewer.update(lastFolder, null);
        }
        foldersViewer.update(currentFolder, null);
        // If the form refuses to close, the switch is undone: currentFolder goes back to the
        // folder the live objects pane shows, and the tree selection is reset to it, which fires
        // the selection listeners again.
        if (hideForm()) {
          onFolderPropertiesChanged(currentFolder);
        } else {
          currentFolder = objectsPane.getFolder();
          foldersViewer.setSelection(currentFolder != null ? new StructuredSelection(currentFolder) : StructuredSelection.EMPTY);
        }

        // Showing a folder removes its unread mark; after a veto the check applies to the folder
        // restored from the objects pane.
        if (currentFolder != null && UnreadMarkManager.getInstance().hasUnreadMark(currentFolder)) {
          UnreadMarkManager.getInstance().removeUnreadMark(currentFolder);
        }
      } else {
        updateTitle();
        createObjectsPane(rightPane);
      }
    }
  }
  
  /**
   * Processes on folder changed.
   * @param folder folder
   */
  protected void onFolderPropertiesChanged(Folder folder) {
    if (folder.equals(currentFolder)) {
      currentFolder = folder;
      PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
        @Override
        public void run() {
          updateTitle();
          createObjectsPane(rightPane);
        }
      });
    }
  }

  /** 
   * Creates objects pane.
   * @param parent parent
   */
  private synchronized void createObjectsPane(Composite parent) {
    if (objectsPane != null && !objectsPane.isDisposed()) {
      try {
        objectsPane.dispose();
      } catch (Exception e) {
        // empty
      }
    }
    objectsPane = AbstractObjectsPane.create(parent, SWT.NULL, getDynamicSpaceAdapter(), currentFolder, hasRelatedPanel);
    objectsPane.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
    objectsPane.setLayout(new FillLayout());
    objectsPane.addPaneChangedListener(new IPaneChangedListener() {
      @Override
      public void partActivated(IPane anObjectsIPane) {
        objectsPane.redraw();
        for (int i = 0; i < mainPaneListeners.size(); i++) {
          IPaneChangedListener mainPaneListener = mainPaneListeners.get(i);
          if (mainPaneListener != null) {
            mainPaneListener.partActivated(anObjectsIPane);
          }
        }
      }
      @Override
      public void selectionChanged(IPane anIPane, SelectionChangedEvent event) {
        for (int i = 0; i < mainPaneListeners.size(); i++) {
          IPaneChangedListener mainPaneListener = mainPaneListeners.get(i);
          if (mainPaneListener != null) {
            mainPaneListener.selectionChanged(anIPane, event);
          }
        }
      }
    });
    // Laying out the parent sizes and places the new child next to the title area.
    parent.layout();
  }

  /**
   * Three cases by selection: a folder without a parent, any other folder, or nothing. A
   * parentless folder can be copied, copied to, pasted into, marked and used for select-all, but
   * not renamed, deleted or given properties; an empty selection disables everything. In the two
   * folder cases, paste and cut, and delete for a normal folder, receive only a selection or null
   * and no explicit enabled flag.
   */
  private void updateFoldersContextMenu() {

    IStructuredSelection selection = (IStructuredSelection) foldersViewer.getSelection();
    // The add-folder action receives the selection in every case, including an empty one.
    addFolderAction.setSelection(selection);

    if (!selection.isEmpty() && ((Folder) selection.getFirstElement()).getParent() == null) {
      copyToAction.setEnabled(true);
      copyToAction.setSelection(selection);
      renameFolderAction.setSelection(selection);
      renameFolderAction.setEnabled(false);
      copyFolderAction.setSelection(selection);
      copyFolderAction.setEnabled(true);
      deleteFolderAction.setEnabled(false);
      deleteFolderAction.setSelection(null);
      markReadAction.setEnabled(true);
      markReadAction.setSelection(selection);
      markUnreadAction.setEnabled(true);
      markUnreadAction.setSelection(selection);
      folderPropertiesAction.setEnabled(false);
      folderPropertiesAction.setSelection(null);
      editTableLayoutAction.setEnabled(true);
      pasteAction.setSelection(selection);
      pasteAction.isEnabled();
      
      cutFolderAction.setSelection(null);
      cutFolderAction.isEnabled();
      
      selectAll.setEnabled(true);
    } else if (!selection.isEmpty() ) {
      copyToAction.setEnabled(true);
      copyToAction.setSelection(selection);
      renameFolderAction.setSelection(selection);
      renameFolderAction.setEnabled(true);
      copyFolderAction.setSelection(selection);
      copyFolderAction.setEnabled(true);
      deleteFolderAction.setSelection(selection);
      deleteFolderAction.isEnabled();
      markReadAction.setEnabled(true);
      markReadAction.setSelection(selection);
      markUnreadAction.setEnabled(true);
      markUnreadAction.setSelection(selection);
      folderPropertiesAction.setEnabled(true);
      folderPropertiesAction.setSelection(selection);
      editTableLayoutAction.setEnabled(true);
      pasteAction.setSelection(selection);
      pasteAction.isEnabled();
      selectAll.setEnabled(true);
      
      cutFolderAction.setSelection(selection);
      cutFolderAction.isEnabled();
      
    } else {
      copyToAction.setEnabled(false);
      copyToAction.setSelection(null);
      copyFolderAction.setSelection(null);
      copyFolderAction.setEnabled(false);
      deleteFolderAction.setEnabled(false);
      deleteFolderAction.setSelection(null);
      renameFolderAction.setSelection(null);
      renameFolderAction.setEnabled(false);
      markReadAction.setEnabled(false);
      markReadAction.setSelection(null);
      markUnreadAction.setEnabled(false);
      markUnreadAction.setSelection(null);
      folderPropertiesAction.setEnabled(false);
      folderPropertiesAction.setSelection(null);
      editTableLayoutAction.setEnabled(false);
      pasteAction.setSelection(null);
      pasteAction.setEnabled(false);
      selectAll.setEnabled(false);

      cutFolderAction.setSelection(null);
      cutFolderAction.isEnabled();
    }
  }
  
  /**
   * Shows the folder name, or the dynamic space name when no folder is current.
   */
  @Override
  public void updateTitle() {
    if (currentFolder != null) {
      titleLabel.setText(currentFolder.getName());
    } else {
      titleLabel.setText(getDynamicSpaceAdapter().getDynamicSpace().getName());
    }
  }
  
  /**
   * Same as updateTitle, appending " (loading...)" while the folder is still in progress; the
   * space-name case ignores the flag.
   */
  public void updateTitle(boolean isFolderInProgress) {
    if (currentFolder != null) {
      StringBuilder titleStr = new StringBuilder(currentFolder.getName());
      if (isFolderInProgress) {
        titleStr.append(" (loading...)"); //$NON-NLS-1$
      }
      titleLabel.setText(titleStr.toString());
    } else {
      titleLabel.setText(getDynamicSpaceAdapter().getDynamicSpace().getName());
    }
  }

  @Override
  public AbstractObjectsPane getObjectsPane() {
    return objectsPane;
  }
  
  @Override
  public Folder getFolder() {
    return currentFolder;
  }
  
  /**
   * Null is ignored; otherwise selecting in the tree runs the normal selection listeners, which
   * perform the pane switch.
   */
  @Override
  public void setFolder(Folder aFolder) {
    if (aFolder != null) {
      foldersViewer.setSelection(new StructuredSelection(aFolder));
    }
  }
  
  /**
   * Draw related pane.
   * @param gc graphics context
   */
  void drawRelatedPane(GC gc) {
    final Display display = titleLabel.getDisplay();
    Rectangle rect = titleLabel.getBounds();
    rect.x = rect.x + rect.width - RELATED_PANE_BUTTON_OFFSET - RELATED_PANE_BUTTON_WIDTH;
    rect.width = RELATED_PANE_BUTTON_WIDTH;

    int x = rect.x;
    int y = rect.y;
    int width = RELATED_PANE_BUTTON_WIDTH;
    int height = RELATED_PANE_BUTTON_HEIGHT;
    Color color;
    final Color titleForeground = titleLabel.getForeground();
    
    if (isRelatedPaneImageSelected) {
      if (hasRelatedPanel) {
        color = new Color(display, RELATED_PANE_BUTTON_IMAGE_FILL);
        gc.setBackground(color);
        gc.fillRectangle(x, y, width, height);
        gc.setForeground(titleForeground);
        gc.drawRectangle(x, y, width, height);
        
        color.dispose();
      } else {
        color = new Color(display, RELATED_PANE_BUTTON_IMAGE_FILL);
        gc.setBackground(color);
        gc.fillRectangle(x, y, width, height);
        gc.setForeground(titleForeground);
        gc.drawRectangle(x, y, width, height);
        gc.drawLine(x, y + height / 2, x + width, y + height / 2);
        
        color.dispose();
      }
    } else {
      if (hasRelatedPanel) {
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(x, y, width, height);
        gc.setForeground(titleForeground);
        gc.drawRectangle(x, y, width, height);
      } else {
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(x, y, width, height);
        gc.setForeground(titleForeground);
        gc.drawRectangle(x, y, width, height);
        gc.drawLine(x, y + height / 2, x + width, y + height / 2);
      }
    }
  }
  
  /**
   * Returns the folders viewer.
   * @return folders viewer
   */
  public TreeViewer getFoldersViewer() {
    return foldersViewer;
  }

  /**
   * Reloads the object pane.
   */
  @Override
  public void reloadObjectPane() {
    StructuredViewer masterViewer = objectsPane.getMasterViewer();
    StructuredViewer relatedViewer = objectsPane.getRelatedViewer();

    ISelection masterSelection = masterViewer.getSelection();
    ISelection relatedSelection = null;
    if (relatedViewer != null) {
      relatedSelection = relatedViewer.getSelection();
    }
    
    createObjectsPane(rightPane);
    
    objectsPane.getMasterViewer().setSelection(masterSelection);
    if (relatedSelection != null) {
      objectsPane.getRelatedViewer().setSelection(relatedSelection);
    }
  }
  
  @Override
  protected EditTableLayoutAction getEditTableLayoutAction() {
    return editTableLayoutAction;
  }

  @Override
  public Folder getSelectedFolder() {
  	return selectedFolder;
  }

  @Override
  public void refreshFolders() {
  	Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (foldersViewer != null) 
					foldersViewer.refresh();
			}
		});
  }

	/**
	 * Dragging offers a local selection and files; dropping also accepts URLs. Both allow move,
	 * copy and default operations and are handled by the folder drag and drop listeners, which get
	 * the tree viewer and, for drops, the adapter.
	 */
	private void initDragAndDrop() {
        int dndOperations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        Transfer[] dragTransfers = new Transfer[] { BelmemexLocalSelectionTransfer.getInstance(), FileTransfer.getInstance() };
        FolderDragListener dragListener = new FolderDragListener(foldersViewer);
        foldersViewer.addDragSupport(dndOperations, dragTransfers, dragListener);

		dndOperations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        Transfer[] dropTransfers = new Transfer[] { BelmemexLocalSelectionTransfer.getInstance(), FileTransfer.getInstance(), URLTransfer.getInstance() };
        FolderDropListener dropListener = new FolderDropListener(foldersViewer, getDynamicSpaceAdapter());
        foldersViewer.addDropSupport(dndOperations, dropTransfers, dropListener);
    }
}
