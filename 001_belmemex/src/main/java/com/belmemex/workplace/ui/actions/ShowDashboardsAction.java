/*
 * Toggles the dashboard: run opens it when it is closed and closes it when it is open. The action
 * reports itself as a check box whose checked state follows whether the dashboard manager has it
 * open.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.event.dashboard.DashboardManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ShowDashboardsAction extends Action {
    public ShowDashboardsAction(){
        setText(WorkplacePlugin.getResourceString("ShowDashboards.label"));//NON-NLS-1
        setToolTipText(WorkplacePlugin.getResourceString("ShowDashboards.tooltip"));//NON-NLS-1
        setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("gauge2_16.png")));//NON-NLS-1
    }

    @Override
    public void run() {
       DashboardManager dashboardManager = DashboardManager.getInstance();
       if (dashboardManager.isOpened()){
           dashboardManager.close();
       } else {
           dashboardManager.open();
       }
    }
    
    @Override
    public int getStyle(){
        // AS_CHECK_BOX makes JFace show the action as a toggle button or a checkable menu item.
        return AS_CHECK_BOX;
    }
    
    @Override
    public boolean isChecked(){
        // Reads the live state on each query and writes it back with setChecked, so a dashboard
        // closed elsewhere shows as unchecked at the next query.
        boolean opened = DashboardManager.getInstance().isOpened();
        setChecked(opened);
        return opened;
    }
}
