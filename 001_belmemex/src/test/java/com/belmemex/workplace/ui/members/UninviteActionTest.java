/*
 * Runs UninviteAction with true as its third argument, which is how these tests perform removals
 * without any questions. One test removes two members after the first one has already been deleted
 * from the space, and checks that the second is removed anyway. The other test runs the action
 * with no adapter at all.
 */
package com.belmemex.workplace.ui.members;

import static org.junit.Assert.assertNull;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpaceFixture;

import java.util.Arrays;

import org.junit.Test;

/**
 * Members removed without questions, as MemberRestoreManager and ContactListManager do it.
 */
public class UninviteActionTest {

	@Test
	public void memberAfterOneNoLongerInTheSpaceIsStillRemoved() throws Exception {
		IObjectManager om = SpaceFixture.open("Uninvite");
		DynamicSpace ds = om.addDynamicSpace("Uninvite", "", null);
		ds.createDefaultUserGroups();
		ds.addUser("owner", null);
		IDynamicSpaceAdapter adapter = SpaceFixture.adapter(om.getConnection("owner", null, ds));
		DynamicSpace space = adapter.getDynamicSpace();

		User ann = space.addUser("ann", null);
		ann.setAccountId("account-of-ann");
		ann.store();
		User bob = space.addUser("bob", null);
		bob.setAccountId("account-of-bob");
		bob.store();
		// Both members are captured before ann is deleted, so the first entry in the list refers
		// to a user the space no longer holds.
		Member gone = new Member(space.getId(), ann);
		Member stays = new Member(space.getId(), bob);
		adapter.getConnection().delete(ann);
		// Confirms the precondition: ann can no longer be found by her account id before the
		// action runs.
		assertNull(space.getUserByAccountId("account-of-ann"));

		// gone comes first in the list, so bob is removed only if the run carries on past the
		// missing member.
		new UninviteAction(Arrays.asList(gone, stays), adapter, true).run();

		assertNull(space.getUserByAccountId("account-of-bob"));
	}

	@Test
	public void unattendedRunWithoutSpaceDoesNothing() {
		// Ends without an exception and without a dialog.
		new UninviteAction(Arrays.asList(new Member(null, null)), null, true).run();
	}
}
