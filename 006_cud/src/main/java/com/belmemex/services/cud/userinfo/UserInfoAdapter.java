/*
 * Gives read and write access to a client user record through IBelmemexUserInfo, and accepts only
 * the concrete network BelmemexUserInfo type. Callers either wrap an existing record, sharing it,
 * or use the no-argument constructor to start from a new empty one. info is assigned only in the
 * constructor, so an adapter stays bound to one record for its whole life. getBaseUserInfo builds
 * a separate BaseUserInfo from that same record on every call.
 */
package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.IBelmemexUserInfo;
import com.belmemex.cud.client.network.BelmemexUserInfo;

/**
 * Thin view over one BelmemexUserInfo. Every getter and setter delegates to it, so writes go
 * straight into the wrapped object and show to anyone else holding it. No state of its own.
 */
public class UserInfoAdapter implements IBelmemexUserInfo{

	/**
	 * Set once in the accepting constructor and never reassigned, so it is non-null once
	 * construction finishes.
	 */
	private BelmemexUserInfo info;

	
	/**
	 * Wraps a newly created BelmemexUserInfo, so this path always passes the type check below.
	 */
	public UserInfoAdapter(){
		this( new BelmemexUserInfo() );
	}
	
	public BaseUserInfo getBaseUserInfo() {
		// Creates a new BaseUserInfo on every call, so repeated calls give distinct objects built
		// from the record's current state.
		return new BaseUserInfo( info );
	}

	/**
	 * Only BelmemexUserInfo is accepted. Any other implementation, and null (instanceof is false
	 * for null), throws RuntimeException.
	 */
	public UserInfoAdapter(IBelmemexUserInfo profile){
		if( profile instanceof BelmemexUserInfo ){
			info = ( BelmemexUserInfo ) profile;
		} else {
			// The exception is unchecked, so callers are not forced to handle it.
			// VersionedProfileResultWrapper construction lets it through for any profile whose
			// info isn't a BelmemexUserInfo.
			throw new RuntimeException( "not implemented!?" );
		}
	}

	public String getAboutMe() {
		return info.getAboutMe();
	}

	public void setAboutMe( String aboutMe ) {
		info.setAboutMe( aboutMe );
	}

	public long getBirthDate() {
		return info.getBirthDate();
	}

	/**
	 * The long passes through unchanged; no range or format check is made here.
	 */
	public void setBirthDate( long birthDate ) {
		info.setBirthDate( birthDate );
	}

	public String getBlog() {
		return info.getBlog();
	}

	public void setBlog( String blog ) {
		info.setBlog( blog );
	}

	public String getCity() {
		return info.getCity();
	}

	public void setCity(String city) {
		info.setCity( city );
	}

	public String getBelmemexID() {
		return info.getBelmemexID();
	}

	/**
	 * The value goes straight to the record with no check; an empty or null id is stored as given.
	 */
	public void setBelmemexID( String BelmemexID ) {
		info.setBelmemexID( BelmemexID );
	}

	public String getCompany() {
		return info.getCompany();
	}

	public void setCompany(String company) {
		info.setCompany( company );
	}

	public String getConfirmationCode() {
		return info.getConfirmationCode();
	}

	public void setConfirmationCode(String confirmationCode) {
		info.setConfirmationCode( confirmationCode );
	}

	public String getEmail() {
		return info.getEmail();
	}

	/**
	 * No address check happens in this adapter; whatever string is given is stored on the record.
	 */
	public void setEmail( String email ) {
		info.setEmail( email );
	}

	public String getEmail2() {
		return info.getEmail2();
	}

	public void setEmail2( String email2 ) {
		info.setEmail2( email2 );
	}

	public String getFirstName() {
		return info.getFirstName();
	}

	public void setFirstName( String firstName ) {
		info.setFirstName( firstName );
	}

	public boolean getGender() {
		return info.getGender();
	}

	public void setGender( boolean gender ) {
		info.setGender( gender );
	}

	public String getHomePhone() {
		return info.getHomePhone();
	}

	public void setHomePhone( String homePhone ) {
		info.setHomePhone( homePhone );
	}

	public String getLanguage() {
		return info.getLanguage();
	}

	public void setLanguage( String language ) {
		info.setLanguage( language );
	}

	public String getLastName() {
		return info.getLastName();
	}

	public void setLastName( String lastName ) {
		info.setLastName( lastName );
	}

	public boolean getMayContact() {
		return info.getMayContact();
	}

	public void setMayContact( boolean mayContact ) {
		info.setMayContact( mayContact );
	}

	public String getMobilePhone() {
		return info.getMobilePhone();
	}

	public void setMobilePhone( String mobilePhone ) {
		info.setMobilePhone( mobilePhone );
	}

	public String getOfficePhone() {
		return info.getOfficePhone();
	}

	public void setOfficePhone( String officePhone ) {
		info.setOfficePhone( officePhone );
	}

	public String getRegion() {
		return info.getRegion();
	}

	public void setRegion( String region ) {
		info.setRegion( region );
	}

	public String getUserID() {
		return info.getUserID();
	}

	public void setUserID( String userID ) {
		info.setUserID( userID );
	}

	public byte[] getUserImage() {
		return info.getUserImage();
	}

	/**
	 * The array reference is passed on as is in both directions, so a caller who edits the array
	 * afterwards changes the image held by the record.
	 */
	public void setUserImage(byte[] userImage) {
		info.setUserImage( userImage );
	}

	public String getUserPasswd() {
		return info.getUserPasswd();
	}

	/**
	 * The password is stored on the same record as the profile fields, so anything that can reach
	 * the record through getUserPasswd can read it.
	 */
	public void setUserPasswd( String userPasswd ) {
		info.setUserPasswd( userPasswd );
	}

	public String getWebPage() {
		return info.getWebPage();
	}

	public void setWebPage( String webPage ) {
		info.setWebPage( webPage );
	}

	public String getZip() {
		return info.getZip();
	}

	public void setZip( String zip ) {
		info.setZip( zip );
	}

	public boolean isEmail2Visible() {
		return info.isEmail2Visible();
	}

	public void setEmail2Visible( boolean email2Visible ) {
		info.setEmail2Visible( email2Visible );
	}

	public boolean isEmailVisible() {
		return info.isEmailVisible();
	}

	public void setEmailVisible( boolean emailVisible ) {
		info.setEmailVisible( emailVisible );
	}

	public String getRegionInsideCountry() {
		return info.getRegionInsideCountry();
	}

	public void setRegionInsideCountry( String regionInsideCountry ){
		info.setRegionInsideCountry( regionInsideCountry );
	}

	public String getTitle() {
		return info.getTitle();
	}

	public void setTitle(String title) {
		info.setTitle( title );
	}

	public int getHearAnswer() {
		return info.getHearAnswer();
	}

	/**
	 * Any int is accepted and passed through; no set of allowed answers is enforced here.
	 */
	public void setHearAnswer( int hearAnswer ) {
		info.setHearAnswer( hearAnswer );
	}

	public String getOSName() {
		return info.getOSName();
	}

	public void setOSName(String OSName) {
		info.setOSName( OSName );
	}

	public String getSysLanguage() {
		return info.getSysLanguage();
	}

	public void setSysLanguage(String sysLanguage) {
		info.setSysLanguage( sysLanguage );
	}

}
