/*
 * Shows a modal title-area dialog that links two objects through a relation role picked from a
 * table. The source and target objects live in fields and can be replaced through
 * ObjectSelectionDialog or swapped. Each change refreshes the icon-and-text elements, the role
 * list, the OK button and the info message. The inner provider lists the roles hosted by the
 * source class whose opposite end accepts the target class. On OK, if both classes allow "Modify",
 * it sets or adds the target through the opposite role and stores the source; task-to-task
 * dependencies are instead validated and connected through TaskUtils.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.objectmanager.ValidationResult;
import com.belmemex.repository.RelationDirection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRelationDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class RelationDialog extends TitleAreaDialog {

    /**
     * A resource key, not the title text itself; it is resolved through
     * WorkplacePlugin.getResourceString when a task dependency fails validation.
     */
    private static final String TASK_WARNING_DIALOG_TITLE =
        "RelationDialog.task.warning.dialog.title";

    /**
     * Percentage of the object pane width at which the switch button's centre sits; 50 centres it
     * once half the button width is subtracted.
     */
    private static final int OBJECT_PANE_RATE = 50;
    /**
     * Extra pixels that push the target label and both object composites down relative to their
     * neighbours.
     */
    private static final int TEXT_VERTICAL_GAP = 1;
    /**
     * Width and height in pixels of the icon labels that receive the getIcon16 class images.
     */
    private static final int ICON_HEIGHT = 18;

    private IDynamicSpaceAdapter dynamicSpaceAdapter;

    private Button searchSourceButton;
    private Button searchTargetButton;
    private Button switchButton;

    private Label sourceObjectLabel;
    private Label targetObjectLabel;

    private Text sourceObjectText;
    private Text targetObjectText;

    private Table relationTable;
    private TableViewer relationViewer;

    /**
     * Null means no source has been chosen yet; updateMessage and isPermitted both treat null as
     * "not ready". The switch button swaps this field with targetObject.
     */
    private IObject sourceObject;
    private IObject targetObject;

    /**
     * Serves as both content and label provider of relationViewer, and updateRelationPage also
     * calls it directly.
     */
    private RelationTableContentProvider contentProvider;

    public RelationDialog(Shell parentShell,
                          IDynamicSpaceAdapter dynamicSpaceAdapter,
                          IObject sourceObject) {

        // Starts with no target, so the dialog opens asking the user to specify one.
        this(parentShell, dynamicSpaceAdapter, sourceObject, null);
    }

    public RelationDialog(Shell parentShell,
                          IDynamicSpaceAdapter dynamicSpaceAdapter,
                          IObject sourceObject,
                          IObject targetObject) {

        super(parentShell);
        // Application-modal with a close box but no resize trim; blocking on open makes open()
        // return only after the dialog closes.
        setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        setBlockOnOpen(true);

        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
    }

    /**
     * Builds the object pane before the tab pane, so the first updates run while relationViewer
     * and the OK button are still null; updateOkButton and updateMessage check for that. The
     * separator goes into parent, not the wrapper, so it sits below the whole area.
     */
    protected Control createDialogArea(Composite parent) {

        Composite wrapperComposite = new Composite(parent, SWT.NONE);
        wrapperComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        wrapperComposite.setLayout(new GridLayout());

        createObjectPane(wrapperComposite);

        createTabPane(wrapperComposite);

        Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getShell().setText(WorkplacePlugin.getResourceString("RelationDialog.titel"));
        setTitleImage(WorkplacePlugin.getDefault().getImageRegistry().get("relation_wiz.gif"));
        updateMessage();
        return wrapperComposite;
    }

    protected void createButtonsForButtonBar(Composite parent) {

        // The OK button exists only after the superclass call, so its first enablement can be set
        // only here.
        super.createButtonsForButtonBar(parent);
        updateOkButton();
    }

    /**
     * Lays out one row with FormLayout: search-source button, source icon and text, switch button,
     * target icon and text, search-target button, with the two captions above. Buttons and
     * composites hang 4 px below sourceLabel.
     */
    protected void createObjectPane(Composite parent) {

        Composite objectComposite = new Composite(parent, SWT.BORDER);
        objectComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        FormLayout formLayout = new FormLayout();
        formLayout.marginHeight = 4;
        formLayout.marginWidth = 4;
        objectComposite.setLayout(formLayout);

        searchSourceButton = new Button(objectComposite, SWT.NONE);
        searchSourceButton
                .setText(WorkplacePlugin.getResourceString("RelationDialog.selectbutton.titel"));

        Label sourceLabel = new Label(objectComposite, SWT.NONE);
        sourceLabel.setText(WorkplacePlugin.getResourceString("RelationDialog.source.label"));

        Composite sourceComposite = new Composite(objectComposite, SWT.BORDER);
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.numColumns = 2;
        sourceComposite.setLayout(gridLayout);

        sourceObjectLabel = new Label(sourceComposite, SWT.NONE);
        sourceObjectLabel.setLayoutData(new GridData(ICON_HEIGHT, ICON_HEIGHT));
        sourceObjectText = new Text(sourceComposite, SWT.READ_ONLY);
        sourceObjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        switchButton = new Button(objectComposite, SWT.NONE);
        switchButton.setText(WorkplacePlugin.getResourceString("RelationDialog.switchbutton.titel"));

        Label targetLabel = new Label(objectComposite, SWT.NONE);
        targetLabel.setText(WorkplacePlugin.getResourceString("RelationDialog.target.label"));

        Composite targetComposite = new Composite(objectComposite, SWT.BORDER);
        gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.numColumns = 2;
        targetComposite.setLayout(gridLayout);

        targetObjectLabel = new Label(targetComposite, SWT.NONE);
        targetObjectLabel.setLayoutData(new GridData(ICON_HEIGHT, ICON_HEIGHT));
        targetObjectText = new Text(targetComposite, SWT.READ_ONLY);
        targetObjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The update methods dispose only an image they are replacing, so this listener frees
        // whichever image each label still holds when the label is disposed.
        DisposeListener imageDisposer = new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                Image image = ((Label) e.widget).getImage();
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            }
        };
        sourceObjectLabel.addDisposeListener(imageDisposer);
        targetObjectLabel.addDisposeListener(imageDisposer);

        searchTargetButton = new Button(objectComposite, SWT.NONE);
        searchTargetButton
                .setText(WorkplacePlugin.getResourceString("RelationDialog.selectbutton.titel"));

        // Layout

        int topLabelOffset = TEXT_VERTICAL_GAP;

        FormData formData = new FormData();
        formData.left = new FormAttachment(searchSourceButton, 4);
        formData.top = new FormAttachment(0, 4);
        sourceLabel.setLayoutData(formData);

        formData = new FormData();
        // Attached to the switch button's right edge, so the caption lines up above the target
        // composite.
        formData.left = new FormAttachment(switchButton, 4);
        formData.top = new FormAttachment(0, 4 + topLabelOffset);
        targetLabel.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(0, 4);
        formData.top = new FormAttachment(sourceLabel, 4);
        searchSourceButton.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(searchSourceButton, 4);
        formData.top = new FormAttachment(sourceLabel, 4 + topLabelOffset);
        // The source composite stretches between the search-source button and the switch button,
        // so it grows with the dialog.
        formData.right = new FormAttachment(switchButton, -4);
        sourceComposite.setLayoutData(formData);

        formData = new FormData();
        // Example: a switch button 60 px wide gives a left edge at 50% of the pane width minus 30
        // px, which centres the button.
        int switchWidth = switchButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        formData.left = new FormAttachment(OBJECT_PANE_RATE, -switchWidth / 2);
        formData.top = new FormAttachment(sourceLabel, 4);
        switchButton.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(switchButton, 4);
        formData.top = new FormAttachment(sourceLabel, 4 + topLabelOffset);
        formData.right = new FormAttachment(searchTargetButton, -4);
        targetComposite.setLayoutData(formData);

        formData = new FormData();
        // Pinned 4 px from the right edge; the target composite fills the space between the switch
        // button and this button.
        formData.right = new FormAttachment(100, -4);
        formData.top = new FormAttachment(sourceLabel, 4);
        searchTargetButton.setLayoutData(formData);

        // updateObjectPane may enable the switch button when both classes match. The next call
        // then disables it, so at open it stays off until a search changes an object.
        updateObjectPane();
        updateObjectPaneEnablement();

        // Listeners are added after the initial fill, so the first updates trigger no handler.
        initEvents();
    }

    private void initEvents() {

        searchSourceButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {

                // The current source is passed first and the target second; on OK the chosen
                // object becomes the source. The icon, text, switch and OK states and the role
                // list are then rebuilt. Cancel leaves everything unchanged.
                ObjectSelectionDialog dlg = new ObjectSelectionDialog(getShell(),
                                                                      dynamicSpaceAdapter,
                                                                      sourceObject,
                                                                      targetObject);
                if (dlg.open() == Window.OK) {
                    sourceObject = dlg.getCurrentObject();
                    updateSourceObjectElement();
                    updateRelationPage();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        searchTargetButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {

                // Same as the source search with the roles reversed: the current target is passed
                // first, and the result replaces targetObject.
                ObjectSelectionDialog dlg = new ObjectSelectionDialog(getShell(),
                                                                      dynamicSpaceAdapter,
                                                                      targetObject,
                                                                      sourceObject);
                if (dlg.open() == Window.OK) {
                    targetObject = dlg.getCurrentObject();
                    updateTargetObjectElement();
                    updateRelationPage();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        switchButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {

                // Swaps the two fields and redraws both elements, which also re-evaluates the
                // switch and OK buttons.
                IObject temporary = sourceObject;
                sourceObject = targetObject;
                targetObject = temporary;

                updateObjectPane();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * The height hint keeps the tabs at least 100 px tall. The association tab wins when it
     * exists; the base createAssociationPage returns null, so the relation tab is selected here.
     */
    protected void createTabPane(Composite parent) {

        TabFolder tabFolder = new TabFolder(parent, SWT.NULL);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.heightHint = 100;
        tabFolder.setLayoutData(gridData);

        TabItem associationItem = createAssociationPage(tabFolder);
        TabItem relationItem = createRelationPage(tabFolder);

        if (associationItem != null) {

            tabFolder.setSelection(new TabItem[] { associationItem });

        } else if (relationItem != null) {

            tabFolder.setSelection(new TabItem[] { relationItem });
        }
    }

    /**
     * A hook that creates no tab here: it only runs updateAssociationPage, which is empty, and
     * returns null so createTabPane falls back to the relation tab.
     */
    protected TabItem createAssociationPage(TabFolder tabFolder) {

        updateAssociationPage();
        return null;
    }

    /**
     * Builds a two-column table of equal weight. Column 0 holds the selected role's caption and
     * column 1 the opposite role's caption. The first matching role is preselected before the
     * selection listener is attached, so updateRelationPage calls updateOkButton itself.
     */
    protected TabItem createRelationPage(TabFolder tabFolder) {

        TabItem relationItem = new TabItem(tabFolder, SWT.NULL);
        relationItem.setText(WorkplacePlugin.getResourceString("RelationDialog.relationtab.titel"));

        // The table allows multiple selection, but okPressed acts only on the first selected
        // element.
        relationTable = new Table(tabFolder, SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        TableLayout tableLayout = new TableLayout();
        tableLayout.addColumnData(new ColumnWeightData(50));
        tableLayout.addColumnData(new ColumnWeightData(50));
        relationTable.setLayout(tableLayout);

        GridData gridData = new GridData(GridData.FILL_BOTH);
        relationTable.setLayoutData(gridData);

        relationTable.setHeaderVisible(false);
        relationTable.setLinesVisible(false);

        TableColumn column = new TableColumn(relationTable, SWT.LEFT);
        column.setResizable(false);

        column = new TableColumn(relationTable, SWT.RIGHT);
        column.setResizable(false);

        relationViewer = new TableViewer(relationTable);
        contentProvider = new RelationTableContentProvider();
        relationViewer.setContentProvider(contentProvider);
        relationViewer.setLabelProvider(contentProvider);
        // A placeholder input that lets the viewer ask for elements; getElements ignores it and
        // reads sourceObject and targetObject.
        relationViewer.setInput(""); //$NON-NLS-1$

        relationItem.setControl(relationTable);

        updateRelationPage();
        relationViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                updateOkButton();
            }
        });
        return relationItem;
    }

    protected void updateAssociationPage() {
    }

    /**
     * Without Modify permission on both classes the method returns and the dialog stays open. If
     * an object is missing or no role is selected, it falls through to super.okPressed and closes
     * with no change.
     */
    protected void okPressed() {
        if (!isPermitted()) {
            return;
        }
        IStructuredSelection selection;
        if (sourceObject != null
                && targetObject != null
                && !(relationViewer.getSelection()).isEmpty()
                && relationViewer.getSelection() instanceof IStructuredSelection) {
            selection = (IStructuredSelection) relationViewer.getSelection();
            Object element = selection.getFirstElement();

            if (element instanceof IRoleDescriptor) {

                IRoleDescriptor roleDescriptor = (IRoleDescriptor) element;
                // The selected role is hosted by the source class, so the link is written through
                // the relation's other end. If the selected role is roleA, roleB is used, and the
                // reverse.
                IRoleDescriptor oppositeRoleDescriptor = roleDescriptor.getRelationDescriptor()
                        .getRoleA().equals(roleDescriptor) ? roleDescriptor.getRelationDescriptor()
                        .getRoleB() : roleDescriptor.getRelationDescriptor().getRoleA();
                // cardinalities 0 and 1 hold a single object, all others a collection
                if (oppositeRoleDescriptor.getCardinality() == 0
                        || oppositeRoleDescriptor.getCardinality() == 1) {

                    // Single-valued end: the target replaces any object the source held there.
                    sourceObject.setObjectByRelation(oppositeRoleDescriptor, targetObject);
                } else if (sourceObject.getClassDescriptor().getFullName()
                        .equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR)
                        && targetObject.getClassDescriptor().getFullName()
                                .equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR)
                        && roleDescriptor.getRelationDescriptor().getName()
                                .equals("TaskDependency")) {

                    // Both objects are tasks linked by "TaskDependency". The list starts as
                    // source, target and is reversed to target, source when the opposite role is
                    // "predecessor". A failed validation shows a warning and keeps the dialog
                    // open. On success the events are connected and the dialog closes without
                    // calling sourceObject.store() in this method.
                    List<IObject> tasks = new ArrayList<IObject>();
                    tasks.add(sourceObject);
                    tasks.add(targetObject);
                    if (oppositeRoleDescriptor.getName().equals("predecessor")) {
                        Collections.reverse(tasks);
                    }
                    ValidationResult result = TaskUtils.validateConnectEvents(tasks);
                    if (!result.isOk()) {
                        MessageDialog.openWarning(getShell(),
                                                  WorkplacePlugin
                                                          .getResourceString(TASK_WARNING_DIALOG_TITLE),
                                                  result.getMessage());
                        return;
                    }
                    TaskUtils.connectEvents(tasks);
                    WPStatisticService.getInstance().operate("Create relation");
                    super.okPressed();
                    return;
                } else {
                    // Multi-valued end: the target is added to the source's collection for that
                    // role.
                    sourceObject.addObjectByRelation(oppositeRoleDescriptor, targetObject);
                }
                // Persists the source and then records the operation; both run only after
                // setObjectByRelation or addObjectByRelation.
                sourceObject.store();
                WPStatisticService.getInstance().operate("Create relation");
            }
        }

        super.okPressed();
    }

    /**
     * Refreshes the table from the current objects. When no selection survives the refresh and at
     * least one role matches, it selects and reveals the first role and focuses the table. With no
     * matching roles, the selection stays empty and OK stays disabled.
     */
    protected void updateRelationPage() {

        relationViewer.refresh();

        if (relationViewer.getSelection().isEmpty()) {

            Object[] elements = contentProvider.getElements(relationTable);
            if (elements.length > 0) {
                relationViewer.setSelection(new StructuredSelection(elements[0]), true);
                // An explicit call, because during createRelationPage the selection listener is
                // not yet attached.
                updateOkButton();

                relationTable.setFocus();
            }
        }
    }

    private void updateObjectPane() {

        updateSourceObjectElement();
        updateTargetObjectElement();
    }

    private void updateSourceObjectElement() {

        // Clears the label before disposing the old image, so the label never holds a disposed
        // image, and each replacement frees the previous one.
        if (sourceObjectLabel.getImage() != null && !sourceObjectLabel.getImage().isDisposed()) {
            Image oldImage = sourceObjectLabel.getImage();
            sourceObjectLabel.setImage(null);
            oldImage.dispose();
        }

        if (sourceObject != null) {

            sourceObjectText.setText(sourceObject.toString());

            // Any failure while building the icon, such as a class without an icon, is swallowed;
            // the label stays blank while the text still shows the object.
            try {
                ImageDescriptor imageDescriptor = new ByteImageDescriptor(sourceObject
                        .getClassDescriptor().getIcon16().getImage());
                sourceObjectLabel.setImage(imageDescriptor.createImage());

            } catch (Exception exception) {
            }

        } else {

            // The image was already cleared above, so a null source leaves both icon and text
            // empty.
            sourceObjectText.setText(""); //$NON-NLS-1$
        }

        // Every change to an object re-evaluates whether swapping and OK are allowed.
        updateSwitchButton();
        updateOkButton();
    }

    /**
     * Mirrors updateSourceObjectElement for the target label, text and icon.
     */
    private void updateTargetObjectElement() {

        if (targetObjectLabel.getImage() != null && !targetObjectLabel.getImage().isDisposed()) {
            Image oldImage = targetObjectLabel.getImage();
            targetObjectLabel.setImage(null);
            oldImage.dispose();
        }

        if (targetObject != null) {

            targetObjectText.setText(targetObject.toString());

            try {
                ImageDescriptor imageDescriptor = new ByteImageDescriptor(targetObject
                        .getClassDescriptor().getIcon16().getImage());
                targetObjectLabel.setImage(imageDescriptor.createImage());

            } catch (Exception exception) {
            }

        } else {

            targetObjectText.setText(""); //$NON-NLS-1$
        }

        updateSwitchButton();
        updateOkButton();
    }

    private void updateSwitchButton() {

        // Swapping is allowed only when both objects exist and their class descriptors are equal.
        switchButton
                .setEnabled(sourceObject != null
                            && targetObject != null
                            && sourceObject.getClassDescriptor().equals(
                                                                        targetObject
                                                                                .getClassDescriptor()));
    }

    /**
     * A protected hook; the base version disables the switch button during pane creation.
     */
    protected void updateObjectPaneEnablement() {

        switchButton.setEnabled(false);
    }

    /**
     * Returns at once before the button bar exists. OK is enabled only when both classes allow
     * Modify and a role is selected, and it becomes the default button so Enter triggers it. The
     * message is recomputed in every case.
     */
    private void updateOkButton() {

        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(
                                                         isPermitted()
                                                                 && !relationViewer.getSelection()
                                                                         .isEmpty());
            if (getButton(IDialogConstants.OK_ID).isEnabled()) {
                getShell().setDefaultButton(getButton(IDialogConstants.OK_ID));
            }
        }
        updateMessage();
    }

    private void updateMessage() {

        // Clears the message, then prompts for the first missing step in order: source, target,
        // relation. The null check covers calls made from createObjectPane, before the relation
        // page exists.
        setMessage(null);
        if (sourceObject == null) {

            setMessage(
                       WorkplacePlugin.getResourceString("RelationDialog.specifysource.message"),
                       IMessageProvider.INFORMATION);

        } else if (targetObject == null) {

            setMessage(
                       WorkplacePlugin.getResourceString("RelationDialog.specifytarget.message"),
                       IMessageProvider.INFORMATION);

        } else if (relationViewer != null && relationViewer.getSelection().isEmpty()) {

            setMessage(
                       WorkplacePlugin.getResourceString("RelationDialog.specifyrelation.message"),
                       IMessageProvider.INFORMATION);
        }
    }

    /**
     * True only when both objects are non-null and the permission manager grants "Modify" on each
     * class name. The target is checked only after the source passes.
     */
    private boolean isPermitted() {
        IPermissionManager permissionManager;
        boolean isPermitted;
        permissionManager = dynamicSpaceAdapter.getConnection().getPermissionManager();
        isPermitted = false;
        if (sourceObject != null
                && permissionManager.isPermitted(sourceObject.getClassDescriptor().getName(),
                                                 "Modify")) {
            if (targetObject != null
                    && permissionManager
                            .isPermitted(targetObject.getClassDescriptor().getName(), "Modify")) {
                isPermitted = true;
            }
        }
        return isPermitted;

    }

    /**
     * Supplies the candidate roles for the current object pair and the two caption columns of each
     * row.
     */
    private class RelationTableContentProvider implements IStructuredContentProvider,
            ITableLabelProvider {

        public Object[] getElements(Object inputElement) {

            List<IRoleDescriptor> roleList = new ArrayList<IRoleDescriptor>();

            if (sourceObject != null && targetObject != null) {

                IClassDescriptor sourceClass = sourceObject.getClassDescriptor();
                IClassDescriptor targetClass = targetObject.getClassDescriptor();
                // Only roles hosted by the source class are candidates; each is kept or dropped by
                // the class accepted at its relation's other end.
                IRoleDescriptor[] roles = sourceClass.getHostedRoles();

                for (int i = 0; i < roles.length; i++) {

                    IRelationDescriptor relationDescriptor = roles[i].getRelationDescriptor();

                    // In a bidirectional relation the hosted role may be either end, so the other
                    // end is found by comparing with roleA. That end's class must accept the
                    // target class.
                    if (relationDescriptor.getDirection() == RelationDirection.BI_DIRECTIONAL) {

                        IRoleDescriptor targetRole = relationDescriptor.getRoleA().equals(roles[i]) ? relationDescriptor
                                .getRoleB() : relationDescriptor.getRoleA();

                        if (targetRole.getClassDescriptor().isAssignableFrom(targetClass)) {
                            roleList.add(roles[i]);
                        }
                    } else {

                        // Other directions keep a role only when it is roleA and roleB's class
                        // accepts the target. A hosted roleB of such a relation is skipped.
                        if (relationDescriptor.getRoleA().equals(roles[i])) {

                            if (relationDescriptor.getRoleB().getClassDescriptor()
                                    .isAssignableFrom(targetClass)) {
                                roleList.add(roles[i]);
                            }
                        }
                    }
                }
            }
            // Returns an empty array while either object is null, which leaves the table empty.
            return roleList.toArray();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * Column 0 shows the role's caption, falling back to its name when the caption is null or
         * empty. Column 1 does the same for the opposite role. Any other column or element yields
         * "".
         */
        public String getColumnText(Object element, int columnIndex) {

            String label = ""; //$NON-NLS-1$

            if (element instanceof IRoleDescriptor) {

                IRoleDescriptor roleDescriptor = (IRoleDescriptor) element;

                switch (columnIndex) {

                    case 0: {
                        label = roleDescriptor.getCaption();
                        if (label == null || label.equals("")) {
                            label = roleDescriptor.getName();
                        }
                        break;
                    }
                    case 1: {
                        if (roleDescriptor.getRelationDescriptor().getRoleA().equals(roleDescriptor)) {
                            label = roleDescriptor.getRelationDescriptor().getRoleB().getCaption();
                            if (label == null || label.equals("")) {
                                label = roleDescriptor.getRelationDescriptor().getRoleB().getName();
                            }
                        } else {
                            label = roleDescriptor.getRelationDescriptor().getRoleA().getCaption();
                            if (label == null || label.equals("")) {
                                label = roleDescriptor.getRelationDescriptor().getRoleA().getName();
                            }
                        }

                    }
                }
            }
            return label;
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }
}
