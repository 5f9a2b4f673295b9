/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * A whole profile: getters only (006's UserInfo implements it with getters only).
 */
public interface IBelmemexUserInfo extends IBaseUserInfo {

	String getAboutMe();

	long getBirthDate();

	String getBlog();

	String getConfirmationCode();

	String getEmail();

	String getEmail2();

	boolean getGender();

	String getHomePhone();

	boolean getMayContact();

	String getMobilePhone();

	String getOfficePhone();

	byte[] getUserImage();

	String getUserPasswd();

	String getWebPage();

	String getZip();

	String getRegionInsideCountry();

	boolean isEmailVisible();

	boolean isEmail2Visible();

	int getHearAnswer();

	String getOSName();

	String getSysLanguage();
}
