/*
 * Renames a selected business object through an input dialog and stores the result. run checks the
 * selection, builds the title, message and initial text through overridable hooks, and on OK
 * passes the entered value to save. save writes the value to the property named by nameProperty,
 * marks the object as externally modified when the current account did not create it, and stores
 * it. Subclasses change the edited property and the title by overriding init and
 * createDialogTitle. isEnabled allows the action only with the Modify permission for the object's
 * class.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.User;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class RenameAction extends ObjectAction{
    
    /**
     * Property read for the initial text and written on save. Subclasses reassign it inside init,
     * which works because this initializer has already run when the constructor body calls init.
     */
    protected String nameProperty = "subject";
    
    protected String label = WorkplacePlugin.getResourceString("RenameAction.label");
    protected String tooltip = WorkplacePlugin.getResourceString("RenameAction.tooltip");
    protected String description = WorkplacePlugin.getResourceString("RenameAction.description");
    
    /**
     * init runs after every field initializer of this class, so label, tooltip and description are
     * already loaded when it applies them.
     */
    public RenameAction(){
        init();
    }
    
    /**
     * Returning null accepts the text, and any other string is shown as the error and blocks OK.
     * Length is measured after trimming, so "  abc  " counts as 3 characters. A blank entry gets
     * the empty-name message, and 256 trimmed characters get the too-long message formatted with
     * "255" as its argument.
     */
    protected IInputValidator validator = new IInputValidator() {
        public String isValid(String newText) {
            if (newText == null || newText.trim().length() == 0){
                return WorkplacePlugin.getResourceString("RenameAction.empty.message");
            }
            int len = newText.trim().length();
            if (len > 255){
                return MessageFormat.format(WorkplacePlugin.getResourceString("RenameAction.long.name.error.message"), "255");
            }
            return null;
        }
    };
    
    protected void init(){
        setText(label);
        setToolTipText(tooltip);
        setDescription(description);
    }
    
    @Override
    public void run(IObjectsContentProvider contentProvider, IStructuredSelection structuredSelection) {
        // Only the first selected element is renamed; anything that is not a BObject ends the
        // action silently.
        if (contentProvider == null || structuredSelection == null || !(structuredSelection.getFirstElement() instanceof BObject)){
            return;
        }
        BObject bobject = (BObject)structuredSelection.getFirstElement();
            
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String title = createDialogTitle(bobject);
        String message = createDialogMessage(bobject);
        String initialName = getInitialName(bobject);
        
        InputDialog dialog = new org.eclipse.jface.dialogs.InputDialog(shell, title, message, initialName, validator);
        // Cancel leaves the object untouched. On OK the value is passed on as typed, without
        // trimming.
        if (dialog.open() == Window.OK) {
            save(bobject, dialog.getValue());
        }
    }
    
    protected String createDialogMessage(BObject object) {
        return WorkplacePlugin.getResourceString("RenameAction.message");
    }

    /**
     * Appends the simple class name. For "pkg.Note", lastIndexOf finds the last dot and the
     * substring is "Note". A name without dots gives -1 + 1 = 0 and is used whole.
     */
    protected String createDialogTitle(BObject object){
       String fullClassName = object.getClass().getName();
       String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
       return WorkplacePlugin.getResourceString("RenameAction.title") + " " + className;//NON-NLS-1 
    }
    
    protected String getInitialName(BObject bobject){
        return (String)bobject.getProperty(nameProperty);
    }
    
    private void save(BObject bobject, String newValue) {
        bobject.setProperty(nameProperty, newValue);
        User owner = bobject.getCreatedBy();
        // An object that is already marked keeps its state. Otherwise it becomes marked when it
        // has no recorded creator or its creator's account id differs from the current account's.
        // The property is set before store, so the stored copy carries the new name.
        if (!bobject.isExternallyModified() && (owner == null || !owner.getAccountId().equals(Personal.getAccount().getAccountId()))){
            bobject.setExternallyModified(true);
        }
        bobject.store();
    }

    public boolean isEnabled(IObjectsContentProvider contentProvider, IStructuredSelection structuredSelection){
        if (structuredSelection == null || structuredSelection.isEmpty() || !(structuredSelection.getFirstElement() instanceof BObject)){
            return false;
        }
        BObject bobject = (BObject)structuredSelection.getFirstElement();
        // Permission is looked up as "Modify" on the object's class descriptor name, through the
        // connection of the provider's dynamic space adapter.
        return contentProvider
                .getDynamicSpaceAdapter().getConnection().getPermissionManager()
                .isPermitted(bobject.getClassDescriptor().getName(), "Modify");
    }
}
