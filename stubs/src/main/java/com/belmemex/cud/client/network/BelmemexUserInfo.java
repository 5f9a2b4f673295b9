/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.network;

import com.belmemex.cud.client.IBelmemexUserInfo;

/**
 * A profile as the service sends and receives it: a plain bean.
 */
public class BelmemexUserInfo implements IBelmemexUserInfo {

	private String aboutMe;
	private long birthDate;
	private String blog;
	private String city;
	private String belmemexID;
	private String company;
	private String confirmationCode;
	private String email;
	private String email2;
	private boolean gender;
	private String homePhone;
	private String language;
	private String lastName;
	private String firstName;
	private boolean mayContact;
	private String mobilePhone;
	private String officePhone;
	private String region;
	private String userID;
	private byte[] userImage;
	private String userPasswd;
	private String webPage;
	private String zip;
	private boolean emailVisible;
	private boolean email2Visible;
	private String regionInsideCountry;
	private String title;
	private int hearAnswer;
	private String osName;
	private String sysLanguage;

	public BelmemexUserInfo() {
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public long getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(long birthDate) {
		this.birthDate = birthDate;
	}

	public String getBlog() {
		return blog;
	}

	public void setBlog(String blog) {
		this.blog = blog;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBelmemexID() {
		return belmemexID;
	}

	public void setBelmemexID(String belmemexID) {
		this.belmemexID = belmemexID;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public void setConfirmationCode(String confirmationCode) {
		this.confirmationCode = confirmationCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail2() {
		return email2;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}

	public boolean getGender() {
		return gender;
	}

	public void setGender(boolean gender) {
		this.gender = gender;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public boolean getMayContact() {
		return mayContact;
	}

	public void setMayContact(boolean mayContact) {
		this.mayContact = mayContact;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public byte[] getUserImage() {
		return userImage;
	}

	public void setUserImage(byte[] userImage) {
		this.userImage = userImage;
	}

	public String getUserPasswd() {
		return userPasswd;
	}

	public void setUserPasswd(String userPasswd) {
		this.userPasswd = userPasswd;
	}

	public String getWebPage() {
		return webPage;
	}

	public void setWebPage(String webPage) {
		this.webPage = webPage;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public boolean isEmailVisible() {
		return emailVisible;
	}

	public void setEmailVisible(boolean emailVisible) {
		this.emailVisible = emailVisible;
	}

	public boolean isEmail2Visible() {
		return email2Visible;
	}

	public void setEmail2Visible(boolean email2Visible) {
		this.email2Visible = email2Visible;
	}

	public String getRegionInsideCountry() {
		return regionInsideCountry;
	}

	public void setRegionInsideCountry(String regionInsideCountry) {
		this.regionInsideCountry = regionInsideCountry;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getHearAnswer() {
		return hearAnswer;
	}

	public void setHearAnswer(int hearAnswer) {
		this.hearAnswer = hearAnswer;
	}

	public String getOSName() {
		return osName;
	}

	public void setOSName(String osName) {
		this.osName = osName;
	}

	public String getSysLanguage() {
		return sysLanguage;
	}

	public void setSysLanguage(String sysLanguage) {
		this.sysLanguage = sysLanguage;
	}
}
