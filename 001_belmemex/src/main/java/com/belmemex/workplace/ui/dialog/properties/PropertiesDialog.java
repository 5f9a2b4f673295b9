/*
 * Shows one properties page for a structured selection in a modal dialog and, when the page is an
 * IEditableProperitesPage, saves or reverts its edits. createDialogArea picks the page and the
 * title, then calls init, createPageArea and setSelection in that order, because setSelection
 * fills labels that createPageArea creates. OK validates and saves an editable page, and close
 * calls the page's cancel whenever the dialog closes without a successful save.
 */
package com.belmemex.workplace.ui.dialog.properties;

import com.belmemex.models.base.AObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.SelectionUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PropertiesDialog extends Dialog {
	/**
	 * True only after okPressed has saved the page; close reads it to decide whether to revert.
	 */
	private boolean isSaved;
    private IPropertiesPage defaultPropertiePage;
    private IStructuredSelection  selection;
    private IDynamicSpaceAdapter dsAdapter;


    public PropertiesDialog(Shell parentShell, IDynamicSpaceAdapter dsAdapter, IStructuredSelection  selection) {
        super(parentShell);
        this.setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        this.selection = selection;
        this.dsAdapter = dsAdapter;
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // Null or empty selections get the plain title and the fallback page.
        if (selection == null || selection.getFirstElement() == null) {
            getShell().setText(WorkplacePlugin.getResourceString("PropertiesDialog.properties.label")); //$NON-NLS-1$
        }
        else if (selection.size() == 1 || SelectionUtils.haveEqualTypes(selection)) {
            if (selection.getFirstElement() instanceof AObject) {
                defaultPropertiePage = dsAdapter.getGlobalSpaceAdapter().getPropertiesPageDistributor().getPropertiesPage(((AObject)selection.getFirstElement()).getClassDescriptor());
                getShell().setText(((AObject)selection.getFirstElement()).getClassDescriptor().getCaption() + " " //$NON-NLS-1$
                    + WorkplacePlugin.getResourceString("PropertiesDialog.properties.label")); //$NON-NLS-1$
            }
            else {
                getShell().setText(WorkplacePlugin.getResourceString("PropertiesDialog.properties.label")); //$NON-NLS-1$
            }
        }
        else {
            getShell().setText(WorkplacePlugin.getResourceString("PropertiesDialog.properties.label")); //$NON-NLS-1$
        }
        

        // Mixed types, selections that are not AObjects, and a lookup that returns null all fall
        // back to BObjectPropertiesPage.
        if (defaultPropertiePage == null) {
            defaultPropertiePage = new BObjectPropertiesPage();
        }
        defaultPropertiePage.init(dsAdapter);
        Control control = defaultPropertiePage.createPageArea(parent);
        defaultPropertiePage.setSelection(selection);

        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return control;

    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is always shown, but Cancel exists only for editable pages; cancelPressed relies on
        // this when it casts the page.
        boolean isEditable = (defaultPropertiePage instanceof IEditableProperitesPage);
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        if (isEditable) {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
        }
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
     */
    protected Point getInitialSize() {
        return new Point(500, 400);
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        ((IEditableProperitesPage)defaultPropertiePage).cancel();
        // Cleared before super.cancelPressed closes the dialog, so close calls cancel again.
        // FolderPropertiesPage.cancel only restores a stored value, so the second call repeats the
        // first.
        isSaved = false;
        super.cancelPressed();
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        if (defaultPropertiePage instanceof IEditableProperitesPage) {
            IEditableProperitesPage propertyPage = (IEditableProperitesPage)defaultPropertiePage;
            // On invalid input a warning is shown, and the early return keeps the dialog open so
            // the input can be corrected.
            if (!propertyPage.isValid()) {
                String errorMessage = propertyPage.getErrorMessage();
                String title = DialogPropertiesHelper.getProperty("error.title", "propertiesPage");
                MessageDialog.openWarning(getShell(), // parent shell
                    title, // Dialog's title
                    errorMessage // message
                );
                return;
            }
            else {
                propertyPage.save();
                isSaved = true;
            }
        }
        super.okPressed();
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#close()
     */
    @Override
    public boolean close() {
        IEditableProperitesPage propertyPage = null;
        if (defaultPropertiePage instanceof IEditableProperitesPage) {
            propertyPage = (IEditableProperitesPage)defaultPropertiePage;
        }
        
        // Non-editable pages need no revert. An editable page is cancelled on every close that did
        // not follow a save, including closing the window frame.
        if (defaultPropertiePage != null) {
            if (propertyPage != null && !isSaved) {
                propertyPage.cancel();
            }
        }
        
        return super.close();
    }

}
