/*
 * Variant of the account details control that installs itself in its ScrolledComposite parent. It
 * gives the parent fill layout data and a grid layout, packs itself to its preferred size, and
 * then becomes the scrolled content.
 */
package com.belmemex.workplace.ui.account;

import com.belmemex.services.cud.userinfo.UserInfoAdapter;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

public class ScrolledAccountDetailsControl extends AccountDetailsControl{
	
	ScrolledComposite scrolled;

	public ScrolledAccountDetailsControl(ScrolledComposite parent, UserInfoAdapter accountProfile) {
		super(parent, accountProfile);
		this.scrolled=parent;
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout scrolledLayout = new GridLayout();
		scrolled.setLayout(scrolledLayout);
		pack();
		scrolled.setContent(this);
	}

}
