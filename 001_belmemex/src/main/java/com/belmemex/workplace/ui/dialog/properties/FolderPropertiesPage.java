/*
 * Shows a folder's properties. For an empty folder, and only while the
 * ui.folder.create.showResource preference is on, it also lets the user choose which class the
 * folder is to contain. A checkbox switches between the repository's default BObject class and a
 * chosen class, and a browse button opens a class picker. The choice is kept in
 * containedClassDescriptor until the dialog calls save or cancel. save writes the class to the
 * folder and stores it only when it changed, while cancel writes back the class that was read when
 * editing began. For object-specific folders the icon overlays the contained class's icon, and
 * size and location come from the folder itself.
 */
package com.belmemex.workplace.ui.dialog.properties;

import com.belmemex.database.Personal;
import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.objectnavigator.ResourceSelectionDialog;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class FolderPropertiesPage extends AObjectPropertiesPage implements IEditableProperitesPage {

    private Button            checkboxButton;

    private StyledText        containedClassInput;
    private Button            browseButton;

    /**
     * containedClassDescriptor is the class currently chosen on the page; the origin field holds
     * the folder's class at the time editing was enabled, so that cancel can restore it.
     */
    private IClassDescriptor  containedClassDescriptor;
    private IClassDescriptor  originContainedClassDescriptor;

    /**
     * Set only when editing is enabled; save and cancel change the folder only while it is true.
     */
    private boolean           isEditable;

    @Override
    protected void fillDetailArea(Composite detailArea) {
        super.fillDetailArea(detailArea);
        // In the two-column detail grid the checkbox takes the caption column, and inputArea,
        // which holds the text field and browse button, takes the value column.
        checkboxButton = new Button(detailArea, SWT.CHECK);
        checkboxButton.setText(WorkplacePlugin.getResourceString("FolderPropertiesPage.changeObjectType.label")); //$NON-NLS-1$
        
        Composite inputArea = new Composite(detailArea, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        inputArea.setLayout(layout);
        containedClassInput = new StyledText(inputArea, SWT.READ_ONLY | SWT.BORDER);
        GridData layoutData = new GridData();
        layoutData.widthHint = 100;
        containedClassInput.setLayoutData(layoutData);
        browseButton = new Button(inputArea, SWT.NONE);
        browseButton.setText(WorkplacePlugin.getResourceString("FolderPropertiesPage.browse.label"));
        
    }

    @Override
    protected void processSingleObjectSelection(IObject object) {
        super.processSingleObjectSelection(object);
        Folder folder = (Folder)object;

        boolean showResource = WorkplacePlugin.getDefault().getPluginPreferences().getBoolean(
            "ui.folder.create.showResource"); //$NON-NLS-1$

        // A folder that already holds objects cannot change its contained class. Whenever editing
        // is not allowed, the three controls are hidden rather than disabled.
        boolean editable = folder.getObjects().isEmpty() && showResource;

        if (editable) {
            isEditable = true;
            enableChangeContainedClass(folder);
        }
        else {
            disableChangeContainedClass();
        }

    }


    private void enableChangeContainedClass(Folder folder) {
        final IConnection conn = folder.getConnection();
        
        final IClassDescriptor containedClass = folder.getContainedClass();
        final IClassDescriptor defaultClassDescriptor = getDefaultClassDescriptor(conn);
        updateSelectedClassDescriptor(conn, containedClass);
        originContainedClassDescriptor = folder.getContainedClass();

        // A folder that already uses a non-default class starts with the box checked and the
        // inputs enabled. With the default class the box starts clear and the inputs are disabled.
        if (!containedClass.equals(defaultClassDescriptor)) {
            checkboxButton.setSelection(true);
        }
        else {
            updateInputArea(false);
        }
        

        // Unchecking selects the default class, which shows as empty text. Checking restores the
        // folder's original class, not a class picked earlier with browse.
        checkboxButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean enabled = checkboxButton.getSelection();
                if (!enabled) {
                    updateSelectedClassDescriptor(conn, defaultClassDescriptor);
                }
                else {
                    updateSelectedClassDescriptor(conn, containedClass);
                }

                updateInputArea(enabled);

            }
        });

        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The picker opens with the current choice. OK with an empty result keeps that
                // choice; otherwise the first returned descriptor becomes the new choice.
                ResourceSelectionDialog dialog = new ResourceSelectionDialog(null, conn, containedClassDescriptor);
                int status = dialog.open();
                if (status == Window.OK) {
                    Object[] array = dialog.getResult();
                    if (array.length == 0)
                        return;
                    IClassDescriptor classDesc = (IClassDescriptor)array[0];
                    updateSelectedClassDescriptor(conn, classDesc);
                }
            }
        });
    }


    private void updateSelectedClassDescriptor(IConnection conn, IClassDescriptor classDesc) {
        containedClassDescriptor = classDesc;
        setInputFieldValue(conn, containedClassDescriptor);
    }


    private void updateInputArea(boolean enabled) {
        containedClassInput.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }


    private void disableChangeContainedClass() {
        checkboxButton.setVisible(false);
        containedClassInput.setVisible(false);
        browseButton.setVisible(false);
    }

    /**
     * Shows the caption of the given class, or nothing for the default class.
     */
    private void setInputFieldValue(IConnection conn, IClassDescriptor defaultClassDescriptor) {
        String value = "";
        if (!defaultClassDescriptor.equals(getDefaultClassDescriptor(conn)))
            value = conn.getResourceFactory().getCaption(defaultClassDescriptor);
        containedClassInput.setText(value);
    }
    

    /**
     * The default class is the repository descriptor for BObject, looked up through the folder's
     * connection.
     */
    private IClassDescriptor getDefaultClassDescriptor(IConnection conn) {
        return conn.getRepositoryDescriptor().getClassDescriptor(BObject.class);
    }

    /**
     * The same fixed message is returned whichever check in isValid failed.
     */
    public String getErrorMessage() {
        return DialogPropertiesHelper.getProperty("nameIsEmptyError", "folderProperties"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Input is invalid only when the box is checked and visible and the field is empty. This
     * happens, for example, when the box is checked on a folder whose class is the default:
     * setInputFieldValue leaves the field blank until browse picks another class.
     */
    public boolean isValid() {
        if (!checkboxButton.getSelection()) {
            return true;
        }
        else if (checkboxButton.isVisible() && TextUtils.isEmpty(containedClassInput.getText())) {
            return false;
        }

        return true;
    }


    public void save() {
        // With several folders selected, editing is never enabled, so only the first element
        // matters and save leaves it unchanged.
        Folder folder = (Folder)selection.getFirstElement();
        save(folder);
    }


    public void cancel() {
        Folder folder = (Folder)selection.getFirstElement();
        // The page does not write to the folder before save, so this writes back the class the
        // folder had when editing began.
        if (isEditable) {
            folder.setContainedClass(originContainedClassDescriptor);
        }
    }

    private void save(Folder folder) {
        boolean modified = false;
        // Descriptors are compared with equals, so choosing the folder's current class again
        // stores nothing.
        if (isEditable && !folder.getContainedClass().equals(containedClassDescriptor)) {
            modified = true;
        }

        if (modified) {
            folder.setContainedClass(containedClassDescriptor);
            // a folder not created by the current account is marked as
            // externally modified
            User user = folder.getCreatedBy();
            // A folder with no recorded creator is marked as well.
            if (user == null || !user.getAccountId().equals(Personal.getAccount().getAccountId())) {
                folder.setExternallyModified(true);
            }
            // The change is persisted first, and the toolbar singleton is refreshed afterwards.
            folder.store();

            ToolBar.getInstance().update();
        }

    }

    @Override
    protected Image getObjectImage(IObject iobject) {
        Folder folder = (Folder) iobject;
        if (folder.isObjectSpecific()) {

            ImageDescriptor base = ImageFactory.getImageDescriptor("folder_32.gif");

            IImageDescriptor descriptor = folder.getContainedClass().getIcon16();
            // OverlayIcon takes a grid of descriptors. Only slot [1][0] is filled, with the
            // contained class's 16-pixel icon drawn over the 32 by 32 folder image.
            ImageDescriptor[][] overlays = new ImageDescriptor[2][1];
            overlays[1][0] = new ByteImageDescriptor(descriptor.getImage());

            ImageDescriptor overlayIcon = new OverlayIcon(base, overlays, new Point(32, 32));
            return overlayIcon.createImage();

        }
        else {
            // A new image, since the page disposes the icon it shows; the registry's one is shared.
            return ImageFactory.getImageDescriptor("folder_32.gif").createImage(); //$NON-NLS-1$
        }
    }

    protected long computeSize(IObject object) {
        return ((Folder)object).computeSize();
    }

    @Override
    protected String getLocation(IObject object) {
        return ((Folder)object).getFullPath();
    }
}
