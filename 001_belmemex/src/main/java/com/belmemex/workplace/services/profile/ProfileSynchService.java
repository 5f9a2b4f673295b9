/*
 * Periodically pulls changed user profiles from the CUD server and applies them to the local user
 * records and to the current account. On each timer tick, the logins of every dynamic-space member
 * plus the current account are paired with one stored version stamp and sent to the communication
 * service. The profiles it returns update each matching space user and flag dead members for
 * MemberRestoreManager. The current account's own profile may drive an offline upload and is
 * stored as the local Account. The largest returned version is then written back to the preference
 * store for the next tick. A single lazily created instance is the timer task, and static state
 * (instance, tick count, cached login) is shared across ticks.
 */
package com.belmemex.workplace.services.profile;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.search.VersionedProfileResultWrapper;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.ProfileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Acts both as the TimerTask that the timer runs and as the singleton holding the timer, so
 * startService schedules the same object that getInstance returns.
 */
public class ProfileSynchService extends TimerTask {

	private static Log log = LogService.getLog(ProfileSynchService.class);

	private static final int MINUTE = 60 * 1000; // minute in ms

	/**
	 * 15 Minutes
	 */
	public static int PERIOD = 15 * MINUTE;

    /**
     * 30 Minute 
     */
    public static int GC_PERIOD = 30 * MINUTE;

    /**
     * Counts ticks between garbage collections: with PERIOD 15 minutes and GC_PERIOD 30, tick 1
     * gives 1*15 < 30, tick 2 gives 2*15 >= 30, so System.gc runs and the count resets to 0.
     */
    private static int count = 0;

	/**
	 * Daemon timer thread, so a pending schedule does not keep the JVM alive; once cancelled, a
	 * java.util.Timer cannot accept new tasks.
	 */
	private Timer timer = new Timer("ProfileSynchServiceScheduler", true);

	/**
	 * Preference key for the last persisted version stamp; a non-null suffix is appended to it,
	 * but every caller here passes null, so one shared key is used.
	 */
	private static final String PREFIX = "belmemex.profile.version.stamp";

	/**
	 * Cached on first use by getUserLoginName and never reset afterwards, so later account changes
	 * are not reflected here.
	 */
	private static String userLoginName = null;

	private static ProfileSynchService instance = null;

	private final CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();

	/**
	 * A new String object rather than the literal, so this lock monitor is not the interned string
	 * that other code could also lock on.
	 */
	private static final String synchInstance = new String("instance");

	/**
	 * Guards reads and writes of the version stamp in the preference store.
	 */
	private final String synchProfile = new String("profile");

	private Account getCurrentAccount() {
		return Personal.getAccount();
	}

	private String getUserLoginName() {
		if (userLoginName == null)
			userLoginName = getCurrentAccount().getBelmemexName();
		return userLoginName;
	}

	/**
	 * First run comes one PERIOD after the call, then repeats every PERIOD with fixed delay;
	 * scheduling the same TimerTask twice, or after stopService, throws IllegalStateException,
	 * which is printed here rather than rethrown.
	 */
	public static void startService() {
		try {
			getInstance().timer.schedule(instance, PERIOD, PERIOD);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Cancels the timer thread itself, so no further ticks run and this instance's timer cannot be
	 * started again.
	 */
	public static void stopService() {
		getInstance().timer.cancel();
	}

	/**
	 * Lazy creation under the synchInstance lock, so concurrent first callers still get one
	 * instance.
	 */
	private static ProfileSynchService getInstance() {
		synchronized (synchInstance) {
			if (instance == null) {
				instance = new ProfileSynchService();
			}
		}
		return instance;
	}

	/**
	 * The HashSet collapses a login shared by several spaces into one entry, and the current
	 * account's name is added even when it belongs to no space.
	 */
	private Set<String> getAllLoginNames() {
		/**
		 * Get set of logins from all dynamic spaces.
		 */
		Set<IDynamicSpaceAdapter> dSpaces = SpacesService.getInstance().getAllDynamicSpaces();
		Set<String> loginsSet = new HashSet<String>();
		for (IDynamicSpaceAdapter dynamicSpaceAdapter : dSpaces) {
			loginsSet.addAll(extractNames(dynamicSpaceAdapter.getDynamicSpace().getUsers()));
		}
		/**
		 * Adds current user name to set.
		 */
		loginsSet.add(Personal.getAccount().getBelmemexName());
		return loginsSet;
	}

	/**
	 * Users without a Belmemex name are logged and left out, so they are never sent to the server.
	 */
	private Set<String> extractNames(Collection<User> users) {
		Set<String> result = new HashSet<String>();

		for (User user : users) {
			if (null == user.getBelmemexName()) {
				log.debug("BelmemexName is null for user with e-mail: " + user.getEmail());
			} else {
				result.add(user.getBelmemexName());
			}
		}
		return result;
	}
	
	/**
	 * Returns the first wrapper whose user id equals the current account name, or null when the
	 * server returned nothing for that account.
	 */
	private VersionedProfileResultWrapper getLocalProfile(List<VersionedProfileResultWrapper> versionedProfiles) {
		Account account = Personal.getAccount();
		for (VersionedProfileResultWrapper versionedProfileResultWrapper : versionedProfiles) {
			if(versionedProfileResultWrapper.getUserInfoAdapter().getUserID().equals(account.getBelmemexName())){
				return versionedProfileResultWrapper;
			}
		}
		return null;
	}

	/**
	 * Step order matters: the local incoming version is recorded before shouldUploadToCUD decides
	 * on an upload, and the upload happens before any server data is written locally. The version
	 * stamp is persisted last, so a tick that fails earlier will ask for the same changes again
	 * next time.
	 */
	public void synchUsersProfile() throws CUDCommunicationException {
		/**
		 * Performs user's profile update with CUD Server.
		 */
		try {
			Set<String> loginsSet = getAllLoginNames();
			log.debug("synchUsersProfile: found " + loginsSet.size() + " users");
			// Every login receives the same stored stamp, since restoreProfileVersions reads a
			// single key.
			List<ProfileVersion> profileVersions = restoreProfileVersions(loginsSet);
			List<String> loginNames = new LinkedList<String>();
			List<Long> versionStamps = new LinkedList<Long>();
	
			for (ProfileVersion pv : profileVersions) {
				loginNames.add(pv.getLoginName());
				versionStamps.add(pv.getVersion());
			}
	
			// loginNames and versionStamps are parallel lists: index i of one belongs to index i
			// of the other.
			List<VersionedProfileResultWrapper> versionedProfiles = communicationService.userProfileView(getCurrentAccount().getBelmemexName(),
					getCurrentAccount().getPassword(), loginNames, versionStamps);

			VersionedProfileResultWrapper localProfile = getLocalProfile(versionedProfiles);
			if(localProfile!=null){
				ProfileOfflineManager.setProfileIncommingVersion(localProfile.getVersion());
			}
			if (ProfileOfflineManager.shouldUploadToCUD(localProfile)) {
				ProfileOfflineManager.uploadToCud();
			}
			
			if (versionedProfiles != null && versionedProfiles.size() > 0) {
				log.debug("userProfileView: versionedProfiles for update = " + versionedProfiles.size());
				// Space members are updated before the account's own record, so both use the same
				// server result.
				updateMemberProfileLocally(versionedProfiles);
				String belmemexUsername = getUserLoginName();
				
				for (VersionedProfileResultWrapper versionedProfileResultWrapper : versionedProfiles) {
					if (versionedProfileResultWrapper.getUserInfoAdapter().getUserID().equals(belmemexUsername)) {
						// The server result is given the current password so the Account built
						// from it keeps working credentials when stored locally.
						versionedProfileResultWrapper.getUserInfoAdapter().setUserPasswd(getCurrentAccount().getPassword());
						// Read before storeLocally so the transaction is marked fixed only if
						// loading from CUD was allowed when this tick began.
						boolean loadFromCUD = ProfileOfflineManager.canLoadFromCUD();
						Account account = ProfileUtils.getAccount(versionedProfileResultWrapper.getUserInfoAdapter());
						account.storeLocally();
						if(loadFromCUD){
							ProfileOfflineManager.setTransactionStatus(ProfileOfflineManager.TRANSACTION_STATUS_FIXED);
						}
						break;
					}
				}
					
				// Runs only when the server returned profiles, so an empty or null result leaves
				// the stored stamp unchanged.
				persistProfileVersions(versionedProfiles);
			}else{
				log.debug("userProfileView: versionedProfiles for update is empty");
			}
		} finally{
		    try{
    		    // Runs in finally so the tick counts even when the sync throws, and any error from
    		    // the collection is swallowed.
    		    if((++ count)*PERIOD >= GC_PERIOD){
    		        System.gc();
    		        count = 0;
    		    }
		    }catch (Throwable t) {
            }
		}
	}

	/**
	 * Walks every user in every dynamic space. Named, non-pending users are grouped by name across
	 * spaces for the later account-id check. Each user that matches a returned profile is checked
	 * for being dead, refreshed from it and stored through its space's connection. After the loop,
	 * duplicates are examined and MemberRestoreManager.restore runs once for everything collected.
	 */
	private void updateMemberProfileLocally(List<VersionedProfileResultWrapper> versionedProfiles) {
		Set<IDynamicSpaceAdapter> dSpaces = SpacesService.getInstance().getAllDynamicSpaces();
		Map<String,List<User>> users = new HashMap<String, List<User>>();
		for (IDynamicSpaceAdapter adapter : dSpaces) {
			log.debug("Users in space: " + adapter.getName() + " id: " + adapter.getDynamicSpace().getId());
			for (User user : (Collection<User>) adapter.getDynamicSpace().getUsers()) {
				log.debug("\tUser: " + user.getFullName() + " BelmemexName: " + user.getBelmemexName() + " AccountId: " + user.getAccountId()
						+ " LastPeerId: " + user.getLastPeerId());
				if(user.getBelmemexName()!=null && !user.isPending()){
					List<User> dups = users.get(user.getBelmemexName());
					if(dups==null){
						dups = new ArrayList<User>();
						users.put(user.getBelmemexName(), dups);
					}
					dups.add(user);
				}
				for (VersionedProfileResultWrapper versionedProfileResultWrapper : versionedProfiles) {
					if (user.getBelmemexName() != null && versionedProfileResultWrapper.getUserInfoAdapter() != null) {
						if (user.getBelmemexName().equals(versionedProfileResultWrapper.getUserInfoAdapter().getUserID())) {
							// The dead-member check uses the user's state before
							// updateFromUserInfo overwrites it with server data.
							if (MemberRestoreManager.isDeadMember(user, versionedProfileResultWrapper.getUserInfoAdapter())) {
								log.debug("Found \"Dead Member\" name: " + user.getBelmemexName() + " in Space: " + adapter.getName());
								MemberRestoreManager.getInstance().addDeadMembersToRestore(adapter, user);
							}

							/**
							 * 1) Persist image locally. 2) Sets image property
							 * to UserLoc. 3) Saves User locally.
							 */
							log.debug("save data for user: "+user.getBelmemexName()+" LastPeerId: "+user.getLastPeerId());

							LongBinaryItem userPicture = updateFromUserInfo(user, versionedProfileResultWrapper.getUserInfoAdapter());
							try{
								adapter.getDynamicSpace().getConnection().storeLocally(user);
							}finally{
								//Clean Temp 
								if(userPicture!=null){
									// Deletes the temporary picture file even if storing the user
									// fails, so failed stores don't leave files behind.
									userPicture.getFile().delete();
								}								
							}
						}
					} else {
						// Reached when either the user has no name or the wrapper has no adapter;
						// nothing is updated for that pair.
						log.debug("User: " + user.getAccountId() + " BelmemexName: " + user.getBelmemexName() + " UserInfoAdapter: " + versionedProfileResultWrapper.getUserInfoAdapter());
					}
				}
			}
		}
		markDeadMembersByAccountId(users);
		MemberRestoreManager.getInstance().restore();
	}

	/**
	 * Compares every pair of users sharing one name: for 3 users the pairs are (0,1), (0,2) and
	 * (1,2). A pair counts only when the account ids differ but the last peer id is the same.
	 * Exceptions are logged at debug level and end the whole scan.
	 */
	private static void markDeadMembersByAccountId(Map<String,List<User>> usersMap){
		long start = System.currentTimeMillis();
		try {
			if(!usersMap.isEmpty()){
				for (String belmemexName : usersMap.keySet()) {
					List<User> users = usersMap.get(belmemexName);
					int size = users.size();
					log.debug("markDeadMembersByAccountId belmemexName: "+belmemexName+" users: "+size);
					for (int i = 0; i < size - 1; i++) {
						User user1 = users.get(i);
						for (int j = i + 1; j < size; j++) {
							User user2 = users.get(j);
							if (!user2.getAccountId().equals(user1.getAccountId()) && user2.getLastPeerId().equals(user1.getLastPeerId())) {
								int status1 = PresenceService.getInstance().getAccountStatus(user1.getAccountId()).getStatus();
								int status2 = PresenceService.getInstance().getAccountStatus(user2.getAccountId()).getStatus();
								// statuses 1 and 2 count as alive
								boolean b1 = false;
								if (status1 == AccountStatus.STATUS_ONLINE || status1 == AccountStatus.STATUS_BUSY) {
									b1 = true;
								}
								boolean b2 = false;
								if (status2 == AccountStatus.STATUS_ONLINE || status2 == AccountStatus.STATUS_BUSY) {
									b2 = true;
								}
								log.debug("markDeadMembersByAccountId userIsAlive:"+b1+" uIsAlive:"+b2);
								// Only when exactly one of the pair is online or busy is the other
								// one marked dead; if both are alive or both are not, no choice is
								// made.
								if (b1 != b2) {
									User deadUser = b1 ? user2 : user1;
									log.debug("Found \"Dead Member\" by AccountID with name: " + user1.getBelmemexName() + " in Space: " + user1.getConnection().getDynamicSpace().getName());
									IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(deadUser.getConnection().getDynamicSpace().getId());
									MemberRestoreManager.getInstance().addDeadMembersToRestore(adapter, deadUser);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.debug("markByAccountId: ",e);
		}
		long end = System.currentTimeMillis();
		log.debug("markDeadMembersByAccountId takes,ms: "+(end - start));
	}
	
	/**
	 * Contact fields (birthday, e-mails, phones) are copied only for the current account or an
	 * existing contact, while public fields are always overwritten. A birth date of 0 clears the
	 * birthday. Empty first or last names keep the old value. Returns the new picture item, or
	 * null if the server sent no image, so the caller can delete its file.
	 */
	private static LongBinaryItem updateFromUserInfo(User currentUser, UserInfoAdapter uInfo) {
		// Data about user which can see in CUD Server their data.
		if (currentUser.getBelmemexName().equals(Personal.getAccount().getBelmemexName())
				|| BusinessLogicLayerImpl.getInstance().isContactExist(currentUser.getBelmemexName())) {
			currentUser.setBirthday(uInfo.getBirthDate() == 0 ? null : new Date(uInfo.getBirthDate()));
			currentUser.setEmail(uInfo.getEmail());
			currentUser.setEmail2(uInfo.getEmail2());
			currentUser.setPrivatePhone(uInfo.getHomePhone());
			currentUser.setMobilePhone(uInfo.getMobilePhone());
			currentUser.setBusinessPhone(uInfo.getOfficePhone());
		}
		currentUser.setBlog(uInfo.getBlog());
		currentUser.setCity(uInfo.getCity());
		currentUser.setOrganization(uInfo.getCompany());
		currentUser.setTitle(uInfo.getTitle());
		currentUser.setState(uInfo.getRegionInsideCountry());
		if (uInfo.getFirstName() != null && !"".equals(uInfo.getFirstName())) {
			currentUser.setFirstName(uInfo.getFirstName());
		} else {
			log.debug("firstName is null or isEmpty!");
		}
		if (uInfo.getLastName() != null && !"".equals(uInfo.getLastName())) {
			currentUser.setLastName(uInfo.getLastName());
		} else {
			log.debug("lastName is null!");
		}
		/**
		 * Full Name have to always don't null primitive data.
		 */
		currentUser.setFullName(getUserFullName(currentUser, uInfo));
		currentUser.setCountry(uInfo.getRegion());
		currentUser.setLanguage(uInfo.getLanguage());
		// Reuses the existing picture name so a stored picture is replaced in place; without one,
		// the current millisecond time becomes the name.
		String userPictureName = currentUser.getPicture() != null ? currentUser.getPicture().getName() : new Long(System.currentTimeMillis()).toString();
		LongBinaryItem userPicture = null;
		if (uInfo.getUserImage() != null) {
			 userPicture = new LongBinaryItem(userPictureName, uInfo.getUserImage());
			currentUser.setPicture(userPicture);
		}
		currentUser.setHomepage(uInfo.getWebPage());
		return userPicture;
	}
	
	 /**
	  * Joins first and last name with a space: ("Ann", null) gives "Ann " with a trailing space,
	  * (null, "Lee") gives "Lee". When both are null or blank the trimmed result is empty, so the
	  * user's existing full name is kept.
	  */
	 private static String getUserFullName(User currentPerson, UserInfoAdapter uInfo) {
	        final String firstName = uInfo.getFirstName() == null ? "" : uInfo.getFirstName() + " ";
	        final String secondName = uInfo.getLastName() == null ? "" : uInfo.getLastName();
	        final String newFullName = firstName + secondName;

	        if (newFullName.trim().length() == 0) {
	            log.debug("fullName is null!");
	            return currentPerson.getFullName();
	        }
	        return newFullName;
	    }

	/**
	 * On first start the store is not read and 0 is returned, so the server treats every profile
	 * as new; IPreferenceStore also returns 0 for a missing long key.
	 */
	private long restoreData(String suffix, IPreferenceStore preferenceStore) {
		long version = 0;
		if(!MemberRestoreManager.getInstance().isFirstStart()){
			synchronized (synchProfile) {
				if (suffix != null) {
					version = preferenceStore.getLong(PREFIX + suffix);
				} else {
					version = preferenceStore.getLong(PREFIX);
				}
			}
		}
		log.debug("restoreData: version timestamp = " + version);
		return version;
	}

	/**
	 * Builds one ProfileVersion per login, all carrying the same stamp.
	 */
	private List<ProfileVersion> restoreProfileVersions(Set<String> logins) {
		IPreferenceStore preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();
		List<ProfileVersion> profileVersions = new LinkedList<ProfileVersion>();
		long profileVersion = restoreData(null, preferenceStore);
		Iterator<String> loginNamesIterator = logins.iterator();
		while (loginNamesIterator.hasNext()) {
			profileVersions.add(new ProfileVersion(loginNamesIterator.next(), profileVersion));
		}
		return profileVersions;
	}

	/**
	 * Keeps the largest returned version: for versions 5, 9 and 7 the stamp becomes 9. If the list
	 * is empty or all versions are 0, nothing is written. The store is saved to disk only when it
	 * has changes and is persistent, and save failures are logged, not thrown.
	 */
	private void persistProfileVersions(List<VersionedProfileResultWrapper> versionedProfileResultWrappers) {
		IPreferenceStore preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();
		long mostRecentVersion = 0;
		// Find max timestamp
		for (VersionedProfileResultWrapper vpResultWrapper : versionedProfileResultWrappers) {
			mostRecentVersion = Math.max(vpResultWrapper.getVersion(), mostRecentVersion);
		}

		if (mostRecentVersion > 0) {
			persistData(null, mostRecentVersion, preferenceStore);
			synchronized (synchProfile) {
				if (preferenceStore != null) {
					if (preferenceStore.needsSaving()) {
						if (preferenceStore instanceof IPersistentPreferenceStore) {
							try {
								((IPersistentPreferenceStore) preferenceStore).save();
							} catch (IOException e) {
								log.fatal("Unable to store changes in local Preferences (read DataBase)", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only sets the value in memory; persistProfileVersions is what saves it to disk.
	 */
	private void persistData(String suffix, long mostRecentVersion, IPreferenceStore preferenceStore) {
		synchronized (synchProfile) {
			if (suffix != null) {
				preferenceStore.setValue(PREFIX + suffix, mostRecentVersion);
			} else {
				preferenceStore.setValue(PREFIX, mostRecentVersion);
			}
		}
	}

	@Override
	public void run() {
		try {
			getInstance().synchUsersProfile();
		} catch (Exception e) {
			log.error("ProfileSynchService fails: ", e);
		}
	}

	/**
	 * Inner class to hold user login name and timestamp of profile data.
	 */
	class ProfileVersion {
		private String loginName;

		private long version;

		/**
		 * Pairs a login with the stamp sent for it to the server; being an inner class, each
		 * instance also holds a reference to the enclosing service.
		 */
		public ProfileVersion(String loginName, long version) {
			super();
			this.loginName = loginName;
			this.version = version;
		}

		public String getLoginName() {
			return loginName;
		}

		public void setLoginName(String loginName) {
			this.loginName = loginName;
		}

		public long getVersion() {
			return version;
		}

		public void setVersion(long version) {
			this.version = version;
		}
	}
}
