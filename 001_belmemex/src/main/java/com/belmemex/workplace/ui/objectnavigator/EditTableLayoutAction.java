/*
 * Lets the user choose which columns the current folder's object table shows, and saves the
 * choice. run collects every field name and caption of the folder's contained class except the
 * icon, loads the folder's stored TableLayout, and opens the editor dialog with both. On OK it
 * stores the edited layout and reloads the object pane. The action is enabled only while the main
 * pane has a folder.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.TableLayoutEditorDialog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.PlatformUI;

public class EditTableLayoutAction extends Action {

    private IDynamicSpaceAdapter dynamicSpaceAdapter;
    private AbstractMainPane mainPane;
    public EditTableLayoutAction(AbstractMainPane mainPane, IDynamicSpaceAdapter dynamicSpaceAdapter) {
        super();
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
        this.mainPane = mainPane;
        this.setText(WorkplacePlugin.getResourceString("EditTableLayoutAction.label")); //$NON-NLS-1$ 
        this.setToolTipText(WorkplacePlugin.getResourceString("EditTableLayoutAction.tooltip")); //$NON-NLS-1$
        this.setDescription(WorkplacePlugin.getResourceString("EditTableLayoutAction.description")); //$NON-NLS-1$

    }

    /*
     * Edit the table layout of the current folder, starting from the default class representation
     */
    public void run() {
        // A new layout gives the class's full field set, not only the columns currently shown.
        final BaseMasterObjectLayout layout = new BaseMasterObjectLayout();
        IClassDescriptor descriptor = mainPane.getFolder().getContainedClass();
        layout.init(descriptor,dynamicSpaceAdapter.getGlobalSpaceAdapter().getClassDecorationManager());
        
        Map componentNames = new HashMap();
        
        String[] allFields = layout.getFields();
        for (int i = 0; i < allFields.length; i++) {
           // The icon column is not offered in the editor.
           if(!allFields[i].equals("_icon")) //$NON-NLS-1$
               componentNames.put(allFields[i], layout.getFieldCaption(allFields[i]));
        }
        TableLayout tableLayout = TableLayoutManager.getTableLayout(dynamicSpaceAdapter.getDynamicSpace(),mainPane.getFolder());
        
        TableLayoutEditorDialog dialog = new TableLayoutEditorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),componentNames,tableLayout);
        // Cancel leaves the stored layout and the pane untouched.
        if(dialog.open() == Dialog.OK){
            tableLayout = dialog.getTableLayout();
            TableLayoutManager.setTableLayout(dynamicSpaceAdapter.getDynamicSpace(),mainPane.getFolder(),tableLayout);
            mainPane.reloadObjectPane();
        }

    }
    
    /**
     * A null pane or folder disables the action whatever the superclass state.
     */
    public boolean isEnabled(){
        if(mainPane != null && mainPane.getFolder() != null){
            return super.isEnabled();
        }
        return false;
    }

}
