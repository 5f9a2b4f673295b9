/*
 * A modal dialog for picking one object from the instances of a class. The top row shows the
 * current class's icon and name, and a "..." button opens ResourceSelectionDialog to pick another
 * class. The table lists that class's objects, fetched through the dynamic space connection, and
 * removes oppositeObject after every refill. The constructor, the browse handler and the viewer
 * listeners all share currentClass and currentObject. currentClass drives the table contents, and
 * currentObject is both the initial selection and the result read through getCurrentObject.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.ResourceSelectionDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class ObjectSelectionDialog extends Dialog {
    /**
     * Returned by getInitialSize, so the dialog always opens at 300 by 400 pixels, whatever its
     * contents.
     */
    private static final Point FORM_SIZE = new Point(300, 400);

    private IDynamicSpaceAdapter dynamicSpaceAdapter;
    /**
     * Starts as the preselected object. The selection listener overwrites it and a class change
     * clears it.
     */
    private IObject currentObject;
    /**
     * Removed from the table after every setInput, so it can never be selected.
     */
    private IObject oppositeObject;
    /**
     * Serves as the table's input. It is derived from currentObject at construction and replaced
     * by the browse dialog.
     */
    private IClassDescriptor currentClass;
    private Button browseButton;
    private Text resourceText;
    private Label resourceImage;
    private Table objectsTable;
    private TableViewer objectsViewer;
    private TableContentProvider contentProvider;

    public ObjectSelectionDialog(Shell parentShell, IDynamicSpaceAdapter dynamicSpaceAdapter,
            IObject oppositeObject) {
        // With no current object, currentClass stays null, so the table is empty until a class is
        // chosen with the browse button.
        this(parentShell, dynamicSpaceAdapter, null, oppositeObject);
    }

    public ObjectSelectionDialog(Shell parentShell, IDynamicSpaceAdapter dynamicSpaceAdapter,
            IObject currentObject, IObject oppositeObject) {
        super(parentShell);
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
        this.currentObject = currentObject;
        this.oppositeObject = oppositeObject;

        if (this.currentObject != null) {
            currentClass = this.currentObject.getClassDescriptor();
        }
        // Application-modal with only the standard trim. Combined with block-on-open, open()
        // returns only when the dialog closes.
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setBlockOnOpen(true);
    }

    @Override
    protected Control createDialogArea(Composite parentComp) {
        Composite container = new Composite(parentComp, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout());

        Composite resourceContainer = new Composite(container, SWT.NONE);
        resourceContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        resourceContainer.setLayout(layout);

        // Create resource label
        Label resourceLabel = new Label(resourceContainer, SWT.NONE);
        resourceLabel.setText(WorkplacePlugin
                .getResourceString("ObjectSelectionDialog.resource.label"));

        // Bordered holder for the resource image and text
        Composite insideContainer = new Composite(resourceContainer, SWT.BORDER);
        insideContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        insideContainer.setLayout(layout);

        // Create resource image
        resourceImage = new Label(insideContainer, SWT.NONE);
        // A fixed 16 by 16 slot for the class icon.
        resourceImage.setLayoutData(new GridData(16, 16));
        // Images placed on a Label are not disposed with it, so the icon made by updateResource is
        // freed here when the label goes away.
        resourceImage.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Image image = resourceImage.getImage();
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            }
        });

        // Create resource text
        resourceText = new Text(insideContainer, SWT.READ_ONLY);
        resourceText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        //Create browse button.
        browseButton = new Button(resourceContainer, SWT.NONE);
        browseButton.setText("...");
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onClickBrowseButton(e);
            }
        });

        // Create table.
        objectsTable = new Table(container, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        objectsTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        objectsTable.setHeaderVisible(false);
        objectsTable.setLinesVisible(false);

        // Column 0, 20 pixels wide, holds the class icon; column 1, 250 pixels wide, holds the
        // object text.
        TableColumn column = new TableColumn(objectsTable, SWT.LEFT);
        column.setResizable(false);
        column.setWidth(20);

        column = new TableColumn(objectsTable, SWT.LEFT);
        column.setResizable(false);
        column.setWidth(250);

        objectsViewer = new TableViewer(objectsTable);
        contentProvider = new TableContentProvider();
        objectsViewer.setContentProvider(contentProvider);
        // One inner object supplies both the rows and their labels.
        objectsViewer.setLabelProvider(contentProvider);
        // setInput calls getElements with currentClass; a null class yields an empty table.
        objectsViewer.setInput(currentClass);
        if (oppositeObject != null) {
            // Must follow setInput, because setInput refetches the full list and would bring the
            // object back.
            objectsViewer.remove(oppositeObject);
        }
        // Runs only after resourceText and resourceImage exist, because it writes into both.
        updateResource();
        if (currentObject != null) {
            // The preselection is applied before the selection listener is added, so it does not
            // trigger the listener. currentObject already holds this value.
            objectsViewer.setSelection(new StructuredSelection(currentObject));
        }

        objectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent e) {
                // enable or disable OK button depending on the selection result
                if (!e.getSelection().isEmpty() && e.getSelection() instanceof IStructuredSelection) {
                    currentObject = (IObject)((IStructuredSelection)e.getSelection())
                            .getFirstElement();
                }
                // The null check covers events that fire before the button bar exists.
                Button okButton = getButton(Dialog.OK);
                if (okButton != null) {
                    okButton.setEnabled(!e.getSelection().isEmpty());
                }
            }
        });

        objectsViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                // A double-click on a row accepts the dialog just like OK.
                if (!event.getSelection().isEmpty()) {
                    okPressed();
                }
            }
        });
        getShell().setText(WorkplacePlugin.getResourceString("ObjectSelectionDialog.title"));
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

        // JFace builds the button bar after the dialog area, so OK is disabled here whenever
        // nothing was preselected. It stays disabled until a row is selected.
        if (currentObject == null) {
            Button okButton = getButton(Dialog.OK);
            if (okButton != null) {
                okButton.setEnabled(false);
            }
        }
    }

    @Override
    protected Point getInitialSize() {
        return FORM_SIZE;
    }

    private void onClickBrowseButton(SelectionEvent e) {
        // Passes the connection and the current class to the class picker.
        ResourceSelectionDialog resourceDialog = new ResourceSelectionDialog(getShell(),
                dynamicSpaceAdapter.getConnection(), currentClass);

        int result = resourceDialog.open();
        if (result == Dialog.OK) {
            // Get selected values.
            Object[] selectedClasses = resourceDialog.getResult();

            // Cancelling the picker or choosing nothing keeps the current class and table
            // unchanged.
            if (selectedClasses.length == 0) {
                return;
            }

            // Only the first chosen class is used. The old selection is dropped because it
            // belonged to the previous class.
            currentClass = (IClassDescriptor)selectedClasses[0];
            currentObject = null;
            updateResource();
            objectsViewer.setInput(currentClass);
            if (oppositeObject != null) {
                objectsViewer.remove(oppositeObject);
            }
        }
    }

    /**
     * Does nothing while no class is set. Otherwise it disposes the previous icon before replacing
     * it, then builds a new icon from the class's 16-pixel image bytes. If the bytes are missing
     * or fail to decode, the label is left with no image.
     */
    private void updateResource() {
        if (currentClass != null) {
            resourceText.setText(currentClass.getName());
            Image oldImage = resourceImage.getImage();
            if (oldImage != null && !oldImage.isDisposed()) {
                oldImage.dispose();
            }
            Image newImage = null;

            if (currentClass.getIcon16() != null && currentClass.getIcon16().getImage() != null) {
                try {
                    ByteImageDescriptor imgDescr = new ByteImageDescriptor(currentClass.getIcon16()
                            .getImage());

                    newImage = imgDescr.createImage();
                } catch (Exception ignore) {
                }
            }

            resourceImage.setImage(newImage);
        }
    }

    private class TableContentProvider implements IStructuredContentProvider,
            ITableLabelProvider {
        /**
         * Caches one Image per class descriptor so that rows of the same class share an icon. All
         * cached images are freed in dispose.
         */
        private Map imageMap;

        public TableContentProvider() {
            imageMap = new HashMap();
        }

        @Override
        public Object[] getElements(Object inputElement) {
            Object[] result = new Object[0];

            // A missing adapter or an input that is not a class descriptor yields an empty array.
            // The query is run with both extra arguments null.
            if (dynamicSpaceAdapter != null && inputElement instanceof IClassDescriptor) {
                Collection elements = dynamicSpaceAdapter.getConnection().getCollectionByOql(
                        (IClassDescriptor)inputElement, null, null);
                if (elements != null) {
                    result = elements.toArray();
                }
            }

            return result;
        }

        @Override
        public void dispose() {
            // The viewer calls dispose both as content provider and as label provider. The
            // isDisposed check and the clear() make the second call harmless.
            for (Object image : imageMap.values()) {
                if (image instanceof Image && !((Image)image).isDisposed()) {
                    ((Image)image).dispose();
                }
            }
            imageMap.clear();
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            Image result = null;

            // Only column 0 gets an image. A failed decode is not cached, so it is retried on
            // every call for that class.
            if (columnIndex == 0 && element instanceof IObject) {
                IClassDescriptor desc = ((IObject)element).getClassDescriptor();
                if (imageMap.containsKey(desc) && imageMap.get(desc) instanceof Image) {
                    result = (Image)imageMap.get(desc);
                } else if (desc.getIcon16() != null && desc.getIcon16().getImage() != null) {
                    try {
                        ByteImageDescriptor imgDescr = new ByteImageDescriptor(desc.getIcon16()
                                .getImage());

                        result = imgDescr.createImage();
                        imageMap.put(desc, result);
                    } catch (Exception ignore) {
                    }
                }
            }

            return result;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            String result = "";

            if (element instanceof IObject && columnIndex == 1) {
                // Column 1 shows the object's toString().
                result = ((IObject)element).toString();
            }

            return result;
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            // Returning false means property changes never force a label refresh.
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * Because listeners update this value during use, it can change even when the dialog is
     * cancelled. Callers should check the result of open() first.
     */
    public IObject getCurrentObject() {
        return currentObject;
    }
}
