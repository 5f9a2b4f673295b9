/*
 * Feeds a table viewer with exactly three rows, the manager, participant and guest groups of the
 * adapter's dynamic space, and labels each row. Groups named "Manager", "Participant" or "Guest"
 * get localized captions from the plugin resources, and any other name is shown as is. No images
 * are supplied, and the viewer input is ignored.
 */
package com.belmemex.workplace.ui.permissions;

import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Content and label provider for user groups.
 * 
 * 
 * @see LabelProvider
 * @see IStructuredContentProvider
 * @see ITableLabelProvider
 */
public class GroupsContentProvider extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider {

	/**
	 * Dynamic space adapter.
	 */
	private IDynamicSpaceAdapter dynamicSpaceAdapter;

	/**
	 * The constructor.
	 */
	GroupsContentProvider(IDynamicSpaceAdapter dynamicSpaceAdapter, User user) {

		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {

		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {

		// Names are compared exactly and case-sensitively; the column index is ignored, so every
		// column shows the same text.
		if (((UserGroup) element).getName().equals("Manager")) {
			return WorkplacePlugin.getResourceString("member.permissions.manager");
		} else if (((UserGroup) element).getName().equals("Participant"))
			return WorkplacePlugin.getResourceString("member.permissions.participant");
		else if (((UserGroup) element).getName().equals("Guest"))
			return WorkplacePlugin.getResourceString("member.permissions.guest");

		return ((UserGroup) element).getName();

	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The groups are fetched from the adapter on every call, so a refresh reflects the space's
		// current groups whatever input was set.
		return new Object[] { dynamicSpaceAdapter.getDynamicSpace().getManagerUserGroup(),
				dynamicSpaceAdapter.getDynamicSpace().getParticipantUserGroup(),
				dynamicSpaceAdapter.getDynamicSpace().getGuestUserGroup() };

	}

	/**
	 * Nothing to update here, because the rows never depend on the viewer input.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
