package com.belmemex.workplace.init;

import com.belmemex.services.cud.userinfo.BaseUserInfo;

import java.util.Comparator;

/**
 * Orders users by first name only, ignoring case; users with equal first names keep their order,
 * since Collections.sort is stable.
 */
class MembersComparator implements Comparator
 {
	/**
	 * Compares two users by first name, ignoring case
	 *
	 * @param o1
	 * @param o2
	 * @return comparison result of the first names
	 */
	public int compare(Object o1,Object o2)
     {
		BaseUserInfo user1 = (BaseUserInfo) o1;
		BaseUserInfo user2 = (BaseUserInfo) o2;

		return  (user1.getFirstName() == null ? "" : user1.getFirstName()).compareToIgnoreCase(user2.getFirstName() == null ? "" : user2.getFirstName());
		
	}
}
