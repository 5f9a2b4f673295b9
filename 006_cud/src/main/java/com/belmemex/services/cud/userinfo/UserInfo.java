/*
 * Read-only snapshot of an IBelmemexUserInfo that keeps only the identity, location, language,
 * blog, homepage and picture fields. The copying constructor reads them once; the no-argument
 * constructor leaves every field null. All other interface getters return fixed values: null for
 * strings and images, false for booleans and 0 for numbers. The source's web page is stored as
 * homepage and its image as picture, but getWebPage and getUserImage still return null, so read
 * getHomepage and getPicture to get those values.
 */
package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.IBelmemexUserInfo;

public class UserInfo implements IBelmemexUserInfo{

	private String blog;
	private String homepage;
	private byte[] picture;
	private String language;

	private String city;
	private String company;
	private String country; //region
	private String state; // regionInsideCountry
	private String title;
	
	private String firstName;
	private String lastName;
	private String userId;
	private String belmemexId;

	
	/**
	 * cUserInfo must not be null. The picture array reference is stored exactly as the source
	 * returned it; this constructor makes no copy.
	 */
	public UserInfo( IBelmemexUserInfo cUserInfo ){
		this.state = cUserInfo.getRegionInsideCountry();
		this.homepage = cUserInfo.getWebPage();
		this.blog = cUserInfo.getBlog();
		this.picture = cUserInfo.getUserImage();
		this.company = cUserInfo.getCompany();
		this.firstName = cUserInfo.getFirstName();
		this.lastName = cUserInfo.getLastName();
		this.country = cUserInfo.getRegion();
		this.title = cUserInfo.getTitle();
		this.city = cUserInfo.getCity();
		
		this.belmemexId = cUserInfo.getBelmemexID();
		this.userId = cUserInfo.getUserID();
		
		this.language = cUserInfo.getLanguage();
	}
	
	/**
	 * Every field stays null, so each getter returns null, false or 0.
	 */
	public UserInfo(){
	}
	
	public String getBlog() {
		return blog;
	}

	public String getHomepage() {
		return homepage;
	}

	public byte[] getPicture() {
		return picture;
	}

	public String getLanguage() {
		return language;
	}

	public String getCity() {
		return city;
	}

	public String getBelmemexID() {
		return belmemexId;
	}

	public String getCompany() {
		return company;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getRegion() {
		return country;
	}

	public String getTitle() {
		return title;
	}

	public String getUserID() {
		return userId;
	}

	public String getRegionInsideCountry() {
		return state;
	}

	/**
	 * From here on, each getter ignores the stored state and returns a constant, so setting data
	 * on the source has no effect on these results.
	 */
	public boolean getGender() {
		return false;
	}

	public long getBirthDate() {
		return 0;
	}

	public String getAboutMe() {
		return null;
	}

	public String getEmail() {
		return null;
	}

	public String getEmail2() {
		return null;
	}

	public boolean isEmailVisible() {
		return false;
	}

	public boolean isEmail2Visible() {
		return false;
	}

	public String getMobilePhone() {
		return null;
	}

	public String getOfficePhone() {
		return null;
	}

	public String getHomePhone() {
		return null;
	}

	public String getWebPage() {
		return null;
	}

	public String getZip() {
		return null;
	}

	public boolean getMayContact() {
		return false;
	}

	public String getConfirmationCode() {
		return null;
	}

	public String getUserPasswd() {
		return null;
	}

	public byte[] getUserImage() {
		return null;
	}

	public int getHearAnswer() {
		return 0;
	}

	public String getOSName() {
		return null;
	}

	public String getSysLanguage() {
		return null;
	}

	

}
