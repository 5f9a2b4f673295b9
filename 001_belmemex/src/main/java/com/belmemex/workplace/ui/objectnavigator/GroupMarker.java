/*
 * A contribution item that always reports itself as a group marker and keeps the OpenActionGroup
 * it was built with.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.action.ContributionItem;

final class GroupMarker extends ContributionItem {
	final OpenActionGroup group;

    GroupMarker(OpenActionGroup group,String id) {
		super(id);
        this.group = group;
	}
	
	public boolean isGroupMarker() {
		return true;
	}

}
