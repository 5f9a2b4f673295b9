/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * The part of a profile that a search hit carries.
 */
public interface IBaseUserInfo {

	String getUserID();

	String getBelmemexID();

	String getFirstName();

	String getLastName();

	String getCompany();

	String getCity();

	String getRegion();

	String getTitle();

	String getLanguage();
}
