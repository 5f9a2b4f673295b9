package com.belmemex.workplace.ui.members;

import static org.junit.Assert.assertEquals;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpaceFixture;
import com.belmemex.workplace.util.TextUtils;

import org.junit.Test;

/**
 * A contact invited from the contact list comes with names only, as ControllerFacadeImpl builds
 * it. The pending member made of it holds the texts the member profile page shows, empty where
 * the contact left them empty.
 */
public class InviteTaskTest {

	@Test
	public void contactInvitedByNameBecomesAMemberWhoseProfileShows() throws Exception {
		IObjectManager om = SpaceFixture.open("Invited");
		DynamicSpace ds = om.addDynamicSpace("Invited", "", null);
		ds.createDefaultUserGroups();
		ds.addUser("owner", null);
		IDynamicSpaceAdapter adapter = SpaceFixture.adapter(om.getConnection("owner", null, ds));

		BaseUserInfo invited = new BaseUserInfo();
		invited.setBelmemexID("peer-of-bob");
		invited.setUserID("bob");
		invited.setFirstName("Bob");
		invited.setLastName("Miller");
		new InviteTask(adapter).addPendingMember(invited);

		User member = adapter.getDynamicSpace().getUserByBelmemexName("bob");
		assertEquals("Bob Miller", member.getFullName());
		// What TeamMemberProfilePage.setSelection passes on for another member.
		assertEquals("", TextUtils.escapeSymbols(member.getTitle()));
		assertEquals("", TextUtils.escapeSymbols(member.getOrganization()));
		assertEquals(0, member.getCountry().length());
	}
}
