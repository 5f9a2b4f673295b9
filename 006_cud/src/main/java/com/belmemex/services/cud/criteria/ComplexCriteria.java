/*
 * Combines a free-text query with an AdvancedSearchCriteria and exposes both through
 * IComplexCriteria. Each filter getter reads through to the wrapped criteria when called, so later
 * setter calls on that object show up here.
 */
package com.belmemex.services.cud.criteria;

import com.belmemex.cud.client.IComplexCriteria;

public class ComplexCriteria implements IComplexCriteria{

	private AdvancedSearchCriteria advancedCriteria;
	private String searchText;

	
	/**
	 * advancedCriteria must not be null, because every filter getter dereferences it. A null
	 * argument only fails later, with a NullPointerException on the first filter read.
	 */
	public ComplexCriteria( AdvancedSearchCriteria advancedCriteria, String searchText) {
		this.advancedCriteria = advancedCriteria;
		this.searchText = searchText;
	}

	public String getCity() {
		return this.advancedCriteria.getCity();
	}

	public String getCompany() {
		return this.advancedCriteria.getCompany();
	}

	public String getLanguage() {
		return this.advancedCriteria.getLanguage();
	}

	public String getRegion() {
		return this.advancedCriteria.getRegion();
	}

	public String getRegionInsideCountry() {
		return this.advancedCriteria.getRegionInsideCountry();
	}

	public String getTitle() {
		return this.advancedCriteria.getTitle();
	}

	public String getSearchText() {
		return searchText;
	}

}
