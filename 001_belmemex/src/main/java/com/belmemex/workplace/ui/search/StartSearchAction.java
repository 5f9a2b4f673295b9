/*
 * Declares a JFace action for starting a search that holds a retry count and a criteria string and
 * adds no methods to Action.
 */
package com.belmemex.workplace.ui.search;

import org.eclipse.jface.action.Action;

/**
 * Start searching.
 */
public class StartSearchAction extends Action {

	private static final int sRetryCount = 5;
	private String criteria;
}
