package com.belmemex.workplace.ui.actions;

import static org.junit.Assert.assertEquals;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.workplace.services.SpaceFixture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.junit.Test;

/**
 * The Members view's permission items are radio items of one delegate: choosing one runs the item
 * it unchecks and then the item it checks, as the menu does. The member ends with the chosen group
 * alone, in the store the change packet is made from.
 */
public class ChangePermissionsActionDelegateTest {

	@Test
	public void choosingARoleLeavesTheMemberInThatGroupAlone() throws Exception {
		IObjectManager om = SpaceFixture.open("Roles");

		DynamicSpace ds = om.addDynamicSpace("Roles", "", null);
		ds.createDefaultUserGroups();
		User manager = ds.addUser("manager", null);
		manager.addUserGroup(ds.getManagerUserGroup());
		manager.store();
		User member = ds.addUser("member", null);
		member.addUserGroup(ds.getParticipantUserGroup());
		member.store();
		IConnection connection = om.getConnection("manager", null, ds);

		ChangePermissionsActionDelegate delegate = new ChangePermissionsActionDelegate();
		delegate.dynamicSpaceAdapter = SpaceFixture.adapter(connection);
		delegate.user = (User) connection.getByObjectId(member.getId());

		choose(delegate, "changePermission<participant>", "changePermission<guest>");
		assertEquals(Collections.singletonList("Guest"), groups(connection, member));
		choose(delegate, "changePermission<guest>", "changePermission<participant>");
		assertEquals(Collections.singletonList("Participant"), groups(connection, member));
	}

	/** What the menu does on a choice: the item unchecked runs first, then the item checked. */
	private static void choose(ChangePermissionsActionDelegate delegate, String unchecked, String checked) {
		for (String id : new String[] { unchecked, checked }) {
			Action item = new Action("", IAction.AS_RADIO_BUTTON) {
			};
			item.setId(id);
			item.setChecked(id == checked);
			delegate.run(item);
		}
	}

	/** The member's groups as stored: read again from the database. */
	private static List<String> groups(IConnection connection, User member) {
		User stored = (User) connection.getByObjectId(member.getId());
		connection.resetObject(stored);
		List<String> names = new ArrayList<String>();
		for (Object group : stored.getUserGroups()) {
			names.add(((UserGroup) group).getName());
		}
		return names;
	}
}
