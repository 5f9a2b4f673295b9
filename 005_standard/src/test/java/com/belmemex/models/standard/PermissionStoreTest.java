/*
 * Tests the permission manager of workspace connections. The creator of a workspace gets the
 * manager group's rights, and a user added to the participant group gets fewer. A denial stored on
 * the user itself overrides a grant from the group. A wrong password and an unknown login are
 * refused with different exceptions. A second test checks that the manager group's rights exist as
 * UserRight rows in the database.
 */
package com.belmemex.models.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.models.base.UserRight;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.objectmanager.IncorrectPasswordException;
import com.belmemex.objectmanager.UserNotFoundException;

import org.junit.Test;

/**
 * Rights of a workspace's users: granted by their groups (DynamicSpace.createDefaultUserGroups),
 * a user's own right overriding the groups; connecting checks user and password.
 */
public class PermissionStoreTest {

	@Test
	public void rightsFollowTheGroupsAndAUsersOwnRightOverridesThem() throws Exception {
		IObjectManager om = StandardStoreFixture.newObjectManager("Rights");
		IConnection managerConnection = StandardStoreFixture.newWorkspace(om, "Rights", null);
		IPermissionManager manager = managerConnection.getPermissionManager();
		// The creator holds manager rights such as deleting tasks and changing the workspace's
		// rights.
		assertTrue(manager.isPermitted("Task", "Delete"));
		assertTrue(manager.isPermitted("DynamicSpace", "ChangeRights"));
		// Approve is not granted even to managers, and an unknown class name gives false rather
		// than an exception.
		assertFalse(manager.isPermitted("Task", "Approve"));
		assertFalse(manager.isPermitted("Nothing", "View"));

		DynamicSpace ds = managerConnection.getDynamicSpace();
		User participant = ds.addUser("participant", "secret");
		// Group membership is set and then stored before the new user connects below.
		participant.addUserGroup(ds.getParticipantUserGroup());
		participant.store();

		// The connection is made with the stored password, so the participant's rights come from
		// the participant group.
		IConnection participantConnection = om.getConnection("participant", "secret", ds);
		IPermissionManager rights = participantConnection.getPermissionManager();
		assertTrue(rights.isPermitted("Task", "Modify"));
		// A participant may modify tasks but not delete them, and may not change rights.
		assertFalse(rights.isPermitted("Task", "Delete"));
		assertFalse(rights.isPermitted("DynamicSpace", "ChangeRights"));

		// a denial given to the user wins over the grant of the group
		User user = participantConnection.getUser();
		// The false flag makes this right a denial; the item is looked up by permission name and
		// then by item name.
		user.addUserRight(participantConnection.getRepositoryDescriptor().getPermission("Task").getPermissionItem("Modify"), false);
		user.store();
		// The permission manager fetched before the change sees the denial after user.store(),
		// without reconnecting.
		assertFalse(rights.isPermitted("Task", "Modify"));
		// Only the denied item changes; View is still granted by the group.
		assertTrue(rights.isPermitted("Task", "View"));

		try {
			om.getConnection("participant", "wrong", ds);
			fail("wrong password accepted");
		} catch (IncorrectPasswordException e) {
			// expected
		}
		try {
			// With an unknown login, the user lookup fails before any password check, even when
			// the password is null.
			om.getConnection("nobody", null, ds);
			fail("unknown user accepted");
		} catch (UserNotFoundException e) {
			// expected
		}
	}

	@Test
	public void theRightsOfAWorkspacesGroupsAreStored() throws Exception {
		IConnection connection = StandardStoreFixture.workspace();
		UserGroup manager = connection.getDynamicSpace().getManagerUserGroup();
		// This guards against a vacuous pass where zero in memory would match zero rows.
		assertTrue(manager.getUserRights().size() > 0);
		// the rows in the database, not the rights held in memory by the group
		assertEquals(manager.getUserRights().size(), connection.getCollectionByOql(
				connection.getRepositoryDescriptor().getClassDescriptor(UserRight.class),
				"userGroupByUserGroupToUserRight__id=$1", new Object[] { manager.getId().toString() }).size());
	}
}
