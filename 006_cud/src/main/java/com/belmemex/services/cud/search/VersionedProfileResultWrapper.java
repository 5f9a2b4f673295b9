package com.belmemex.services.cud.search;

import com.belmemex.cud.client.VersionedProfileData;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class VersionedProfileResultWrapper extends VersionedProfileData{

	public UserInfoAdapter userInfo = null;
	
	/**
	 * UserInfoAdapter throws RuntimeException unless profile.info is a BelmemexUserInfo. Since
	 * super.info is set to the adapter, both views share that one object. Only this package can
	 * build instances.
	 */
	VersionedProfileResultWrapper(VersionedProfileData profile ){
		this.userInfo = new UserInfoAdapter( profile.info );
		super.info = this.userInfo;
		super.version = profile.version;
	}
	
	public UserInfoAdapter getUserInfoAdapter() {
		return userInfo;
	}
	
	/**
	 * A null array gives an empty list. A null element throws NullPointerException in the
	 * constructor.
	 */
	public static List<VersionedProfileResultWrapper> convertArray(VersionedProfileData[] profiles) {
		List<VersionedProfileResultWrapper> profileList = new ArrayList<VersionedProfileResultWrapper>();

		if (profiles == null) {
			return profileList;
		}

		for (VersionedProfileData profile : profiles) {
			profileList.add( new VersionedProfileResultWrapper( profile ) );
		}
		
		return profileList;
	}

	public long getVersion() {
		return super.version;
	}

}
