/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * Search by profile fields; a null or empty field does not restrict the search.
 */
public interface IAdvancedCriteria {

	String getCity();

	String getCompany();

	String getLanguage();

	String getRegion();

	String getRegionInsideCountry();

	String getTitle();
}
