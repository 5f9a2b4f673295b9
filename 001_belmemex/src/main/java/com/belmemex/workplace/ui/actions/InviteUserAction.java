package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.search.SearchAction;

import org.eclipse.jface.action.Action;

/**
 * Action for inviting users.
 *
 */
public class InviteUserAction extends Action {

    /**
     * The DSAdapter for the dynamic space where the users should be invite.
     */
    IDynamicSpaceAdapter dynamicSpaceAdapter;

    /**
     * Create new action.
     *
     * @param dynamicSpaceAdapter The adapter of the dynamic space to invite users to.
     */
    public InviteUserAction(IDynamicSpaceAdapter dynamicSpaceAdapter) {
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
        this.setText(WorkplacePlugin.getResourceString("InviteDynamicSpaceAction.name"));
    }

    @Override
    public void run() {
        if (dynamicSpaceAdapter != null) {
            // Inviting is done through the search action, which is given the space adapter before
            // it runs.
            SearchAction action =  new SearchAction("search");

            action.setDynamicSpaceAdapter(dynamicSpaceAdapter);
            action.run();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.IAction#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Permission is read from the connection on every call, so enablement follows permission
        // changes without rebuilding the action.
        boolean enabled = dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "InviteUser");

        // The computed state is also stored, so JFace listeners and getEnabled() see the same
        // value that is returned.
        this.setEnabled(enabled);
        return enabled;
    }

    /**
     * Setter for the DSAdapter
     * @param dynamicSpaceAdapter
     */
    public void setDSAdapter(DSAdapter dynamicSpaceAdapter) {
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }
}
