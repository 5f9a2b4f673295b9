/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * Search by profile fields and by free text together.
 */
public interface IComplexCriteria extends IAdvancedCriteria {

	String getSearchText();
}
