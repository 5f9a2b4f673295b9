/*
 * Checks that copyValuesFromUserVO takes a contact's new info but keeps the receiver's full name
 * when the other contact has none, and that getName still returns that full name.
 */
package com.belmemex.workplace.services.im.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Merging one contact's values into another with copyValuesFromUserVO.
 */
public class UserVOTest {

	@Test
	public void mergeFromUserWithoutFullNameKeepsOwnFullName() {
		UserVO user = new UserVO("alice-guid");
		user.setFullName("Alice Smith");
		UserVO update = new UserVO("alice-guid-2");
		// The update sets only info; its full name stays unset.
		update.setInfo("new info");

		user.copyValuesFromUserVO(update);

		assertEquals("Alice Smith", user.getFullName());
		assertEquals("Alice Smith", user.getName());
		assertEquals("new info", user.getInfo());
	}
}
