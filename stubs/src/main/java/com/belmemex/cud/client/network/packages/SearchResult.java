/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.network.packages;

import com.belmemex.cud.client.IBaseUserInfo;

/**
 * One page of search hits and the number of all matching users.
 */
public class SearchResult {

	public IBaseUserInfo[] foundUsers = new IBaseUserInfo[0];
	public long totalMatchingUsersCount;

	public SearchResult() {
	}
}
