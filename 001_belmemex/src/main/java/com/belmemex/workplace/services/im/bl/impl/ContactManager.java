/*
 * Keeps a process-wide cache of chat contacts keyed by belmemex name. The cache is built from the
 * users of every dynamic space and filled in from the business logic layer and the presence
 * service. One instance is created lazily by getInstance, which also registers it for space member
 * events. Those events update the cache and a per-name count of spaces, then notify the registered
 * UI chat handlers. Presence changes arrive through the listener that startMonitoring installs,
 * memberListChanged reconciles the cache with the database contact list, and new contacts are sent
 * to CUD on a pool thread.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.core.log.Logger;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.userinfo.ContactAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.contactlist.ContactListManager;
import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.AccountStatusEvent;
import com.belmemex.workplace.services.presence.IAccountStatusListener;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.im.IUIChatHandler;
import com.belmemex.workplace.ui.members.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactManager implements IMemberContactsHandler, IMemberContactsHandlerProvider {

	private static final Logger log = Logger.getLogger(ContactManager.class);

	private static ContactManager cm = null;
	/**
	 * UI chat handlers told about status, add, remove and update events. Callers iterate over a
	 * copy, so a handler can be added or removed during a callback without a
	 * ConcurrentModificationException.
	 */
	private Set<IUIChatHandler> handler = Collections.synchronizedSet(new HashSet<IUIChatHandler>());
	/**
	 * Contact cache keyed by belmemex name, which is the VO's GUID. Iteration and check-then-act
	 * steps lock the map itself, as Collections.synchronizedMap requires for iteration.
	 */
	private Map<String, UserContactVO> usersMap = Collections.synchronizedMap(new HashMap<String, UserContactVO>());
	/**
	 * Number of spaces each belmemex name appears in. A name whose count reaches zero is removed
	 * rather than kept at zero, so containsKey means at least one space.
	 */
	private Map<String, Integer> userNumber = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Account id to belmemex name pairs taken from space users and read by
	 * getBelmemexNameByAccountId. This class only ever adds to it.
	 */
	private Set<AccountToUserRelation> accountsForBelmemexName = Collections.synchronizedSet(new HashSet<AccountToUserRelation>());
	/**
	 * The local user's contact VO. Set by getLocalUser, or by convertToUserConactVO when a
	 * converted user's account id equals ownerAccountId.
	 */
	private UserContactVO owner;
	/**
	 * Read once at class load and refreshed by getLocalUser. Compared with user and event account
	 * ids to recognise the local account.
	 */
	private static String ownerAccountId = Personal.getAccount().getAccountId();
	private BusinessLogicLayerImpl bll = BusinessLogicLayerImpl.getInstance();
	// 0 = offline, 1 = online
	private static Integer ownerAccountStatus = AccountStatus.STATUS_ONLINE;
	/**
	 * Guards ownerAccountStatus, which starts online, is written by the status listener and is
	 * read by convertRemoteStatus.
	 */
	private static final Object ownerAccountStatusLock = new Object();

	/**
	 * Private, so the only instance comes from getInstance, which also wires up the event
	 * listeners.
	 */
	private ContactManager() {
	}

	/**
	 * Built lazily, once. The result stays null while the account has no belmemex name, and the
	 * next call tries again. convertToUserConactVO can also set owner.
	 */
	public UserContactVO getLocalUser() {
		if (owner == null) {
			Account me = Personal.getAccount();

			String belmemexNameMe = me.getBelmemexName();
			if (belmemexNameMe != null) {
				final UserContactVO myself = new UserContactVO();
				ownerAccountId = me.getAccountId();
				myself.setAccountId(ownerAccountId);
				myself.setGUID(belmemexNameMe);
				myself.setImage(me.getPicture());
				myself.setName(me.getFullName());

				// Peer id, status and replication version come from the presence service rather
				// than the Account, so the owner VO carries live presence as of the moment it is
				// built.
				AccountStatus status = PresenceService.getInstance().getAccountStatus(me.getAccountId());
				myself.setBelmemexId(status.getPeerId());
				myself.setStatus(status.getStatus());
				myself.setVersion(status.getReplicationServiceVersion());
				// Cached under its own belmemex name, so GUID lookups find the owner like any
				// other contact.
				addToUsersMap(myself.getGUID(), myself);
				owner = myself;
			}
		}

		return owner;
	}

	/**
	 * A put under an existing name replaces the earlier VO. Callers that must keep the existing
	 * entry check containsKey first.
	 */
	private void addToUsersMap(String belmemexName, UserContactVO user) {
		usersMap.put(belmemexName, user);
	}

	/**
	 * Returns the same object as getLocalUser, typed as UserVO, and is null while the account has
	 * no belmemex name.
	 */
	public UserVO getLocalUserVO() {
		return getLocalUser();
	}

	/**
	 * On the first call, creates the instance and registers it with ContactsDSListener and with
	 * ContactListenerController for each dynamic space known at that moment. Later calls return
	 * the same instance.
	 */
	public static synchronized ContactManager getInstance() {
		if (cm == null) {
			cm = new ContactManager();
			ContactsDSListener.setHandler(cm);
			registerMemberListeners(cm);
		}
		return cm;
	}

	/**
	 * Fills the cache from the spaces first, then synchronises with CUD. A synchronisation failure
	 * is only logged, so the cache stays filled.
	 */
	public void initContactList() {
		getAllUsers();
		try {
			ContactListManager.synchronizeContactList();
		} catch (Exception e) {
			log.debug("Can't synchronize contacts with CUD: ", e);
		}
	}

	/**
	 * Detaches from ContactsDSListener and drops all UI handlers. The cache, the space counts and
	 * the instance itself are kept.
	 */
	public void stop() {
		ContactsDSListener.setHandler(null);
		removeAllHandler();
	}

	/**
	 * Counts in how many spaces a belmemex name appears and returns the new count. The first
	 * sighting gives 1, and a user seen in two spaces ends at 2.
	 */
	private int incrementUserNumber(String belmemexName) {
		int number;
		// Locked so the read and the put form one step. getContacts already holds this lock and
		// re-enters it, which Java monitors allow.
		synchronized (userNumber) {
			if (!userNumber.containsKey(belmemexName)) {
				number = 1;
				userNumber.put(belmemexName, number);
				log.debug("inc: new user: " + belmemexName);
			} else {
				number = userNumber.get(belmemexName);
				number++;
				userNumber.put(belmemexName, number);
				log.debug("inc: user: " + belmemexName + " already in " + number + " spaces");
			}
		}

		return number;
	}

	/**
	 * Returns the remaining count. Example: a count of 2 becomes 1 and is kept, while a count of 1
	 * becomes 0 and the entry is removed. A name that is not counted returns 0 and nothing
	 * changes.
	 */
	private int decrementUserNumber(String belmemexName) {
		int number;
		synchronized (userNumber) {
			if (userNumber.containsKey(belmemexName)) {
				number = userNumber.get(belmemexName);
				number--;
				if (number > 0) {
					userNumber.put(belmemexName, number);
					log.debug("dec: user: " + belmemexName + " remains in " + number + " spaces");
				} else {
					userNumber.remove(belmemexName);
					number = 0;
					log.debug("dec: user: " + belmemexName + " remains in ZERO spaces");
				}
			} else {
				log.debug("dec: no such user: " + belmemexName);
				return 0;
			}
		}
		return number;
	}

	/**
	 * True while the name is counted in at least one space, because decrementUserNumber removes
	 * entries that reach zero.
	 */
	private boolean isUserNumberExists(String belmemexName) {
		return userNumber.containsKey(belmemexName);
	}

	/**
	 * Rebuilds the space count from scratch: the map is cleared, then each user with a belmemex
	 * name is counted once for every space listing it. The returned HashSet collapses users only
	 * as far as User.equals matches them, while the count still grows once per space.
	 */
	private Set<User> getContacts() {

		log.debug("getContacts:");

		final Set<IDynamicSpaceAdapter> spaces = SpacesService.getInstance().getAllDynamicSpaces();

		final Set<User> users = new HashSet<User>();

		synchronized (userNumber) {

			// Clearing and recounting happen under one lock, so no other caller sees a half-built
			// count.
			userNumber.clear();

			for (IDynamicSpaceAdapter space : spaces) {
				log.debug("Contacts from space:" + space.getName() + " > id:" + space.getDynamicSpace().getId());
				for (Object userObj : space.getDynamicSpace().getUsers()) {
					User user = (User) userObj;
					// Users without a belmemex name are neither returned nor counted.
					if (user.getBelmemexName() == null) {
						continue;
					}
					if (log.isDebugEnabled()) {
						log.debug("User: " + user.toString());
					}
					users.add(user);
					incrementUserNumber(((User) userObj).getBelmemexName());
				}
			}
		}
		updateAccountIdToBelmemexName(users);
		return users;
	}

	private void updateAccountIdToBelmemexName(Set<User> users) {
		for (User u : users) {
			accountsForBelmemexName.add(new AccountToUserRelation(u.getAccountId(), u.getBelmemexName()));
		}
	}

	/**
	 * Searches the collected relations first, holding their lock because iterating a synchronized
	 * set requires it. On a miss it scans every space's users and remembers the first match.
	 * Returns null for a null id or when no space has the account.
	 */
	private String getBelmemexNameByAccountId(String accountId) {
		if (accountId == null) {
			return null;
		}
		synchronized (accountsForBelmemexName) {

			Iterator<AccountToUserRelation> iterator = accountsForBelmemexName.iterator();
			while (iterator.hasNext()) {
				AccountToUserRelation currUser = iterator.next();
				if (currUser.getAccountId().equals(accountId)) {
					return currUser.getBelmemexName();
				}
			}
		}
		final Set<IDynamicSpaceAdapter> spaces = SpacesService.getInstance().getAllDynamicSpaces();
		for (IDynamicSpaceAdapter space : spaces) {
			for (Object userObj : space.getDynamicSpace().getUsers()) {
				if (accountId.equals(((User) userObj).getAccountId())) {
					accountsForBelmemexName.add(new AccountToUserRelation(accountId, ((User) userObj).getBelmemexName()));
					return ((User) userObj).getBelmemexName();
				}
			}
		}
		return null;
	}

	/**
	 * Registers the provider with ContactListenerController once for each dynamic space that
	 * exists at call time.
	 */
	private static void registerMemberListeners(IMemberContactsHandlerProvider provider) {
		final Set<IDynamicSpaceAdapter> spaces = SpacesService.getInstance().getAllDynamicSpaces();
		for (IDynamicSpaceAdapter space : spaces) {
			log.debug("registerMemberListeners for space: " + space.getName() + " id: " + space.getDynamicSpace().getId());
			ContactListenerController.register(space.getDynamicSpace(), provider);
		}
	}

	/**
	 * Maps each database VO to the cached contact with the same GUID, keeping input order. A GUID
	 * that is no longer cached keeps the database VO, whose name is overwritten with the GUID so
	 * it still shows. A null list gives an empty list.
	 */
	public List<UserVO> convertDbUserVOs(List<UserVO> dbUserVOs) {
		final List<UserVO> userVOs = new ArrayList<UserVO>();

		if (dbUserVOs == null) {
			return userVOs;
		}
		synchronized (usersMap) {
			for (UserVO db : dbUserVOs) {
				if (usersMap.containsKey(db.getGUID())) {
					userVOs.add(usersMap.get(db.getGUID()));
				} else {
					log.debug("M. convertDbUserVOs: no such user " + db.getGUID() + " in usersMap. this user has un-invited from any space.");
					db.setName(db.getGUID());
					userVOs.add(db);
				}
			}
		}
		return userVOs;
	}

	/**
	 * Single-item form of convertDbUserVOs. The argument must not be null. On a cache miss the
	 * passed VO itself is changed and returned.
	 */
	public UserVO convertDbUserVO(UserVO dbUserVO) {
		synchronized (usersMap) {
			if (usersMap.containsKey(dbUserVO.getGUID())) {
				return usersMap.get(dbUserVO.getGUID());
			} else {
				log.debug("1. convertDbUserVO: no such user " + dbUserVO.getGUID() + " in usersMap. this user has un-invited from any space.");
				dbUserVO.setName(dbUserVO.getGUID());
				return dbUserVO;
			}
		}
	}

	/**
	 * Fills the cache only when it is empty, so the first call pulls all space users and later
	 * calls return cached values. Pending users created by anyone other than the owner are
	 * skipped. The result is a new set, so changing it does not touch the cache.
	 */
	public Set<UserVO> getAllUsers() {
		final Set<UserVO> userVOs = new HashSet<UserVO>();

		synchronized (usersMap) {
			if (usersMap.isEmpty()) {
				for (User user : getContacts()) {
					if (isPendingCreatedByOther(user)) {
						log.debug("skip pending user created by others: " + user.getBelmemexName());
						continue;
					}

					// Cached with loadFromDb false, so the business layer's select and update
					// calls in convertToUserConactVO receive false.
					convertAndCache(user, true, false);
				}
			}
			userVOs.addAll(usersMap.values());
		}
		return userVOs;
	}

	private static void doLog(String msg, Throwable e) {
		log.debug(msg, e);
		log.error(msg, e);
	}

	/**
	 * Removes the owner VO from the fresh copy that getAllUsers returns. While no owner exists,
	 * remove(null) leaves the set as it is.
	 */
	public Set<UserVO> getAllContactsExceptLocalUser() {
		Set<UserVO> allContacts = getAllUsers();
		if (allContacts != null && !allContacts.isEmpty()) {
			allContacts.remove(getLocalUser());
		}
		return allContacts;
	}

	/**
	 * Returns owner only when the name equals the owner's GUID. It never builds the owner, so
	 * until owner is set every name gives null.
	 */
	private UserVO getIfOwner(String belmemexName) {
		if (owner != null && belmemexName != null) {
			if (belmemexName.equals(owner.getGUID())) {
				return owner;
			} else
				return null;
		} else
			return null;
	}

	/**
	 * A single get on the synchronized map. Callers that combine it with other steps hold the
	 * usersMap lock themselves.
	 */
	UserContactVO getUserByGUID(String guid) {
		return usersMap.get(guid);
	}

	/**
	 * Linear scan that returns the first cached contact whose belmemexId equals the peer id.
	 * Returns null for a null id or when nothing matches.
	 */
	private UserContactVO getUserContactVOByPeerId(String peerId) {
		if (peerId == null)
			return null;
		synchronized (usersMap) {
			for (UserContactVO userContactVO : usersMap.values()) {
				if (peerId.equals(userContactVO.getBelmemexId()))
					return userContactVO;
			}
		}
		return null;
	}

	/**
	 * Marks every cached contact offline and returns a snapshot of all of them. Both steps run
	 * under the cache lock, so a contact added meanwhile cannot be missed.
	 */
	private List<UserVO> forceToOffline() {
		List<UserVO> list;
		synchronized (usersMap) {

			for (UserContactVO userContactVO : usersMap.values()) {
				userContactVO.setStatus(AccountStatus.STATUS_OFFLINE);
			}
			list = new ArrayList<UserVO>(usersMap.values());

		}
		return list;
	}

	/**
	 * Re-reads each cached contact's status by peer id. Contacts unknown to the presence service
	 * keep their status. Returns a snapshot of all cached contacts, changed or not.
	 */
	private List<UserVO> updateStatuses() {
		List<UserVO> list;
		synchronized (usersMap) {
			for (Iterator<UserContactVO> iterator = usersMap.values().iterator(); iterator.hasNext();) {
				UserVO userContactVO = iterator.next();
				AccountStatus currStatus = PresenceService.getInstance().getAccountStatusByPeerId(userContactVO.getBelmemexId());
				if (currStatus != null) {
					userContactVO.setStatus(currStatus.getStatus());
				}
			}
			list = new ArrayList<UserVO>(usersMap.values());
		}
		return list;
	}

	/**
	 * Prefers the peer id and falls back to the account id. Returns null when the GUID is not
	 * cached or both values are null.
	 */
	public String getPeerIdByGUID(String GUID) {
		synchronized (usersMap) {
			if (usersMap.containsKey(GUID)) {
				UserContactVO user = usersMap.get(GUID);
				String peerId = user.getBelmemexId();
				String accountId = user.getAccountId();
				if (peerId != null) {
					return peerId;
				} else if (accountId != null) {
					return accountId;
				}
			}
			return null;
		}
	}

	/**
	 * Only STATUS_OFFLINE gives false; busy and every other value count as not offline.
	 */
	static boolean isNotOffline(int status) {
		if (status == AccountStatus.STATUS_OFFLINE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Narrower than isNotOffline: only online and busy pass.
	 */
	static boolean isOnlineOrBusy(int status) {
		if (status == AccountStatus.STATUS_ONLINE || status == AccountStatus.STATUS_BUSY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the input users whose cached entry is online or busy, judged by the cached status
	 * rather than the input VO's own. Users missing from the cache are dropped. The input objects
	 * themselves are returned.
	 */
	List<UserVO> getOnlyOnlineUsers(List<UserVO> users) {
		List<UserVO> userVOs = new ArrayList<UserVO>();

		synchronized (usersMap) {
			for (UserVO user : users) {
				if (usersMap.containsKey(user.getGUID()) && isOnlineOrBusy(usersMap.get(user.getGUID()).getStatus())) {
					log.debug("Online user: " + user.getGUID());
					userVOs.add(user);
				}
			}
		}
		return userVOs;
	}

	/**
	 * Keeps the input users whose cached entry reports IM support. Users missing from the cache
	 * are dropped without a log line.
	 */
	List<UserVO> getUsersSupportIM(List<UserVO> users) {

		List<UserVO> userVOs = new ArrayList<UserVO>();

		synchronized (usersMap) {
			for (UserVO user : users) {
				if (usersMap.containsKey(user.getGUID())) {
					UserContactVO userContact = usersMap.get(user.getGUID());
					if (userContact.isSupportIM()) {
						userVOs.add(user);
					} else {
						log.debug("IM does not supported by User: " + user.getGUID());
					}
				}
			}
		}
		log.debug("Get Users which support IM. Size: " + userVOs.size());
		return userVOs;
	}

	/**
	 * Filters by GUID through getIfOwner, so while owner is unset no user is removed.
	 */
	public List<UserVO> exceptLocalUser(List<UserVO> users) {
		List<UserVO> userVOs = new ArrayList<UserVO>();

		for (UserVO user : users) {
			if (null == ContactManager.getInstance().getIfOwner(user.getGUID())) {
				userVOs.add(user);
			}
		}

		return userVOs;
	}

	/**
	 * Uses the owner VO's account id when that VO exists, otherwise the current account's id. Only
	 * an exact offline status counts, so busy is not offline.
	 */
	public boolean isLocalUserOffline() {
		UserContactVO localUser = getLocalUser();
		String accountId = localUser != null ? localUser.getAccountId() : Personal.getAccount().getAccountId();
		return PresenceService.getInstance().getAccountStatus(accountId).getStatus() == AccountStatus.STATUS_OFFLINE;
	}

	/**
	 * Rebuilds the contact set through getContacts, which also resets the space counts, then
	 * returns the first user whose belmemex name equals the GUID.
	 */
	private User getContact(String guid) {

		final Set<User> users = getContacts();

		for (User user : users) {
			if (user.getBelmemexName().equals(guid)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns the cached VO when the GUID is present. Otherwise it builds one and caches it: from
	 * the space user plus the database VO when the user is in a space, or from the database VO
	 * alone.
	 */
	private UserContactVO convert(UserVO dbUserVO) {
		synchronized (usersMap) {
			if (usersMap.containsKey(dbUserVO.getGUID())) {
				return usersMap.get(dbUserVO.getGUID());
			} else {

				UserContactVO vo;
				User contactInSpace = getContact(dbUserVO.getGUID());
				if (contactInSpace == null) {
					vo = convertToUserConactVO(dbUserVO);
				} else {
					vo = convertToUserConactVO(contactInSpace, dbUserVO);
				}

				int i = 0;
				log.debug("put new user " + dbUserVO.getGUID() + " in usersMap.");
				addToUsersMap(dbUserVO.getGUID(), vo);
				return vo;
			}
		}
	}

	/**
	 * A VO already cached is returned as it is, and both flags are ignored. With addToUsersMap
	 * false the new VO is built but not stored, so the next call builds another one.
	 */
	private UserContactVO convertAndCache(User belmemexUser, boolean addToUsersMap, boolean loadFromDb) {
		synchronized (usersMap) {
			if (usersMap.containsKey(belmemexUser.getBelmemexName())) {
				return usersMap.get(belmemexUser.getBelmemexName());
			} else {
				UserContactVO vo = convertToUserConactVO(belmemexUser, loadFromDb);
				log.debug("put new user " + belmemexUser.getBelmemexName() + " in usersMap.");
				if (addToUsersMap) {
					addToUsersMap(belmemexUser.getBelmemexName(), vo);
				}
				return vo;
			}
		}
	}

	/**
	 * Same as the three-argument form with loadFromDb set to true.
	 */
	private UserContactVO convertAndCache(User belmemexUser, boolean addToUsersMap) {
		return convertAndCache(belmemexUser, addToUsersMap, true);
	}

	/**
	 * Starts from the business layer record for the belmemex name, then overwrites identity,
	 * status and image from the space user and the presence service, and saves the result through
	 * updateUserVO. Invite status is A when the name belongs to a non-pending space user,
	 * otherwise P.
	 */
	private UserContactVO convertToUserConactVO(User user, boolean loadFromDb) {
		log.debug("converting User to UserContactVO: " + user.getBelmemexName());
		UserContactVO userContactVO;

		UserVO userVO = new UserVO(user.getBelmemexName());
		userVO = bll.selectUser(userVO, loadFromDb);
		// When the business layer has no record, a VO holding only the belmemex name is used.
		if (userVO == null) {
			userVO = new UserVO(user.getBelmemexName());
		}
		userContactVO = new UserContactVO(userVO);

		// The status is used without a null check, so getAccountStatus must answer for every
		// account id that reaches this point.
		AccountStatus accStatus = PresenceService.getInstance().getAccountStatus(user.getAccountId());

		userContactVO.setGUID(user.getBelmemexName());
		if (user.getFullName() == null) {
			int i = 0; // TODO should be added fullname
			i++;
		}

		userContactVO.setFullName(user.getFullName());
		userContactVO.setAccountId(user.getAccountId());
		// The last peer id is copied only for a contact that is not offline; the owner check below
		// sets it regardless.
		if (isNotOffline(accStatus.getStatus())) {
			userContactVO.setBelmemexId(user.getLastPeerId());
		}
		userContactVO.setVersion(accStatus.getReplicationServiceVersion());
		userContactVO.setStatus(accStatus.getStatus());
		log.debug("User: " + user.getBelmemexName() + " with status = " + accStatus.getStatus());

		userContactVO.setId(userVO.getId());
		userContactVO.setImage(user.getPicture());
		userContactVO.setInviteStatus(SpacesService.getInstance().containsNotPendingUser(user.getBelmemexName()) ? "A" : "P");
		// The owner is recognised by account id. It gets its last peer id even when offline and
		// replaces any earlier owner VO.
		if (user.getAccountId().equals(ownerAccountId)) {
			userContactVO.setBelmemexId(user.getLastPeerId());
			this.owner = userContactVO;
		}
		bll.updateUserVO(userContactVO, loadFromDb);
		return userContactVO;
	}

	/**
	 * Builds a VO from the database VO alone, with version and status looked up in the presence
	 * service by peer id. Without a presence entry the version is 0 and the status keeps the new
	 * VO's default. isInContactList is not copied; memberAdded(UserVO) sets it afterwards.
	 */
	private UserContactVO convertToUserConactVO(UserVO belmemexUser) {

		UserContactVO userContactVO;
		AccountStatus accStatus = PresenceService.getInstance().getAccountStatusByPeerId(belmemexUser.getBelmemexId());
		log.debug("converting User to UserContactVO: " + belmemexUser.getGUID());
		userContactVO = new UserContactVO();
		userContactVO.setGUID(belmemexUser.getGUID());
		userContactVO.setId(belmemexUser.getId());
		userContactVO.setBelmemexId(belmemexUser.getBelmemexId());
		if (accStatus == null) {
			userContactVO.setVersion(0);
		} else {
			userContactVO.setVersion(accStatus.getReplicationServiceVersion());
		}
		if (accStatus != null) {
			userContactVO.setStatus(accStatus.getStatus());
		}
		userContactVO.setCudContactId(belmemexUser.getCudContactId());
		userContactVO.setInviteStatus(belmemexUser.getInviteStatus());
		userContactVO.setInviteType(belmemexUser.getInviteType());
		userContactVO.setFullName(belmemexUser.getFullName());
		userContactVO.setInfo(belmemexUser.getInfo());
		userContactVO.setCheckCode(belmemexUser.getCheckCode());
		userContactVO.setContactVersion(belmemexUser.getContactVersion());
		return userContactVO;
	}

	/**
	 * Takes identity and contact fields from the database VO and the picture from the space user.
	 * The peer id comes from the space user's last peer id only when presence reports the account
	 * as not offline; otherwise the database peer id stays.
	 */
	private UserContactVO convertToUserConactVO(User user, UserVO belmemexUser) {

		UserContactVO userContactVO;
		AccountStatus accStatus = PresenceService.getInstance().getAccountStatusByPeerId(belmemexUser.getBelmemexId());
		log.debug("converting User to UserContactVO: " + belmemexUser.getGUID());
		userContactVO = new UserContactVO();
		userContactVO.setGUID(belmemexUser.getGUID());
		userContactVO.setId(belmemexUser.getId());
		if (accStatus == null) {
			userContactVO.setVersion(0);
		} else {
			userContactVO.setVersion(accStatus.getReplicationServiceVersion());
		}

		userContactVO.setBelmemexId(belmemexUser.getBelmemexId());
		if (accStatus != null && isNotOffline(accStatus.getStatus())) {
			userContactVO.setBelmemexId(user.getLastPeerId());
		}
		userContactVO.setImage(user.getPicture());
		if (accStatus != null) {
			userContactVO.setStatus(accStatus.getStatus());
		}

		userContactVO.setCudContactId(belmemexUser.getCudContactId());
		userContactVO.setInviteStatus(belmemexUser.getInviteStatus());
		userContactVO.setInviteType(belmemexUser.getInviteType());
		userContactVO.setFullName(belmemexUser.getFullName());
		userContactVO.setInfo(belmemexUser.getInfo());
		userContactVO.setCheckCode(belmemexUser.getCheckCode());
		userContactVO.setContactVersion(belmemexUser.getContactVersion());
		userContactVO.setIsInContactList(belmemexUser.isInContactList());
		return userContactVO;
	}

	/**
	 * Returns the cached contact's image, or null when the GUID is not cached.
	 */
	LongBinaryItem getUserImage(UserVO userVO) {
		UserContactVO contact = null;
		if (usersMap.containsKey(userVO.getGUID())) {
			contact = usersMap.get(userVO.getGUID());
		}
		if (contact != null) {
			return contact.getImage();
		} else {
			return null;
		}
	}

	/**
	 * Removing first, then adding, leaves exactly one entry when the same handler registers again.
	 */
	public void addIUIChatHandler(IUIChatHandler handler) {
		this.handler.remove(handler);
		this.handler.add(handler);
	}

	private void removeAllHandler() {
		this.handler.clear();
	}

	/**
	 * Reports any remote status as offline while the owner's account is offline. Example: a remote
	 * user who is online is reported offline until the owner comes back; otherwise the status
	 * passes through unchanged.
	 */
	public static int convertRemoteStatus(int status) {
		synchronized (ownerAccountStatusLock) {
			if (ownerAccountStatus.intValue() == AccountStatus.STATUS_OFFLINE) {
				log.debug("Trying to set status: " + status + ". Current Account is OFFLINE!");
				return AccountStatus.STATUS_OFFLINE;
			}
		}
		return status;
	}

	/**
	 * Each call registers a new listener object. An event for the owner's account going offline or
	 * online forces the whole cache offline or refreshes it, and reports every contact. Any other
	 * event updates only the cached contact whose peer id matches.
	 */
	public void startMonitoring() {
		IAccountStatusListener listener = new IAccountStatusListener() {

			@Override
			public void statusChanged(AccountStatusEvent event) {
				List<UserVO> statusChangeUsers = new ArrayList<UserVO>();

				synchronized (ownerAccountStatusLock) {
					// The owner check and the status write happen under ownerAccountStatusLock, so
					// convertRemoteStatus never reads a half-applied change. forceToOffline and
					// updateStatuses then take the cache lock inside it.
					if (ownerAccountId.equals(event.getAccountStatus().getAccountId())) {
						ownerAccountStatus = event.getAccountStatus().getStatus();
						log.debug("Update Owner Account status to: " + ownerAccountStatus);
						if (ownerAccountStatus.equals(AccountStatus.STATUS_OFFLINE)) {
							log.debug("Current Account became OFFLINE!");
							statusChangeUsers.addAll(forceToOffline());
						} else if (ownerAccountStatus.equals(AccountStatus.STATUS_ONLINE)) {
							log.debug("Current Account became ONLINE!");
							statusChangeUsers.addAll(updateStatuses());
						}
					}
				}

				// Also reached for the owner's own events with a status other than 0 or 1. The
				// user is matched by peer id, so a cached contact without a belmemexId is never
				// found here.
				if (statusChangeUsers.isEmpty()) {
					String peerId = event.getAccountStatus().getPeerId();
					UserContactVO user = ContactManager.this.getUserContactVOByPeerId(peerId);

					if (user == null) {
						log.debug("Status changed. No such user in userMap: " + peerId);
						return;
					}

					user.setStatus(event.getAccountStatus().getStatus());
					user.setVersion(event.getAccountStatus().getReplicationServiceVersion());

					// The peer id is refreshed only for statuses other than offline, so an offline
					// contact keeps its last peer id and can still be matched on its next event.
					if (ContactManager.isNotOffline(user.getStatus())) {
						user.setBelmemexId(event.getAccountStatus().getPeerId());
					}
					statusChangeUsers.add(user);
				}
				// Handlers are called after both locks have been released.
				if (!handler.isEmpty()) {
					Iterator<IUIChatHandler> iterator = new ArrayList<IUIChatHandler>(handler).iterator();
					while (iterator.hasNext()) {
						IUIChatHandler handler = iterator.next();
						handler.statusChanged(statusChangeUsers);
					}
				}
			}
		};
		PresenceService.getInstance().addAccountStatusListener(listener);
	}

	/**
	 * Runs on the thread pool. Asks CUD to add the given belmemex names, then syncs the contact
	 * list with the returned adapters. On any failure, names that CUD did not return are marked as
	 * out of the contact list with DELETED invite status and saved, and then memberListChanged
	 * reconciles the cache.
	 */
	class AddUsersToContactListWorker extends BackgroundWorker {

		private Collection<String> userForContactList;

		public AddUsersToContactListWorker(Collection<String> userForContactList) {
			this.userForContactList = userForContactList;
		}

		@Override
		public Object doAsynchron() {
			log.debug("AddUsersToContactListWorker started");
			if (!userForContactList.isEmpty()) {

				// Starts empty, so if the CUD call itself throws, every requested name counts as
				// not added.
				List<ContactAdapter> result = new ArrayList<ContactAdapter>();
				try {
					// Signal - prepare to CUD invite contact
					if (!userForContactList.isEmpty()) {
						result = CUDClientCommunicationService.getInstance().addBelmemexContacts(userForContactList.toArray(new String[userForContactList.size()]), false);
						for (ContactAdapter contactAdapter : result) {
							log.debug("Contact Adapter retrivied from CUD:" + contactAdapter);
						}
					}

					ContactListManager.synchronizeContactList(result);
				} catch (Exception e1) {
					log.debug("Couldn't register contacts on CUD ", e1);

					// requested users that were not returned from CUD
					Set<String> notAddedUsers = new HashSet<String>();
					notAddedUsers.addAll(userForContactList);
					Set<String> addedUsers = new HashSet<String>();
					for (ContactAdapter resultContact : result) {
						addedUsers.add(resultContact.getBelmemexName());
					}
					notAddedUsers.removeAll(addedUsers);

					if (!notAddedUsers.isEmpty()) {
						for (String string : notAddedUsers) {
							UserContactVO notAddedUser = getUserByGUID(string);
							log.debug("Move to 'Not Connected':" + string);
							if (notAddedUser != null) {
								log.debug("Move to 'Not Connected' notAddedUser:" + notAddedUser);
								notAddedUser.setIsInContactList(false);
								notAddedUser.setInviteStatus(InviteStatus.DELETED.getStringIdentifier());
								BusinessLogicLayerImpl.getInstance().updateUserVO(notAddedUser);
							}
						}
					}
					memberListChanged();
				}
			}
			log.debug("AddUsersToContactListWorker done!");
			// Returns the requested names whether or not CUD accepted them.
			return userForContactList;
		}

	}

	/**
	 * Sorts incoming space users. Users created by the owner, and pending users, are counted but
	 * not cached; the owner is neither counted nor cached. The others are cached if new and
	 * counted, and a name whose count becomes 1 is queued for CUD. All of this runs under the
	 * cache lock, the CUD submission runs after it, and any exception is logged and swallowed.
	 */
	@Override
	public void membersAdded(Collection<User> users) {

		try {
			final List<UserVO> newlyAdded = new ArrayList<UserVO>();
			Set<String> idsToAddCUD = new HashSet<String>();
			synchronized (usersMap) {
				UserVO cached;

				for (User user : users) {
					log.debug("Trying to Add new member to space: " + user.getBelmemexName());

					User createdBy = user.getCreatedBy();
					if (createdBy != null && ownerAccountId.equals(createdBy.getAccountId())) {
						// contacts created by me are not added to the contact list here
						incrementUserNumber(user.getBelmemexName());
						log.debug("Not Add member to Contact List created by ME");
						continue;
					} else if (ownerAccountId.equals(user.getAccountId())) {
						log.debug("Not Add ME");
						continue;
					} else if (user.isPending()) {
						incrementUserNumber(user.getBelmemexName());
						log.debug("Not Add PENDING member to Contact List");
						continue;
					}
					cached = getUserByGUID(user.getBelmemexName());

					if (null == cached) {
						cached = convertAndCache(user, true);
					}
					// Also excludes the owner VO by VO equality, not only by account id.
					if (!cached.equals(getLocalUser())) {
						newlyAdded.add(cached);
					}
				}

				if (!newlyAdded.isEmpty()) {
					for (UserVO userVO : newlyAdded) {
						int number = incrementUserNumber(userVO.getGUID());
						// Example: a user already counted in one space reaches 2 here and is not
						// sent to CUD again, while a user seen for the first time reaches 1 and is
						// queued.
						if (1 == number) {// local user already filtered
							log.debug("notify listeners that NEW user added: " + userVO.getGUID());
							log.debug("Contact prepare to add to CUD: " + userVO.getGUID());
							idsToAddCUD.add(userVO.getGUID());
						}
					}
				}
			}
			addToContactList(idsToAddCUD);
		} catch (Exception e) {
			log.debug("MemberAddedToSpaceWorker failed: ", e);
			log.error("MemberAddedToSpaceWorker failed: ", e);
		}
	}

	/**
	 * Does nothing for an empty set; otherwise submits one worker for the whole set. A failed
	 * submission is only logged, so those names stay cached but never reach CUD.
	 */
	private void addToContactList(Set<String> idsToAddCUD) {

		log.debug("Add To CUD users (size) : " + idsToAddCUD.size());
		if (idsToAddCUD.size() > 0) {
			AddUsersToContactListWorker job = new AddUsersToContactListWorker(idsToAddCUD);
			try {
				ThreadPool.getInstance().performWork(job, BasicWorkerAdapter.class);
			} catch (Exception e1) {
				log.debug("Can't run MemberAddedToSpaceWorker: ", e1);
				log.error("Can't run MemberAddedToSpaceWorker: ", e1);
			}
		}
	}

	/**
	 * Wraps the user in a one-element list, so the single and batch paths follow the same rules.
	 */
	@Override
	public void memberAdded(User user) {
		log.debug("Add only one user: " + user.getBelmemexName());
		final Collection<User> collection = new ArrayList<User>();
		collection.add(user);
		membersAdded(collection);
	}

	/**
	 * Caches the database user through convert, unless it is the owner, flags it as in the contact
	 * list and tells every handler through newMemberAdded. Unlike membersAdded, it changes neither
	 * the space counts nor CUD.
	 */
	public void memberAdded(UserVO user) {

		final List<UserVO> newlyAdded = new ArrayList<UserVO>();
		synchronized (usersMap) {
			UserVO converted;
			if (!user.equals(getLocalUser())) {
				converted = convert(user);
				converted.setIsInContactList(true);
				newlyAdded.add(converted);
				log.debug("memberAdded(UserVO): " + converted);
			}
		}

		if (!newlyAdded.isEmpty()) {

			final List<UserVO> filtered = new ArrayList<UserVO>();
			for (UserVO member : newlyAdded) {
				filtered.add(member);
			}
			if (!filtered.isEmpty()) {

				for (IUIChatHandler handler : new ArrayList<IUIChatHandler>(handler)) {
					handler.newMemberAdded(filtered);
				}
			}
		}
	}

	/**
	 * Removes users one at a time, so each user triggers its own handler notification.
	 */
	@Override
	public void membersRemoved(Collection<User> users) {
		for (User user : users) {
			memberRemoved(user);
		}
	}

	/**
	 * For a cached user who is not the owner, decrements the space count outside the cache lock.
	 * The user is evicted and handlers are told only when no space counts it anymore and the
	 * business layer has no contact for it. Example: a user in two spaces removed from one drops
	 * to 1 and stays cached.
	 */
	@Override
	public void memberRemoved(User user) {

		final List<UserVO> toRemove = new ArrayList<UserVO>();
		synchronized (usersMap) {
			UserVO cached;

			cached = getUserByGUID(user.getBelmemexName());

			if (null != cached && !cached.equals(getLocalUser())) {
				toRemove.add(cached);
				log.debug("memberRemoved CANDIDAT (user): " + user);
			}
		}
		if (!toRemove.isEmpty()) {

			final List<UserVO> removed = new ArrayList<UserVO>();
			for (UserVO userVO : toRemove) {
				decrementUserNumber(userVO.getGUID());
				if (!isUserNumberExists(userVO.getGUID()) && !BusinessLogicLayerImpl.getInstance().isContactExist(userVO.getGUID())) {
					removed.add(userVO);
					usersMap.remove(userVO.getGUID());
					log.debug("memberRemoved (user): " + userVO.getGUID());
				}
			}
			if (!removed.isEmpty()) {

				for (IUIChatHandler handler : new ArrayList<IUIChatHandler>(handler)) {
					handler.memberRemoved(removed);
				}
			}
		}

	}

	/**
	 * Evicts by GUID without checking space counts or the database, so the caller decides that the
	 * user should go. Handlers are told even when the GUID was not cached.
	 */
	public void memberRemoved(UserVO user) {
		final List<UserVO> toRemove = new ArrayList<UserVO>();
		synchronized (usersMap) {
			if (!user.equals(getLocalUser())) {
				toRemove.add(user);
				log.debug("memberRemoved CANDIDAT (UserVO): " + user);
			}
		}
		if (!toRemove.isEmpty()) {

			final List<UserVO> removed = new ArrayList<UserVO>();
			for (UserVO userVO : toRemove) {
				usersMap.remove(userVO.getGUID());
				log.debug("removing user from contacts: " + userVO.getGUID());
				removed.add(userVO);
			}
			if (!removed.isEmpty()) {

				for (IUIChatHandler handler : new ArrayList<IUIChatHandler>(handler)) {
					handler.memberRemoved(removed);
				}
			}
		}
	}

	/**
	 * Sets the flag on every VO in place and returns the same set.
	 */
	private static Set<UserVO> updateInContactList(Set<UserVO> users) {

		for (UserVO userVO : users) {
			userVO.setIsInContactList(true);
		}
		return users;
	}

	/**
	 * Returns a new set holding the input VOs that are flagged as in the contact list.
	 */
	private static Set<UserVO> getOnlyInContactList(Collection<UserVO> users) {
		Set<UserVO> inContactList = new HashSet<UserVO>();
		for (UserVO userVO : users) {
			if (userVO.isInContactList()) {
				inContactList.add(userVO);
			}
		}
		return inContactList;
	}

	/**
	 * Reconciles the cache with the business layer's user list, all under the cache lock. Flagged
	 * contacts missing from the database are evicted, or moved to 'Not connected' if still active
	 * in a space. Database users not yet flagged are flagged or added. The overlap, the unflagged
	 * contacts and the moved ones are refreshed from the database and sent to every handler in one
	 * memberUpdated call.
	 */
	public void memberListChanged() {

		synchronized (usersMap) {

			// 0: get up-to-date users lists
			// 1: DB (current, in DB)
			Set<UserVO> currentUsersVO = new HashSet<UserVO>(BusinessLogicLayerImpl.getInstance().selectAllUserVOs());
			Set<UserVO> tobeUpdatedInContactList = new HashSet<UserVO>();

			Set<UserVO> cachedInContactList = getOnlyInContactList(getAllContactsExceptLocalUser());
			// Each call to getAllContactsExceptLocalUser returns a fresh copy of the cache without
			// the owner, so the two sets here are independent.
			Set<UserVO> cachedNotInContactList = new HashSet<UserVO>(getAllContactsExceptLocalUser());
			cachedNotInContactList.removeAll(cachedInContactList);

			// 2: cache (in UI)
			Set<UserVO> cached = new HashSet<UserVO>(cachedInContactList);

			// 3: results: to be updated in cache (from DB)
			Set<UserVO> updateUsers = new HashSet<UserVO>(currentUsersVO);

			// Keeps the full database set, because currentUsersVO is reduced on the next line.
			Set<UserVO> notDeletedCache = new HashSet<UserVO>(currentUsersVO);

			// Afterwards currentUsersVO holds only the database users that are not flagged cached
			// contacts, which are the ones to add. All these set operations rely on UserVO
			// equality.
			currentUsersVO.removeAll(cachedInContactList);

			// contact list users that are no longer in the DB
			Set<UserVO> forRemovingUsers = cachedInContactList;
			// cachedInContactList is changed in place here. cached was copied from it beforehand,
			// so the retainAll below still sees every flagged cached contact.
			forRemovingUsers.removeAll(notDeletedCache);

			// Example: with database users {a,b,c} and flagged cached contacts {b,d}, a and c are
			// added, d is removed, and b plus every unflagged cached contact is updated.
			updateUsers.retainAll(cached);
			updateUsers.addAll(cachedNotInContactList);

			log.debug("sync. contact list");
			// to be removed
			for (UserVO userVO : forRemovingUsers) {
				log.debug("User to remove: " + userVO.getGUID());
				// A user in no space is evicted, an active non-pending space member is kept but
				// moved to 'Not connected', and a member that is only pending is evicted.
				if (!SpacesService.getInstance().containsUser(userVO.getGUID())) {
					log.debug("Remove user from CL (no such user in spaces): " + userVO);
					memberRemoved(userVO);
					continue;
				} else {
					if (SpacesService.getInstance().containsNotPendingUser(userVO.getGUID())) {
						log.debug("Active user in spaces. Do update." + userVO.getGUID());
						UserVO toUpdate = getUserByGUID(userVO.getGUID());
						if (toUpdate != null) {
							log.debug("User before update: " + toUpdate);
							// userVO is itself a cached object, so toUpdate is normally the same
							// object; the flag and DELETED status are set after the copy so the
							// copy cannot overwrite them.
							toUpdate.copyValuesFromUserVO(userVO);

							// no contained in spaces for Contact List
							toUpdate.setIsInContactList(false);
							toUpdate.setInviteStatus(InviteStatus.DELETED.getStringIdentifier());
							log.debug("Move to 'Not connected'. Update: " + toUpdate + " to UserVO: " + userVO);
							updateUsers.add(toUpdate);
						} else {
							int i = 0;
							log.debug("No User in cache: " + userVO.getGUID());
						}
						continue;
					} else {
						log.debug("Error? Remove pending user: " + userVO);
						memberRemoved(userVO);
						continue;
					}
				}
			}

			// to be added: DB users not yet in the contact list
			for (UserVO userVO : currentUsersVO) {
				log.debug("Handle DB (current) user: " + userVO);

				// A space member that is already cached is refreshed from the database and
				// flagged. Otherwise memberAdded(UserVO) builds, caches and announces it.
				if (SpacesService.getInstance().containsUser(userVO.getGUID())) {

					log.debug("User in a space. Move to Contact List from 'Not Connected'");
					UserVO toUpdate = getUserByGUID(userVO.getGUID());
					if (toUpdate != null) {
						// copy all values from userVO to update
						toUpdate.copyValuesFromUserVO(userVO);
						toUpdate.setIsInContactList(true);
						updateUsers.add(toUpdate);
						log.debug("After update: " + toUpdate);
					} else {
						log.debug("Error? User in space but not in Cache. Add new member: " + userVO.getGUID());
						memberAdded(userVO);
					}
				} else {
					log.debug("No user in space. Add to Contact List: " + userVO.getGUID());
					memberAdded(userVO);
				}
			}

			// update: forUpdating
			for (UserVO userVO : updateUsers) {
				// Each user is copied onto the cached VO with the same GUID. For cache objects
				// added above, this copies a VO onto itself. The presence lookup below only logs
				// and does not change the status.
				UserVO toUpdate = getUserByGUID(userVO.getGUID());
				if (toUpdate != null) {
					log.debug("Update User: " + toUpdate + " to " + userVO);
					toUpdate.copyValuesFromUserVO(userVO);
					log.debug("After Update: " + toUpdate);
					AccountStatus currStatus = PresenceService.getInstance().getAccountStatusByPeerId(userVO.getBelmemexId());
					if (currStatus != null) {
						log.debug("User: " + toUpdate.getGUID() + " Change status from: " + toUpdate.getStatus() + " to " + currStatus.getStatus() + " AccountId: "
								+ currStatus.getAccountId());
					}
				} else {
					log.debug("Error!: No such user in the cache: " + userVO.getGUID());
				}
			}

			// 4: send updated users to UI
			for (IUIChatHandler handler : new ArrayList<IUIChatHandler>(this.handler)) {
				handler.memberUpdated(new ArrayList<UserVO>(updateUsers));
			}
		}
	}

	/**
	 * Returns the shared instance built by getInstance.
	 */
	@Override
	public IMemberContactsHandler getHandler() {
		return cm;
	}

	private boolean isFullNameChanged(UserContactVO changedUser, UserContactVO currentUser) {
		if (changedUser == null || currentUser == null) {
			return false;
		}
		if (changedUser.getName() == null) {
			return false;
		}
		return changedUser.getName().equals(currentUser.getName());
	}

	private boolean isImageChanged(UserContactVO changedUser, UserContactVO currentUser) {
		return true;
	}

	/**
	 * True for a pending user created by someone other than the owner, or one with no recorded
	 * creator. Non-pending users, and pending users the owner created, give false.
	 */
	private static boolean isPendingCreatedByOther(User user) {
		if (user.isPending()) {
			User createdBy = user.getCreatedBy();
			if (createdBy != null && !createdBy.getAccountId().equals(ownerAccountId)) {
				return true;
			} else if (createdBy == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates name and picture of a cached contact, or caches a new
	 * non-pending user and schedules it for the CUD contact list.
	 */
	@Override
	public void memberUpdated(User user) {
		log.debug("memberUpdated: " + user.getBelmemexName());

		final List<UserContactVO> updateds = new ArrayList<UserContactVO>();
		Set<String> idsToAddCUD = new HashSet<String>();
		synchronized (usersMap) {

			UserContactVO cached;

			// Checked before the cache lookup, so such a user is skipped even if it is already
			// cached.
			if (isPendingCreatedByOther(user)) {
				log.debug("memberUpdated: skip pending user created by others: " + user.getBelmemexName());
				return;
			}

			cached = getUserByGUID(user.getBelmemexName());

			if (null != cached) {
				cached.updateNameAndPictureFromUser(user);
				updateds.add(cached);
			} else {
				// A pending user that is not yet cached is ignored; only a non-pending new user is
				// cached and queued for CUD.
				if (user.isPending()) {
					return;
				}
				idsToAddCUD.add(convertAndCache(user, true).getGUID());
			}

		}
		// Called after the cache lock is released, so the pool submission does not block other
		// cache users.
		addToContactList(idsToAddCUD);

		if (!updateds.isEmpty()) {

			log.debug("notify listeners that " + updateds.size() + " user(-s) updated");

			// Each handler first gets the batch update, then one image change per updated contact
			// with its cached image.
			for (IUIChatHandler handler : new ArrayList<IUIChatHandler>(this.handler)) {
				handler.memberUpdated(updateds);
				for (UserContactVO userContactVO : updateds) {
					handler.profileImageChanged(userContactVO, userContactVO.getImage());
				}
			}
		}
	}

	/**
	 * Finds the first dynamic space that is among the status's domains and has a user with the
	 * event's account id. It wraps that user in a Member for the space, carrying the current
	 * presence status. Returns null when no space matches; without a presence status the Member
	 * keeps its default.
	 */
	public static Member getMemberByAccountStatusEvent(AccountStatusEvent event) {
		AccountStatus fullStatus = event.getAccountStatus();

		String accountId = fullStatus.getAccountId();

		final Set<IDynamicSpaceAdapter> spaces = SpacesService.getInstance().getAllDynamicSpaces();
		// Domain ids go into a set, so each space check is a hash lookup instead of a scan of the
		// array.
		Set<ObjectId> domainsSet = new HashSet<ObjectId>(Arrays.asList(fullStatus.getDomains()));

		for (final IDynamicSpaceAdapter space : spaces) {

			if (domainsSet.contains(space.getDynamicSpace().getId())) {

				User accountUser = space.getDynamicSpace().getUserByAccountId(accountId);
				if (accountUser != null) {
					Member member = new Member(space.getDynamicSpace().getId(), accountUser);
					AccountStatus accountStatus = PresenceService.getInstance().getAccountStatus(accountId);
					if (accountStatus != null) {
						member.setAccountStatus(accountStatus.getStatus());
					}
					return member;
				}
			}
		}

		return null;
	}
}
