/*
 * Mutable holder for optional search filters, handed to the client as IAdvancedCriteria. Each
 * field starts null and is set on its own. Accessor names differ from field names: region maps to
 * country, regionInsideCountry to state, and company to organization. Rename either side with
 * care.
 */
package com.belmemex.services.cud.criteria;

import com.belmemex.cud.client.IAdvancedCriteria;

public class AdvancedSearchCriteria implements IAdvancedCriteria{

	private String city;
	private String organization;
	private String country; //region
	private String state; // regionInsideCountry
	private String title;
	private String language;

	public AdvancedSearchCriteria(){

	}

	public String getCity() {
		return city;
	}

	public String getCompany() {
		return organization;
	}

	public String getLanguage() {
		return language;
	}

	public String getRegion() {
		return country;
	}

	public String getRegionInsideCountry() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCompany(String organization) {
		this.organization = organization;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setRegion(String country) {
		this.country = country;
	}

	public void setRegionInsideCountry(String state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
