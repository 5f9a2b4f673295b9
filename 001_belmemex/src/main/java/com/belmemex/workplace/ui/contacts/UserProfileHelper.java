/*
 * Looks up a user's office, home and mobile phone numbers by name and returns them in a map keyed
 * by the three constants. Dynamic spaces are searched first. Only when none of them knows the user
 * is the CUD service asked, using the logged-in account's name and password captured when the
 * class is first loaded.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.search.VersionedProfileResultWrapper;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UserProfileHelper {
    private static final CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();
    /**
     * Keys of the maps returned by getUserByBelmemexName; both lookup paths use the same three.
     */
    public static final String OFFICE_PHONE = "office_phone";
    public static final String HOME_PHONE = "home_phone";
    public static final String MOBILE_PHONE = "mobile_phone";
    private static String cName;
    private static String cPassword;

    static {
        // Credentials are read once at class initialization, so getUserFromCUD does not see later
        // account changes.
        cName = Personal.getAccount().getBelmemexName();
        cPassword = Personal.getAccount().getPassword();
    }

    /**
     * Get User's phone information base on Belmemex Name.
     * @param cName the Belmemex Name.
     * @return the HashMap that stores users phone number information (empty if nothing was found).
     */
    public static HashMap<String, String> getUserByBelmemexName(String cName) {
        // A map built from a space user always has all three keys, although values may be null.
        // The CUD fallback may return an empty map.
        User user = getUserFromSpaces(cName);
        if (user == null) {
            return getUserFromCUD(cName);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(OFFICE_PHONE, user.getBusinessPhone());
        map.put(HOME_PHONE, user.getPrivatePhone());
        map.put(MOBILE_PHONE, user.getMobilePhone());
        return map;
    }

    private static User getUserFromSpaces(String cName) {
        // The first space returning a non-null user wins. The result is null when no space matches
        // or there are no spaces.
        User user = null;
        for (IDynamicSpaceAdapter dynamicSpace : SpacesService.getInstance().getAllDynamicSpaces()) {
            user = dynamicSpace.getDynamicSpace().getUserByBelmemexName(cName);
            if (user != null) {
                return user;
            }
        }
        return user;
    }

    private static HashMap<String, String> getUserFromCUD(String cNameCal) {
        // Requests exactly one login with version 0 and uses only the first result. The map stays
        // empty when the list is empty, when the first wrapper or its user info is null, or when a
        // CUDCommunicationException occurs.
        HashMap<String, String> map = new HashMap<String, String>();
        List<String> logins = new LinkedList<String>();
        logins.add(cNameCal);
        List<Long> versions = new LinkedList<Long>();
        versions.add(new Long(0));
        try {
            List<VersionedProfileResultWrapper> userList = communicationService.userProfileView(cName, cPassword, logins, versions);
            if (userList != null && userList.size() > 0) {
                VersionedProfileResultWrapper wrapper = userList.get(0);
                if (wrapper != null && wrapper.getUserInfoAdapter() != null) {
                    map.put(OFFICE_PHONE, wrapper.getUserInfoAdapter().getOfficePhone());
                    map.put(HOME_PHONE, wrapper.getUserInfoAdapter().getHomePhone());
                    map.put(MOBILE_PHONE, wrapper.getUserInfoAdapter().getMobilePhone());
                }
            }
        } catch (CUDCommunicationException e) {
            e.printStackTrace();
        }
        System.out.println("getUserFromCUD " + map.toString());
        return map;
    }
}
