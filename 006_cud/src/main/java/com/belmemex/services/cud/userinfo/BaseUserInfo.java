package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.IBaseUserInfo;

/**
 * A copy of the short profile a search hit carries. Names and ids can be set afterwards, so that
 * a contact or space member can be invited the same way as a search hit.
 */
public class BaseUserInfo implements IBaseUserInfo{

	private String userID;
	private String belmemexID;
	private String firstName;
	private String lastName;
	private String company = "";
	private String city = "";
	private String country = ""; //region
	private String title = "";
	private String language;

	/**
	 * Ids, names and language stay null; the optional profile texts (company, city, region,
	 * title) start empty, as a profile left empty gives them.
	 */
	public BaseUserInfo(){
	}

	/**
	 * A null argument throws NullPointerException.
	 */
	public BaseUserInfo( IBaseUserInfo info ){
		this.userID = info.getUserID();
		this.belmemexID = info.getBelmemexID();
		this.firstName = info.getFirstName();
		this.lastName = info.getLastName();
		this.company = info.getCompany();
		this.city = info.getCity();
		this.country = info.getRegion();
		this.title = info.getTitle();
		this.language = info.getLanguage();
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID( String userID ) {
		this.userID = userID;
	}

	public String getBelmemexID() {
		return belmemexID;
	}

	public void setBelmemexID( String belmemexID ) {
		this.belmemexID = belmemexID;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName( String firstName ) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName( String lastName ) {
		this.lastName = lastName;
	}

	public String getCompany() {
		return company;
	}

	public String getCity() {
		return city;
	}

	public String getRegion() {
		return country;
	}

	public String getTitle() {
		return title;
	}

	public String getLanguage() {
		return language;
	}

}
