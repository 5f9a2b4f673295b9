/*
 * Builds a perspective that shows only the account information view. The view is placed left of
 * the hidden editor area at ratio 1, so it takes all the space.
 */
package com.belmemex.workplace.ui.account;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class AccountInformationPerspectiveFactory implements IPerspectiveFactory{


	public static final String ID = "com.belmemex.workplace.ui.account.AccountInformationPerspectiveFactory";

	@Override
	public void createInitialLayout(IPageLayout layout) {

		layout.addView(AccountInformationView.ID, IPageLayout.LEFT,1, layout.getEditorArea());
		layout.setEditorAreaVisible(false);

	}

}
