/*
 * Base for actions that work on users supplied by a replaceable info provider; the field is
 * package-visible so subclasses read it directly in run.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.action.Action;

public abstract class BaseUserInfoAction extends Action {
	IBaseUserInfoProvider infoProvider;

	public BaseUserInfoAction(IBaseUserInfoProvider infoProvider) {
		this.infoProvider = infoProvider;
	}

	public IBaseUserInfoProvider getInfoProvider() {
		return infoProvider;
	}

	public void setInfoProvider(IBaseUserInfoProvider infoProvider) {
		this.infoProvider = infoProvider;
	}
}
