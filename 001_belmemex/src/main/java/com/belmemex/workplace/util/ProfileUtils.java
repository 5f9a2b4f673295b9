package com.belmemex.workplace.util;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.services.profile.ProfileOfflineManager;

import java.util.Date;

/**
 * Miscellaneous utilities for profile manipulation
 * 
 */
public class ProfileUtils {
	
	
    /**
     * Returns a UserInfoAdapter filled from the given account.
     */
    public static UserInfoAdapter getUserInfo(Account account) {
    	// Some names differ between the two types: privatePhone maps to homePhone, businessPhone
    	// to officePhone, country to region, state to regionInsideCountry, and belmemexName to
    	// userID.
    	UserInfoAdapter userInfo = new UserInfoAdapter();
        Date date = account.getBirthday();
        // With no birthday, the adapter's birth date is left unset.
        if(date != null) {
        	userInfo.setBirthDate(date.getTime());
        }
    	userInfo.setBlog(account.getBlog());
    	userInfo.setCity(account.getCity());
    	userInfo.setCompany(account.getCompany());
    	userInfo.setEmail(account.getEmail());
    	userInfo.setEmail2(account.getEmail2());
    	userInfo.setEmailVisible(account.isEmailVisible());
    	userInfo.setEmail2Visible(account.isEmail2Visible());
    	userInfo.setFirstName(account.getFirstName());
    	userInfo.setHomePhone(account.getPrivatePhone());
    	userInfo.setLanguage(account.getLanguage());
    	userInfo.setLastName(account.getLastName());
    	userInfo.setMobilePhone(account.getMobilePhone());
    	userInfo.setOfficePhone(account.getBusinessPhone());
    	userInfo.setRegion(account.getCountry());
    	userInfo.setRegionInsideCountry(account.getState());
    	userInfo.setTitle(account.getTitle());
    	userInfo.setUserID(account.getBelmemexName());
        LongBinaryItem lbi = account.getPicture();
        userInfo.setUserImage((lbi == null) ? null : lbi.getData());        
    	userInfo.setUserPasswd(account.getPassword());
    	userInfo.setWebPage(account.getHomepage());
    	// The Belmemex ID comes from the local computer's peer id, not from the account.
    	userInfo.setBelmemexID(Personal.getComputer().getPeerId());
    	return userInfo;
    }
    
    /**
     * Copies the given user info into the local account when it may be loaded from CUD.
     */
	public static Account getAccount(UserInfoAdapter user) {
		// Changes the shared account object returned by Personal.getAccount and saves nothing
		// here. When CUD loading is not allowed, the account is returned unchanged.
		final Account account = Personal.getAccount();

		 if(ProfileOfflineManager.canLoadFromCUD()){			 
			// The birth date is cleared when the adapter holds no date.
			final Long birthDate = user.getBirthDate();
			account.setBirthday((birthDate == null || birthDate == 0) ? null : new Date(birthDate)); 
			account.setBlog(user.getBlog());
			account.setCity(user.getCity());
			account.setCompany(user.getCompany());
			account.setEmail(user.getEmail());
			account.setEmail2(user.getEmail2());
			account.setEmailVisible(user.isEmailVisible());
			account.setEmail2Visible(user.isEmail2Visible());
			account.setFirstName(user.getFirstName());
			account.setPrivatePhone(user.getHomePhone());
			account.setLanguage(user.getLanguage());
			account.setLastName(user.getLastName());
			account.setMobilePhone(user.getMobilePhone());
			account.setBusinessPhone(user.getOfficePhone());
			account.setCountry(user.getRegion());
			account.setState(user.getRegionInsideCountry());
			account.setTitle(user.getTitle());
			account.setBelmemexName(user.getUserID());
			final byte[] bytes = user.getUserImage();
			// The picture is always replaced with a new "picture.jpg" item, even when bytes is
			// null.
			account.setPicture(new LongBinaryItem("picture.jpg", bytes));
			account.setPassword(user.getUserPasswd());
			account.setHomepage(user.getWebPage());
		 }

		return account;
	}
}
