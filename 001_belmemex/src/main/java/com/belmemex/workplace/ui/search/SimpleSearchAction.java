/*
 * Runs one simple member search through the CUD client service, using the criteria and listener id
 * given to the constructor. Connection and communication failures are caught and shown as error
 * dialogs, so run never throws them. isEnabled decides whether the action is available and also
 * overwrites the stored adapter with the current one from the tool bar.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.criteria.SimpleCriteria;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.MessageDialogType;

/**
 * This class represents a simple search using the CUD. The search will be run
 * in a thread.
 */

public class SimpleSearchAction implements Runnable {

	/**
	 * Replaced by every isEnabled call, even with null; run never reads it.
	 */
	private IDynamicSpaceAdapter dynamicSpaceAdapter;
	private String listenerId;
	private SimpleCriteria criteria;

	public SimpleSearchAction(SimpleCriteria criteria, String listenerId, IDynamicSpaceAdapter dynamicSpaceAdapter) {
		this.criteria = criteria;
		this.listenerId = listenerId;
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
	}

	@Override
	public void run() {

		try {
			// The listener id passed here is how results for this search are routed back.
			CUDClientCommunicationService.getInstance().startSimpleSearch(criteria, listenerId);
		} catch (CUDNoConnectionException e) {
			e.printStackTrace();
			// A missing connection gets its own dialog type; any other communication failure falls
			// through to the common error dialog below.
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.NoConnection);
		} catch (CUDCommunicationException e) {
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.Common);
			e.printStackTrace();
		}
	}

	/**
	 * Checks if an action can be activated based on the perspective id.
	 *
	 * @return The checking result.
	 */
	public boolean isEnabled() {
		// Enabled when either of the two perspectives can be activated.
		boolean result = ToolBarActionSet.canActivate(WorkplacePerspectiveFactory.ID);
		result |= ToolBarActionSet.canActivate("com.belmemex.workplace.ui.MySpacesPerspectiveFactory");

		try {
			// check the DS adapter
			dynamicSpaceAdapter = ToolBarActionSet.getCurrentDSAdapter();
			if (dynamicSpaceAdapter != null) {
				result = true;
			}
		} catch (Exception e) {

		}
		return result;
	}

	public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
		return dynamicSpaceAdapter;
	}

	public void setDynamicSpaceAdapter(IDynamicSpaceAdapter dynamicSpaceAdapter) {
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
	}

	public SimpleCriteria getCriteria() {
		return criteria;
	}

	public void setCriteria(SimpleCriteria criteria) {
		this.criteria = criteria;
	}
}
