/*
 * Decides whether the local account profile should be uploaded to or loaded from the remote
 * profile service. It uses a transaction status and the last known profile version, both kept in
 * the plugin preference store, plus an incoming version held in memory. Callers record local edits
 * through setTransactionStatus. uploadToCud sends the profile and, on success, marks it fixed and
 * refreshes the stored version. shouldUploadToCUD and canLoadFromCUD only compare these values,
 * without contacting the server.
 */
package com.belmemex.workplace.services.profile;

import com.belmemex.database.Personal;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.search.VersionedProfileResultWrapper;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.MessageDialogType;
import com.belmemex.workplace.util.ProfileUtils;

/**
 * Supports work when remote account profile upload. Upload data into cud
 * only if local data was modified <br>
 * The incoming profile version is set through setProfileIncommingVersion<br>
 * 
 *
 */
public class ProfileOfflineManager {

    /**Transaction status fixed*/
    public static int TRANSACTION_STATUS_FIXED = 0;
    
    /**Transaction status unsaved*/
    public static int TRANSACTION_STATUS_CHANGED = 1;
    
    /**Store key transaction status*/
    private static String TRANSACTION_STATUS = "belmemex.profile.transaction.status";
    
    /**Store key last profile version*/
    private static String LAST_PROFILE_VERSION = "belmemex.profile.last.profile.version";

    /** Profile version reported by the server*/
    private static long profileIncommingVersion = 0;

    /**
     * Sets the profile version reported by the server
     * 
     * @param profileVersion
     */
    public static void setProfileIncommingVersion(final long profileVersion) {
        // Kept only in memory, so it is zero each session until set; canLoadFromCUD compares it
        // with the stored version.
        profileIncommingVersion = profileVersion;
    }

    public static void setTransactionStatus(final int status) {
        WorkplacePlugin.getDefault().getPreferenceStore().setValue(TRANSACTION_STATUS, status);
    }

    /**
     * With nothing stored, the preference store returns its default, which is zero unless one is
     * registered and so equals TRANSACTION_STATUS_FIXED.
     */
    public static int getTransactionStatus() {
        return WorkplacePlugin.getDefault().getPreferenceStore().getInt(TRANSACTION_STATUS);
    }

    private static long getLastProfileVersion() {
        return WorkplacePlugin.getDefault().getPreferenceStore().getLong(LAST_PROFILE_VERSION);
    }

    /**
     * Reads the current profile version from the server and stores it locally
     */
    public static void storeLastProfileVersion() {
        final UserInfoAdapter userAdapter = ProfileUtils.getUserInfo(Personal.getAccount());
        final CUDClientCommunicationService cudClient = CUDClientCommunicationService.getInstance();
        // -1 marks a failed lookup, in which case the previously stored version is left untouched.
        long profileVersion = -1;
        try {
            profileVersion = cudClient.getProfileVersion(userAdapter.getUserID());
        } catch (CUDCommunicationException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (profileVersion != -1) {
            WorkplacePlugin.getDefault().getPreferenceStore().setValue(LAST_PROFILE_VERSION, profileVersion);
        }
    }

    public static boolean shouldUploadToCUD(final VersionedProfileResultWrapper remoteProfile) {
        boolean changed = false;
        boolean remoteVersionHighest = false;

        if (getTransactionStatus() == TRANSACTION_STATUS_CHANGED) {
            changed = true;
        }
        // A missing remote profile counts as not newer, so the result depends only on the changed
        // status.
        if (remoteProfile == null) {
            remoteVersionHighest = false;
        } else {
            // The remote profile is newer when its version exceeds the stored one. For example,
            // with a stored 5 and a remote 6, the upload is refused even if there are local
            // changes.
            remoteVersionHighest = (getLastProfileVersion() < remoteProfile.getVersion());
        }
        return (changed && !remoteVersionHighest);
    }
    
    public static boolean canLoadFromCUD() {
        boolean fixed = false;
        boolean incommingVersionHighest = false;

        if (getTransactionStatus() == TRANSACTION_STATUS_FIXED) {
            fixed = true;
        }
        incommingVersionHighest = profileIncommingVersion > getLastProfileVersion();

        // Example: with status changed and stored version 5, an incoming version of 5 forbids
        // loading, while 7 allows it.
        return (fixed || incommingVersionHighest);
    }

    public static void uploadToCud() {
        final UserInfoAdapter userAdapter = ProfileUtils.getUserInfo(Personal.getAccount());
        final CUDClientCommunicationService cudClient = CUDClientCommunicationService.getInstance();
        boolean success = false;
        try {
            cudClient.updateUserProfile(userAdapter);
            success = true;
        } catch (CUDCommunicationException e) {
            e.printStackTrace();
            CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.NoConnection);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.Common);
        }
        // The status becomes fixed only after a successful upload, and then the version is re-read
        // from the server. On failure the status is left as it was, so shouldUploadToCUD can still
        // allow a retry.
        if (success) {
            setTransactionStatus(TRANSACTION_STATUS_FIXED);
            storeLastProfileVersion();
        }
    }
}
