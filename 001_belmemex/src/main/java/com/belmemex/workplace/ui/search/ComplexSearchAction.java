/*
 * Starts a complex search on the CUD communication service with the ComplexCriteria and listener
 * id given at construction, and shows an error dialog when there is no connection or communication
 * fails. It mirrors the advanced search action except for the criteria type and the service call.
 * isEnabled decides availability from the perspectives and the current dynamic space adapter, and
 * it stores that adapter, which run does not read.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.criteria.ComplexCriteria;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.MessageDialogType;

/**
 * Execute Advanced.complex search using MemberView toolbar search button.
 */
public class ComplexSearchAction implements Runnable {

    private IDynamicSpaceAdapter dynamicSpaceAdapter;
    private ComplexCriteria criteria;
    private String listenerId;

    public ComplexSearchAction(ComplexCriteria criteria, String listenerId,
                               IDynamicSpaceAdapter dynamicSpaceAdapter) {
        this.criteria = criteria;
        this.listenerId = listenerId;
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }

    public void run() {
        try {
            // Nothing comes back from this call. The listener id travels with the criteria, and a
            // failure ends in a dialog plus a printed stack trace.
            CUDClientCommunicationService.getInstance().startComplexSearch(criteria, listenerId);
        } catch (CUDNoConnectionException e) {
            e.printStackTrace();
            // No connection gets its own dialog kind; other communication failures fall to the
            // common one below.
            CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.NoConnection);
        } catch (CUDCommunicationException e) {
            CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.Common);
            e.printStackTrace();
        }

    }


    /**
     * The | operator evaluates both perspective checks. A non-null current adapter turns the
     * result true, and an exception while fetching it leaves the perspective result in place. The
     * fetched value replaces the stored adapter, null included.
     */
    public boolean isEnabled() {
        /* in case no spaces and members view is empty, the default space may be null.
        therefore, using perspective ID */
        boolean enabled = ToolBarActionSet.canActivate(WorkplacePerspectiveFactory.ID) |
                ToolBarActionSet.canActivate("com.belmemex.workplace.ui.MySpacesPerspectiveFactory");
        try {
            dynamicSpaceAdapter = ToolBarActionSet.getCurrentDSAdapter();
            if (dynamicSpaceAdapter != null) {
                enabled = true;
            }
        } catch (Exception e) {
        }
        return enabled;
    }


    public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
        return dynamicSpaceAdapter;
    }

    public void setDynamicSpaceAdapter(IDynamicSpaceAdapter dynamicSpaceAdapter) {
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }

    public ComplexCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(ComplexCriteria criteria) {
        this.criteria = criteria;
    }
}
