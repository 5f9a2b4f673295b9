package com.belmemex.workplace.init;

import static org.junit.Assert.assertTrue;

import com.belmemex.services.cud.userinfo.BaseUserInfo;

import org.junit.Test;

/**
 * A found user whose first name is unset sorts as an empty name, before any given one.
 */
public class MembersComparatorTest {

	@Test
	public void unsetFirstNameSortsFirst() {
		MembersComparator comparator = new MembersComparator();
		BaseUserInfo noName = new BaseUserInfo();
		BaseUserInfo ann = new BaseUserInfo();
		ann.setFirstName("Ann");

		assertTrue(comparator.compare(noName, ann) < 0);
		assertTrue(comparator.compare(ann, noName) > 0);
	}
}
