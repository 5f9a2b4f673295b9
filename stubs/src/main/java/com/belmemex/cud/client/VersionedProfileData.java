/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * One profile with the version stamp it has on the service.
 */
public class VersionedProfileData {

	public IBelmemexUserInfo info;
	public long version;

	public VersionedProfileData() {
	}
}
