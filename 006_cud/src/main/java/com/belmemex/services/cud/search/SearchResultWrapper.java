/*
 * Pairs an array of users with a count in public mutable fields. The constructor stores the array
 * reference as given, and nothing here ties count to the array length.
 */
package com.belmemex.services.cud.search;

import com.belmemex.services.cud.userinfo.BaseUserInfo;

public class SearchResultWrapper {
	
	public BaseUserInfo[] users;
	public long count;

	public SearchResultWrapper(BaseUserInfo[] users, long count){
		this.users = users;
		this.count = count;
	}
	
}
