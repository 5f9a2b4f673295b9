/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud. It is no client of any server: it keeps the directory itself,
 * in files on this machine (see CUDStore), so that the program's sign-in, profiles, search and
 * contact list work without the maker's sign-in server.
 */
package com.belmemex.cud.client;

import com.belmemex.cud.client.exceptions.EAccDeniedException;
import com.belmemex.cud.client.exceptions.EBelmemexNameAlreadyExistsException;
import com.belmemex.cud.client.exceptions.EBelmemexNameWasCorrectException;
import com.belmemex.cud.client.exceptions.ECommunicationException;
import com.belmemex.cud.client.exceptions.EEmailAddressIsIncorrectException;
import com.belmemex.cud.client.exceptions.EIncorrectBelmemexNameException;
import com.belmemex.cud.client.exceptions.EInvalidCfmCodeException;
import com.belmemex.cud.client.exceptions.EServerLogicException;
import com.belmemex.cud.client.exceptions.EUserALreadyExistsException;
import com.belmemex.cud.client.network.BelmemexUserInfo;
import com.belmemex.cud.client.network.Contact;
import com.belmemex.cud.client.network.EmailContact;
import com.belmemex.cud.client.network.ImportContact;
import com.belmemex.cud.client.network.SocialContact;
import com.belmemex.cud.client.network.SocialNetwork;
import com.belmemex.cud.client.network.StartConferenceResult;
import com.belmemex.cud.client.network.packages.SearchResult;
import com.belmemex.cud.client.utils.BelmemexNameValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The central user directory kept in local files. It answers from that data only: a wrong
 * password is refused, an unconfirmed account asks for its code, a search finds the stored
 * profiles that match. Mails the real service would send (confirmation codes, new passwords,
 * invitations) are written as files under the store's mail/ folder. What needs an outside service
 * (webmail and social-network import, social messages, conferences) fails with
 * ECommunicationException, as the real client does when it cannot connect.
 */
class LocalCUDService implements IBelmemexCUDService {

	private static final String ACCOUNTS = "accounts";
	private static final String CONTACTS = "contacts";
	private static final String MAIL = "mail";
	private static final String FEEDBACK = "feedback";
	private static final String SENDER = "Belmemex CUD (local stand-in)";
	private static final String PROFILE = "profile.";
	private static final int MAX_HITS = 100;
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final CUDStore store = new CUDStore();
	private final SecureRandom random = new SecureRandom();
	private final String trustStorePath;

	/**
	 * The trust store is kept only for reference: nothing goes over the network.
	 */
	LocalCUDService(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}

	String getTrustStorePath() {
		return trustStorePath;
	}

	// ------------------------------------------------------------------
	// accounts

	public void userAuthorize(final String login, final String password) throws EServerLogicException,
			ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				if (!BelmemexNameValidator.validate(account.getProperty("name")).isEmpty()) {
					throw new EIncorrectBelmemexNameException("Belmemex name " + account.getProperty("name")
							+ " breaks the name rules");
				}
				return null;
			}
		});
	}

	public void userRegister(final IBelmemexUserInfo user) throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				String name = user.getUserID() == null ? "" : user.getUserID().trim();
				if (name.length() == 0 || isEmpty(user.getUserPasswd())) {
					throw new EServerLogicException("Login name and password are required");
				}
				checkEmail(user.getEmail());
				if (findByName(name, false) != null) {
					throw new EUserALreadyExistsException("User " + name + " exists already");
				}
				String id = Long.toString(store.nextId("account"));
				Properties account = new Properties();
				account.setProperty("id", id);
				account.setProperty("name", name);
				setPassword(account, user.getUserPasswd());
				copyProfile(user, account);
				account.setProperty("profile.version", "1");
				account.setProperty("confirmed", "false");
				String code = newCode(8);
				account.setProperty("confirmation.code", code);
				store.save(ACCOUNTS, id, account);
				store.writeMail(MAIL, user.getEmail(), SENDER, "Your Belmemex registration",
						"Hello " + name + ",\n\nto complete your registration enter this code when you sign in.\n\n"
								+ "Confirmation code: " + code + "\n", null, null);
				return null;
			}
		});
	}

	public void userSendRegisterConfirmation(final String login, final String code) throws EServerLogicException,
			ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = findByName(login, false);
				if (account == null) {
					throw new EAccDeniedException("No account " + login);
				}
				String expected = account.getProperty("confirmation.code", "");
				if (code == null || !expected.equalsIgnoreCase(code.trim())) {
					throw new EInvalidCfmCodeException("Wrong confirmation code");
				}
				account.setProperty("confirmed", "true");
				save(account);
				return null;
			}
		});
	}

	/**
	 * Takes a login name or the account's e-mail address, sets a new random password and mails it.
	 */
	public void userPasswordRecover(final String loginOrEmail) throws EServerLogicException,
			ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = findByName(loginOrEmail, false);
				if (account == null) {
					account = findByEmail(loginOrEmail, false);
				}
				if (account == null) {
					throw new EServerLogicException("No account with this name or e-mail address");
				}
				String newPassword = newCode(10).toLowerCase(Locale.ENGLISH);
				setPassword(account, newPassword);
				save(account);
				store.writeMail(MAIL, account.getProperty(PROFILE + "Email"), SENDER, "Your new Belmemex password",
						"Hello " + account.getProperty("name") + ",\n\nyour password was reset.\n\nLogin name: "
								+ account.getProperty("name") + "\nNew password: " + newPassword + "\n", null, null);
				return null;
			}
		});
	}

	public void userPasswordChange(final String login, final String password, final String newPassword)
			throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				if (isEmpty(newPassword)) {
					throw new EServerLogicException("The new password is empty");
				}
				setPassword(account, newPassword);
				save(account);
				return null;
			}
		});
	}

	/**
	 * Adds the minutes of one transaction to the account. Sending a transaction id again replaces
	 * its minutes instead of adding them twice.
	 */
	public void workTimeUpdate(final String login, final String password, final long transactionId,
			final long minutes) throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				if (minutes < 0) {
					throw new EServerLogicException("Negative work time");
				}
				String key = "work.tx." + transactionId;
				long total = getLong(account, "work.minutes") - getLong(account, key) + minutes;
				account.setProperty(key, Long.toString(minutes));
				account.setProperty("work.minutes", Long.toString(total));
				save(account);
				return null;
			}
		});
	}

	// ------------------------------------------------------------------
	// profiles and search

	public SearchResult userSearch(String login, String password, ISimpleCriteria criteria)
			throws EServerLogicException, ECommunicationException {
		return search(login, password, criteria.getSearchText(), null);
	}

	public SearchResult userSearch(String login, String password, IAdvancedCriteria criteria)
			throws EServerLogicException, ECommunicationException {
		return search(login, password, null, criteria);
	}

	public SearchResult userSearch(String login, String password, IComplexCriteria criteria)
			throws EServerLogicException, ECommunicationException {
		return search(login, password, criteria.getSearchText(), criteria);
	}

	/**
	 * Every word of the text must be found in the login name, first or last name, e-mail address,
	 * company, city or title; every given field of the criteria must match too (city, company and
	 * title as a part, language and regions as a whole, all ignoring case). Only confirmed accounts
	 * are found, ordered by login name, at most MAX_HITS of them.
	 */
	private SearchResult search(final String login, final String password, final String text,
			final IAdvancedCriteria fields) throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<SearchResult>() {
			public SearchResult run() throws EServerLogicException, IOException {
				authenticate(login, password);
				List<Properties> hits = new ArrayList<Properties>();
				for (Properties account : confirmedAccounts()) {
					if (matchesText(account, text) && matchesFields(account, fields)) {
						hits.add(account);
					}
				}
				SearchResult result = new SearchResult();
				result.totalMatchingUsersCount = hits.size();
				int count = Math.min(hits.size(), MAX_HITS);
				result.foundUsers = new IBaseUserInfo[count];
				for (int i = 0; i < count; i++) {
					result.foundUsers[i] = toProfile(hits.get(i));
				}
				return result;
			}
		});
	}

	public IBelmemexUserInfo userProfileView(final String login, final String password, final String name)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<IBelmemexUserInfo>() {
			public IBelmemexUserInfo run() throws EServerLogicException, IOException {
				authenticate(login, password);
				return toProfile(existing(name));
			}
		});
	}

	/**
	 * Returns the profiles among the named ones whose version is newer than the known version at the
	 * same position (0 when there is none). Unknown names are left out.
	 */
	public VersionedProfileData[] userProfileView(final String login, final String password,
			final List<String> names, final List<Long> knownVersions) throws EServerLogicException,
			ECommunicationException {
		return store.locked(new CUDStore.Work<VersionedProfileData[]>() {
			public VersionedProfileData[] run() throws EServerLogicException, IOException {
				authenticate(login, password);
				List<VersionedProfileData> result = new ArrayList<VersionedProfileData>();
				for (int i = 0; names != null && i < names.size(); i++) {
					Properties account = findByName(names.get(i), true);
					long known = knownVersions != null && i < knownVersions.size() && knownVersions.get(i) != null
							? knownVersions.get(i) : 0;
					if (account != null && getLong(account, "profile.version") > known) {
						VersionedProfileData data = new VersionedProfileData();
						data.info = toProfile(account);
						data.version = getLong(account, "profile.version");
						result.add(data);
					}
				}
				return result.toArray(new VersionedProfileData[result.size()]);
			}
		});
	}

	/**
	 * Replaces the caller's profile and raises its version. Login name, password and confirmation
	 * code are not taken from the profile.
	 */
	public void userProfileUpdate(final String login, final String password, final IBelmemexUserInfo user)
			throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				checkEmail(user.getEmail());
				if (!isEmpty(user.getEmail2())) {
					checkEmail(user.getEmail2());
				}
				copyProfile(user, account);
				account.setProperty("profile.version", Long.toString(getLong(account, "profile.version") + 1));
				save(account);
				return null;
			}
		});
	}

	public long userGetProfileVersion(final String login, final String password, final String name)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<Long>() {
			public Long run() throws EServerLogicException, IOException {
				authenticate(login, password);
				return getLong(existing(name), "profile.version");
			}
		});
	}

	/**
	 * The peer id that the user's program stored in its profile, or null for an unknown name.
	 */
	public String userName2BelmemexId(final String login, final String password, final String name)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<String>() {
			public String run() throws EServerLogicException, IOException {
				authenticate(login, password);
				Properties account = findByName(name, true);
				return account == null ? null : account.getProperty(PROFILE + "BelmemexID");
			}
		});
	}

	public long usersCount(final String login, final String password) throws EServerLogicException,
			ECommunicationException {
		return store.locked(new CUDStore.Work<Long>() {
			public Long run() throws EServerLogicException, IOException {
				authenticate(login, password);
				return (long) confirmedAccounts().size();
			}
		});
	}

	/**
	 * Only a name that breaks the name rules may be changed; the old name is kept for
	 * userGetOldBelmemexName.
	 */
	public void userBelmemexNameChange(final String login, final String password, final String newName)
			throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				String oldName = account.getProperty("name");
				if (BelmemexNameValidator.validate(oldName).isEmpty()) {
					throw new EBelmemexNameWasCorrectException("Belmemex name " + oldName + " is correct");
				}
				if (!BelmemexNameValidator.validate(newName).isEmpty()) {
					throw new EIncorrectBelmemexNameException("Belmemex name " + newName + " breaks the name rules");
				}
				if (findByName(newName, false) != null) {
					throw new EBelmemexNameAlreadyExistsException("Belmemex name " + newName + " is taken");
				}
				account.setProperty("old.name", oldName);
				account.setProperty("name", newName);
				account.setProperty("profile.version", Long.toString(getLong(account, "profile.version") + 1));
				save(account);
				return null;
			}
		});
	}

	public String userGetOldBelmemexName(final String login, final String password, final String newName)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<String>() {
			public String run() throws EServerLogicException, IOException {
				authenticate(login, password);
				Properties account = findByName(newName, false);
				return account == null ? "" : account.getProperty("old.name", "");
			}
		});
	}

	// ------------------------------------------------------------------
	// mail

	public void emailSend(final String login, final String password, final String toAddress, final String subject,
			final String body, final String[] fileNames, final InputStream[] streams) throws EServerLogicException,
			ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				checkEmail(toAddress);
				store.writeMail(MAIL, toAddress, from(account), subject, body, fileNames, streams);
				return null;
			}
		});
	}

	/**
	 * Files the issue under feedback/ with copies of its attachments.
	 */
	public void sendUserIssue(final String login, final String password, final String category,
			final String sender, final String title, final String description, final File[] files)
			throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				List<String> names = new ArrayList<String>();
				List<InputStream> streams = new ArrayList<InputStream>();
				try {
					for (int i = 0; files != null && i < files.length; i++) {
						if (files[i] != null && files[i].isFile()) {
							names.add(files[i].getName());
							streams.add(new FileInputStream(files[i]));
						}
					}
					store.writeMail(FEEDBACK, "feedback", sender + " (" + account.getProperty("name") + ")",
							"[" + category + "] " + title, description, names.toArray(new String[names.size()]),
							streams.toArray(new InputStream[streams.size()]));
				} finally {
					for (InputStream stream : streams) {
						stream.close();
					}
				}
				return null;
			}
		});
	}

	public void newUsersInvite(final String login, final String password, final String subject,
			final String text, final String[] emails, final String[] firstNames, final String[] lastNames)
			throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				for (String email : emails) {
					checkEmail(email);
				}
				for (int i = 0; i < emails.length; i++) {
					String first = firstNames != null && i < firstNames.length ? firstNames[i] : null;
					String last = lastNames != null && i < lastNames.length ? lastNames[i] : null;
					String greeting = join(first, last);
					store.writeMail(MAIL, emails[i], from(account), subject,
							(greeting.length() > 0 ? "Hello " + greeting + ",\n\n" : "") + text + "\n\n"
									+ account.getProperty("name") + " invites you to Belmemex.", null, null);
				}
				return null;
			}
		});
	}

	public void sendInvitationReminder(final String login, final String password, final String email)
			throws EServerLogicException, ECommunicationException {
		store.locked(new CUDStore.Work<Void>() {
			public Void run() throws EServerLogicException, IOException {
				Properties account = authenticate(login, password);
				checkEmail(email);
				store.writeMail(MAIL, email, from(account), "Reminder: your invitation to Belmemex",
						account.getProperty("name") + " invited you to Belmemex and is waiting for you.", null, null);
				return null;
			}
		});
	}

	public boolean checkEmailAddress(final String login, final String password, final String email)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<Boolean>() {
			public Boolean run() throws EServerLogicException, IOException {
				authenticate(login, password);
				checkEmail(email);
				return findByEmail(email, false) == null;
			}
		});
	}

	// ------------------------------------------------------------------
	// import, social networks, conferences

	public List<ImportContact> importFromWebmail(String login, String password, String address,
			String addressPassword) throws ECommunicationException {
		throw unreachable("webmail import");
	}

	/**
	 * Reads names and e-mail addresses from CSV text. The header row names the columns: type 1
	 * (Outlook) prefers "E-mail Address" and "First Name"/"Last Name", type 2 (Thunderbird)
	 * "Primary Email" and "Display Name", and any type falls back to the first column whose title
	 * holds "mail" and to "Name"/"Display Name". Without such a header, a field holding '@' is the
	 * address and the first other non-empty field the name. Rows without a valid address are
	 * skipped.
	 */
	public List<ImportContact> importFromCsv(final String login, final String password, final String csvText,
			final int type) throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<List<ImportContact>>() {
			public List<ImportContact> run() throws EServerLogicException, IOException {
				authenticate(login, password);
				return parseCsv(csvText == null ? "" : csvText, type);
			}
		});
	}

	/**
	 * The stand-in reaches no social network, so it offers none.
	 */
	public List<SocialNetwork> getSocialNetworks(final String login, final String password)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<List<SocialNetwork>>() {
			public List<SocialNetwork> run() throws EServerLogicException, IOException {
				authenticate(login, password);
				return new ArrayList<SocialNetwork>();
			}
		});
	}

	public List<SocialContact> getSocialContacts(String login, String password, int socialNetworkId,
			String account, String accountPassword) throws ECommunicationException {
		throw unreachable("social network");
	}

	public void sendSocialMessage(String login, String password, int socialNetworkId, String account,
			String accountPassword, List<SocialContact> receivers, String subject, String message,
			boolean connectionRequest) throws ECommunicationException {
		throw unreachable("social network");
	}

	public StartConferenceResult startConference(String login, String password, String owner,
			String[] participants, String subject, String description, String pin, int delay)
			throws ECommunicationException {
		throw unreachable("conference service");
	}

	public Contact[] addSNContacts(String login, String password, long socialNetworkId, String account,
			String accountPassword, SocialContact[] contacts, String subject, String text)
			throws ECommunicationException {
		throw unreachable("social network");
	}

	private ECommunicationException unreachable(String what) {
		return new ECommunicationException("The local CUD stand-in cannot reach the " + what);
	}

	// ------------------------------------------------------------------
	// contact list

	/**
	 * Adds the named users to the caller's list: pending until they confirm when requestFlag is
	 * set, active at once otherwise. Unknown names, the caller and users already linked with the
	 * caller are skipped.
	 */
	public Contact[] addBelmemexContacts(final String login, final String password, final String[] names,
			final boolean requestFlag) throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<Contact[]>() {
			public Contact[] run() throws EServerLogicException, IOException {
				Properties me = authenticate(login, password);
				List<Properties> links = store.readAll(CONTACTS);
				for (String name : names) {
					Properties other = findByName(name, true);
					if (other == null || id(other).equals(id(me)) || linked(links, me, other)) {
						continue;
					}
					Properties link = newLink(me, "C", requestFlag ? "P" : "A");
					link.setProperty("target", id(other));
					saveLink(link);
					links.add(link);
				}
				return contactsOf(me);
			}
		});
	}

	/**
	 * Adds pending e-mail contacts and mails each address an invitation with the subject and text.
	 * An address that belongs to a confirmed account shows up as a request in that account's
	 * list.
	 */
	public Contact[] addEmailContacts(final String login, final String password, final EmailContact[] contacts,
			final String subject, final String text) throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<Contact[]>() {
			public Contact[] run() throws EServerLogicException, IOException {
				Properties me = authenticate(login, password);
				for (EmailContact contact : contacts) {
					checkEmail(contact.getEmail());
				}
				List<Properties> links = store.readAll(CONTACTS);
				for (EmailContact contact : contacts) {
					if (hasEmailLink(links, me, contact.getEmail())) {
						continue;
					}
					Properties link = newLink(me, "E", "P");
					link.setProperty("info", contact.getEmail().trim());
					link.setProperty("name", join(contact.getFirstName(), contact.getLastName()));
					saveLink(link);
					links.add(link);
					store.writeMail(MAIL, contact.getEmail(), from(me), subject, text + "\n\n"
							+ me.getProperty("name") + " asks you to join the contact list on Belmemex.\n"
							+ "Contact check code: " + link.getProperty("code") + "\n", null, null);
				}
				return contactsOf(me);
			}
		});
	}

	/**
	 * The invited side accepts (status becomes active) or declines (the contact is removed). The
	 * check code must be the contact's.
	 */
	public Contact[] confirmContact(final String login, final String password, final long contactId,
			final String checkCode, final boolean accept) throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<Contact[]>() {
			public Contact[] run() throws EServerLogicException, IOException {
				Properties me = authenticate(login, password);
				Properties link = findLink(contactId);
				Properties target = link == null ? null : target(link);
				if (target == null || !id(target).equals(id(me)) || !"P".equals(link.getProperty("status"))) {
					throw new EServerLogicException("No contact request " + contactId + " for " + login);
				}
				if (checkCode == null || !checkCode.equals(link.getProperty("code"))) {
					throw new EServerLogicException("Wrong check code for contact " + contactId);
				}
				if (accept) {
					link.setProperty("status", "A");
					link.setProperty("version", Long.toString(getLong(link, "version") + 1));
					saveLink(link);
				} else {
					store.delete(link);
				}
				return contactsOf(me);
			}
		});
	}

	public Contact[] removeContact(String login, String password, long contactId) throws EServerLogicException,
			ECommunicationException {
		return removeContactList(login, password, new long[] { contactId });
	}

	/**
	 * Removes the contacts with these ids from both sides; ids the caller is no party of are
	 * ignored.
	 */
	public Contact[] removeContactList(final String login, final String password, final long[] contactIds)
			throws EServerLogicException, ECommunicationException {
		return store.locked(new CUDStore.Work<Contact[]>() {
			public Contact[] run() throws EServerLogicException, IOException {
				Properties me = authenticate(login, password);
				for (long contactId : contactIds) {
					Properties link = findLink(contactId);
					if (link == null) {
						continue;
					}
					Properties target = target(link);
					if (id(me).equals(link.getProperty("owner")) || (target != null && id(target).equals(id(me)))) {
						store.delete(link);
					}
				}
				return contactsOf(me);
			}
		});
	}

	public Contact[] getContactList(final String login, final String password) throws EServerLogicException,
			ECommunicationException {
		return store.locked(new CUDStore.Work<Contact[]>() {
			public Contact[] run() throws EServerLogicException, IOException {
				return contactsOf(authenticate(login, password));
			}
		});
	}

	private Properties newLink(Properties owner, String type, String status) throws IOException {
		Properties link = new Properties();
		link.setProperty("id", Long.toString(store.nextId("contact")));
		link.setProperty("owner", id(owner));
		link.setProperty("type", type);
		link.setProperty("status", status);
		link.setProperty("code", newCode(8));
		link.setProperty("version", "1");
		return link;
	}

	private void saveLink(Properties link) throws IOException {
		store.save(CONTACTS, link.getProperty("id"), link);
	}

	private Properties findLink(long contactId) throws IOException {
		for (Properties link : store.readAll(CONTACTS)) {
			if (Long.toString(contactId).equals(link.getProperty("id"))) {
				return link;
			}
		}
		return null;
	}

	/**
	 * The account a contact points at: the named account of a Belmemex contact, or the confirmed
	 * account with the contact's e-mail address.
	 */
	private Properties target(Properties link) throws IOException {
		if ("C".equals(link.getProperty("type"))) {
			return findById(link.getProperty("target"));
		}
		if ("E".equals(link.getProperty("type"))) {
			Properties account = findByEmail(link.getProperty("info"), true);
			return account == null || id(account).equals(link.getProperty("owner")) ? null : account;
		}
		return null;
	}

	private boolean linked(List<Properties> links, Properties a, Properties b) throws IOException {
		for (Properties link : links) {
			Properties target = target(link);
			if (target != null && ((link.getProperty("owner").equals(id(a)) && id(target).equals(id(b)))
					|| (link.getProperty("owner").equals(id(b)) && id(target).equals(id(a))))) {
				return true;
			}
		}
		return false;
	}

	private boolean hasEmailLink(List<Properties> links, Properties owner, String email) {
		for (Properties link : links) {
			if (id(owner).equals(link.getProperty("owner")) && "E".equals(link.getProperty("type"))
					&& email.trim().equalsIgnoreCase(link.getProperty("info"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The caller's contacts: those it asked for (isMyContact true) and those that ask for it or
	 * that it accepted (false). The version of an entry grows with the contact's own changes and
	 * with the profile version of the account on the other side.
	 */
	private Contact[] contactsOf(Properties me) throws IOException {
		List<Properties> links = store.readAll(CONTACTS);
		Collections.sort(links, new Comparator<Properties>() {
			public int compare(Properties a, Properties b) {
				return Long.compare(getLong(a, "id"), getLong(b, "id"));
			}
		});
		List<Contact> contacts = new ArrayList<Contact>();
		for (Properties link : links) {
			long id = getLong(link, "id");
			Properties target = target(link);
			if (id(me).equals(link.getProperty("owner"))) {
				String info = target != null && "C".equals(link.getProperty("type")) ? target.getProperty("name")
						: link.getProperty("info");
				String name = target != null ? displayName(target) : link.getProperty("name");
				contacts.add(new Contact(id, target == null ? null : target.getProperty("name"),
						link.getProperty("status"), name, info, null, link.getProperty("type"),
						getLong(link, "version") + (target == null ? 0 : getLong(target, "profile.version")),
						target == null ? null : target.getProperty(PROFILE + "BelmemexID"), true));
			} else if (target != null && id(target).equals(id(me))) {
				Properties owner = findById(link.getProperty("owner"));
				if (owner != null) {
					contacts.add(new Contact(id, owner.getProperty("name"), link.getProperty("status"),
							displayName(owner), owner.getProperty("name"), link.getProperty("code"), "C",
							getLong(link, "version") + getLong(owner, "profile.version"),
							owner.getProperty(PROFILE + "BelmemexID"), false));
				}
			}
		}
		return contacts.toArray(new Contact[contacts.size()]);
	}

	// ------------------------------------------------------------------
	// account helpers

	/**
	 * The account of the caller. An unknown name or a wrong password is refused, an unconfirmed
	 * account asks for its confirmation code.
	 */
	private Properties authenticate(String login, String password) throws EServerLogicException, IOException {
		Properties account = findByName(login, false);
		if (account == null || password == null || !hash(account.getProperty("password.salt"), password)
				.equals(account.getProperty("password.hash"))) {
			throw new EAccDeniedException("Wrong login name or password");
		}
		if (!Boolean.parseBoolean(account.getProperty("confirmed"))) {
			throw new EInvalidCfmCodeException("The registration of " + login + " is not confirmed");
		}
		return account;
	}

	private Properties existing(String name) throws EServerLogicException, IOException {
		Properties account = findByName(name, true);
		if (account == null) {
			throw new EServerLogicException("No user " + name);
		}
		return account;
	}

	/**
	 * Login names are unique ignoring case.
	 */
	private Properties findByName(String name, boolean confirmedOnly) throws IOException {
		if (name == null) {
			return null;
		}
		for (Properties account : store.readAll(ACCOUNTS)) {
			if (name.trim().equalsIgnoreCase(account.getProperty("name"))
					&& (!confirmedOnly || Boolean.parseBoolean(account.getProperty("confirmed")))) {
				return account;
			}
		}
		return null;
	}

	private Properties findByEmail(String email, boolean confirmedOnly) throws IOException {
		if (email == null) {
			return null;
		}
		for (Properties account : store.readAll(ACCOUNTS)) {
			if (email.trim().equalsIgnoreCase(account.getProperty(PROFILE + "Email"))
					&& (!confirmedOnly || Boolean.parseBoolean(account.getProperty("confirmed")))) {
				return account;
			}
		}
		return null;
	}

	private Properties findById(String id) throws IOException {
		for (Properties account : store.readAll(ACCOUNTS)) {
			if (account.getProperty("id").equals(id)) {
				return account;
			}
		}
		return null;
	}

	private List<Properties> confirmedAccounts() throws IOException {
		List<Properties> accounts = new ArrayList<Properties>();
		for (Properties account : store.readAll(ACCOUNTS)) {
			if (Boolean.parseBoolean(account.getProperty("confirmed"))) {
				accounts.add(account);
			}
		}
		Collections.sort(accounts, new Comparator<Properties>() {
			public int compare(Properties a, Properties b) {
				return a.getProperty("name").compareToIgnoreCase(b.getProperty("name"));
			}
		});
		return accounts;
	}

	private void save(Properties account) throws IOException {
		store.save(ACCOUNTS, id(account), account);
	}

	private static String id(Properties account) {
		return account.getProperty("id");
	}

	private void setPassword(Properties account, String password) {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String saltText = Base64.getEncoder().encodeToString(salt);
		account.setProperty("password.salt", saltText);
		account.setProperty("password.hash", hash(saltText, password));
	}

	private static String hash(String salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(String.valueOf(salt).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String newCode(int length) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) {
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}
		return code.toString();
	}

	private static void checkEmail(String email) throws EEmailAddressIsIncorrectException {
		if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new EEmailAddressIsIncorrectException("Incorrect e-mail address: " + email);
		}
	}

	private static String from(Properties account) {
		return account.getProperty("name") + " <" + account.getProperty(PROFILE + "Email", "") + ">";
	}

	private static String displayName(Properties account) {
		String name = join(account.getProperty(PROFILE + "FirstName"), account.getProperty(PROFILE + "LastName"));
		return name.length() > 0 ? name : account.getProperty("name");
	}

	private static String join(String first, String last) {
		return ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	private static long getLong(Properties properties, String key) {
		return Long.parseLong(properties.getProperty(key, "0"));
	}

	// ------------------------------------------------------------------
	// profile <-> properties

	/**
	 * The profile getters of IBelmemexUserInfo except login name, password and confirmation code,
	 * which the account keeps apart.
	 */
	private static List<Method> profileGetters() {
		List<Method> getters = new ArrayList<Method>();
		for (Method getter : IBelmemexUserInfo.class.getMethods()) {
			String property = property(getter);
			if (!property.equals("UserID") && !property.equals("UserPasswd") && !property.equals("ConfirmationCode")) {
				getters.add(getter);
			}
		}
		return getters;
	}

	private static String property(Method getter) {
		return getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
	}

	private static void copyProfile(IBelmemexUserInfo user, Properties account) {
		try {
			for (Method getter : profileGetters()) {
				Object value = getter.invoke(user);
				String key = PROFILE + property(getter);
				if (value == null) {
					account.remove(key);
				} else if (value instanceof byte[]) {
					account.setProperty(key, Base64.getEncoder().encodeToString((byte[]) value));
				} else {
					account.setProperty(key, value.toString());
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The profile as others see it: without password and confirmation code. A profile without a
	 * picture comes with an empty one, as from the service (the program shows its default image).
	 */
	private static BelmemexUserInfo toProfile(Properties account) {
		BelmemexUserInfo info = new BelmemexUserInfo();
		info.setUserID(account.getProperty("name"));
		info.setUserImage(new byte[0]);
		try {
			for (Method getter : profileGetters()) {
				String value = account.getProperty(PROFILE + property(getter));
				if (value == null) {
					continue;
				}
				Class<?> type = getter.getReturnType();
				Object converted = type == String.class ? value : type == long.class ? Long.valueOf(value)
						: type == int.class ? Integer.valueOf(value) : type == boolean.class ? Boolean.valueOf(value)
								: Base64.getDecoder().decode(value);
				BelmemexUserInfo.class.getMethod("set" + property(getter), type).invoke(info, converted);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return info;
	}

	// ------------------------------------------------------------------
	// search and CSV helpers

	private static boolean matchesText(Properties account, String text) {
		if (text == null) {
			return true;
		}
		String haystack = (account.getProperty("name") + "\n" + account.getProperty(PROFILE + "FirstName", "") + "\n"
				+ account.getProperty(PROFILE + "LastName", "") + "\n" + account.getProperty(PROFILE + "Email", "")
				+ "\n" + account.getProperty(PROFILE + "Company", "") + "\n" + account.getProperty(PROFILE + "City", "")
				+ "\n" + account.getProperty(PROFILE + "Title", "")).toLowerCase(Locale.ENGLISH);
		for (String word : text.trim().toLowerCase(Locale.ENGLISH).split("\\s+")) {
			if (!haystack.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matchesFields(Properties account, IAdvancedCriteria fields) {
		return fields == null || (contains(account, "City", fields.getCity())
				&& contains(account, "Company", fields.getCompany()) && contains(account, "Title", fields.getTitle())
				&& same(account, "Language", fields.getLanguage()) && same(account, "Region", fields.getRegion())
				&& same(account, "RegionInsideCountry", fields.getRegionInsideCountry()));
	}

	private static boolean contains(Properties account, String property, String wanted) {
		return isEmpty(wanted) || account.getProperty(PROFILE + property, "").toLowerCase(Locale.ENGLISH)
				.contains(wanted.trim().toLowerCase(Locale.ENGLISH));
	}

	private static boolean same(Properties account, String property, String wanted) {
		return isEmpty(wanted) || wanted.trim().equalsIgnoreCase(account.getProperty(PROFILE + property, ""));
	}

	private static List<ImportContact> parseCsv(String text, int type) {
		List<List<String>> rows = csvRows(text);
		List<ImportContact> contacts = new ArrayList<ImportContact>();
		if (rows.isEmpty()) {
			return contacts;
		}
		List<String> header = rows.get(0);
		int email = column(header, type == 1 ? "E-mail Address" : type == 2 ? "Primary Email" : null);
		if (email < 0) {
			for (int i = 0; i < header.size() && email < 0; i++) {
				String title = header.get(i).toLowerCase(Locale.ENGLISH);
				email = title.contains("mail") && !title.contains("@") ? i : -1;
			}
		}
		int display = column(header, "Display Name");
		if (display < 0) {
			display = column(header, "Name");
		}
		int first = column(header, "First Name");
		int last = column(header, "Last Name");
		boolean hasHeader = email >= 0;
		for (List<String> row : hasHeader ? rows.subList(1, rows.size()) : rows) {
			String address = null;
			String name = "";
			if (hasHeader) {
				address = field(row, email);
				String byParts = join(field(row, first), field(row, last));
				String shown = field(row, display);
				name = type == 1 ? (byParts.length() > 0 ? byParts : shown) : (shown.length() > 0 ? shown : byParts);
			} else {
				for (String value : row) {
					if (address == null && value.contains("@")) {
						address = value.trim();
					} else if (name.length() == 0) {
						name = value.trim();
					}
				}
			}
			if (address != null && address.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				contacts.add(new ImportContact(name.length() > 0 ? name : address.trim(), address.trim()));
			}
		}
		return contacts;
	}

	private static int column(List<String> header, String title) {
		for (int i = 0; title != null && i < header.size(); i++) {
			if (header.get(i).trim().equalsIgnoreCase(title)) {
				return i;
			}
		}
		return -1;
	}

	private static String field(List<String> row, int index) {
		return index >= 0 && index < row.size() ? row.get(index).trim() : "";
	}

	/**
	 * Splits CSV text into rows of fields. The separator is ',' unless the first line has more ';'
	 * or tabs; fields may be quoted, with "" for a quote and line breaks inside quotes.
	 */
	private static List<List<String>> csvRows(String text) {
		String firstLine = text.split("\n", 2)[0];
		char separator = ',';
		if (count(firstLine, ';') > count(firstLine, separator)) {
			separator = ';';
		}
		if (count(firstLine, '\t') > count(firstLine, separator)) {
			separator = '\t';
		}
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == separator) {
				row.add(value.toString());
				value.setLength(0);
			} else if (c == '\n') {
				row.add(value.toString());
				value.setLength(0);
				addRow(rows, row);
				row = new ArrayList<String>();
			} else if (c != '\r') {
				value.append(c);
			}
		}
		row.add(value.toString());
		addRow(rows, row);
		return rows;
	}

	private static void addRow(List<List<String>> rows, List<String> row) {
		for (String value : row) {
			if (value.trim().length() > 0) {
				rows.add(row);
				return;
			}
		}
	}

	private static int count(String text, char c) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			count += text.charAt(i) == c ? 1 : 0;
		}
		return count;
	}
}
