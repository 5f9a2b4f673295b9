/*
 * Puts one application-wide object between the UI and the remote CUD service. Most public methods
 * fetch the service from CUDServiceFactory, make a single remote call, and then return the result
 * or hand it on, converted into this package's adapter and wrapper types. Most calls send the user
 * name and password stored through initService or setUerName and setPassword, so these must be set
 * first. authorizeUser, workTimeUpdate, confirmRegistration, registerUser, recoverPassword and
 * userProfileView take their own arguments instead. The methods that take a listenerId return no
 * data: they look up the listener registered under that id and call it on the same thread before
 * returning.
 */
package com.belmemex.services.cud;

import com.belmemex.cud.client.IBaseUserInfo;
import com.belmemex.cud.client.IBelmemexCUDService;
import com.belmemex.cud.client.IBelmemexUserInfo;
import com.belmemex.cud.client.exceptions.EAccDeniedException;
import com.belmemex.cud.client.exceptions.EBelmemexNameAlreadyExistsException;
import com.belmemex.cud.client.exceptions.EBelmemexNameWasCorrectException;
import com.belmemex.cud.client.exceptions.ECommunicationException;
import com.belmemex.cud.client.exceptions.EEmailAddressIsIncorrectException;
import com.belmemex.cud.client.exceptions.EIncorrectBelmemexNameException;
import com.belmemex.cud.client.exceptions.EInvalidCfmCodeException;
import com.belmemex.cud.client.exceptions.EServerLogicException;
import com.belmemex.cud.client.exceptions.EUserALreadyExistsException;
import com.belmemex.cud.client.network.Contact;
import com.belmemex.cud.client.network.EmailContact;
import com.belmemex.cud.client.network.ImportContact;
import com.belmemex.cud.client.network.SocialContact;
import com.belmemex.cud.client.network.SocialNetwork;
import com.belmemex.cud.client.network.StartConferenceResult;
import com.belmemex.cud.client.network.packages.SearchResult;
import com.belmemex.services.cud.conference.StartConferenceResultAdapter;
import com.belmemex.services.cud.conference.StartConferenceResultWrapper;
import com.belmemex.services.cud.criteria.AdvancedSearchCriteria;
import com.belmemex.services.cud.criteria.ComplexCriteria;
import com.belmemex.services.cud.criteria.SimpleCriteria;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDEmailAddressIsIncorrectException;
import com.belmemex.services.cud.exceptions.CUDIncorrectBelmemexNameException;
import com.belmemex.services.cud.exceptions.CUDInvalidCfmCodeException;
import com.belmemex.services.cud.exceptions.CUDLoginFailedException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.services.cud.exceptions.CUDRegistrationFailedException;
import com.belmemex.services.cud.search.SearchResultWrapper;
import com.belmemex.services.cud.search.VersionedProfileResultWrapper;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.ContactAdapter;
import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.services.cud.userinfo.ImportContactAdapter;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.services.cud.userinfo.SocialNetworkAdapter;
import com.belmemex.services.cud.userinfo.UserInfo;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import test.AxisEchoTest;

/**
 * Singleton facade over IBelmemexCUDService. It holds the logged user's credentials for the calls
 * that do not take them as arguments, turns the client E* exceptions into CUD* exceptions, and
 * delivers asynchronous-style results to listeners looked up by id. Server logic errors become
 * CUDCommunicationException and communication errors become CUDNoConnectionException, so callers
 * can tell "no connection" apart from other failures.
 */
public class CUDClientCommunicationService {

	/**
	 * Listeners keyed by the id each one returns from getListenerId, so there is at most one
	 * listener per id; the listenerId methods find their receiver here.
	 */
	private HashMap<String, ICudUIListener> listenersMap = new HashMap<String, ICudUIListener>();
	/**
	 * Taken once, when the instance is built. Each remote-call method asks it for the service
	 * again through getService rather than keeping the service in a field.
	 */
	private CUDServiceFactory cudServiceFactory = CUDServiceFactory
			.getInstance();
	/**
	 * Stored credentials, null until set, sent as the first two arguments of most remote calls.
	 * Nothing in this class checks them before use.
	 */
	private String userName;
	private String userPassword;
	/**
	 * The single shared instance: created lazily by getInstance and replaced, not updated, by
	 * initService.
	 */
	private static CUDClientCommunicationService instance = null;

	/**
	 * Private so that instances come only from getInstance or initService.
	 */
	private CUDClientCommunicationService() {
	}

	/**
	 * This method should be used to obtain instance of the
	 * CUDClientCommunicationService
	 * 
	 * @return CUDClientCommunicationService instance
	 */
	public static CUDClientCommunicationService getInstance() {
		// The first call creates an instance with no credentials and no listeners. Later calls
		// return that same object until initService swaps it.
		if (instance == null) {
			instance = new CUDClientCommunicationService();
		}
		return instance;
	}

	/**
	 * Set userName of the logged user
	 * 
	 * @param userName
	 */
	public void setUerName(String userName) {
		// Replaces only the stored name; the password and the registered listeners are left as
		// they are.
		this.userName = userName;
	}

	/**
	 * Set user password
	 * 
	 * @param userPassword
	 */
	public void setPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Method allows to set login and password.
	 * 
	 * @param login
	 *            User login
	 * @param password
	 *            User password
	 */
	public static void initService(String login, String password) {
		// Builds a fresh instance rather than updating the current one. Listeners registered on
		// the previous instance can no longer be reached through getInstance, and callers still
		// holding the old reference keep its old credentials.
		instance = new CUDClientCommunicationService();
		instance.setUerName(login);
		instance.setPassword(password);
	}

	/**
	 * Function for authorization.
	 * 
	 * @param login
	 *            User login
	 * @param password
	 *            User password
	 * @throws CUDCommunicationException
	 * 
	 */
	public void authorizeUser(String login, String password)
			throws CUDCommunicationException {
		// Checks the given login and password with the server but does not store them, so
		// stored-credential calls still need initService or the setters. Success is silent: the
		// method simply returns, and only failures are reported.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.userAuthorize(login, password);
		} catch (EAccDeniedException e) {
			// A denied login gets its own exception type, separate from the
			// unconfirmed-registration and wrong-name cases below, so the UI can react to each one
			// differently.
			throw new CUDLoginFailedException("Unable to authorize user.", e);
		} catch (EInvalidCfmCodeException e) {
			throw new CUDInvalidCfmCodeException(
					"User registration is not confirmed.", e);
		} catch (EIncorrectBelmemexNameException e) {
			throw new CUDIncorrectBelmemexNameException(
					"Belmemex name of user is incorrect.", e);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}

	/**
	 * Link work time to user.
	 * 
	 * @param login
	 *            User login
	 * @param password
	 *            User password
	 * @param fromDate
	 *            Date and time of beginning of work time
	 * @param toDate
	 *            Date and time of end of work time
	 * @throws CUDCommunicationException
	 * 
	 */
	public void workTimeUpdate(String login, String password, long fromDate,
			long toDate) throws CUDCommunicationException {
		// Sends the explicit login and password, not the stored ones; fromDate and toDate are
		// passed as the raw long values given.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.workTimeUpdate(login, password, fromDate, toDate);
		} catch (EAccDeniedException e) {
			throw new CUDLoginFailedException("Unable to authorize user.", e);
		} catch (EInvalidCfmCodeException e) {
			throw new CUDInvalidCfmCodeException(
					"User registration is not confirmed.", e);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}

	/**
	 * Function for registration confirmation.
	 * 
	 * @param login
	 *            User login
	 * @param confirmationCode
	 *            Confirmation code
	 * @throws CUDCommunicationException
	 */
	public void confirmRegistration(String login, String confirmationCode)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			// An empty code is rejected here without a server call. A null code throws
			// NullPointerException from equals, and a code made only of spaces passes through to
			// the server.
			if (confirmationCode.equals("")) {
				throw new CUDInvalidCfmCodeException("Empty confirmation code",
						new Exception());
			}
			cudService.userSendRegisterConfirmation(login, confirmationCode);
		} catch (EInvalidCfmCodeException e) {
			throw new CUDInvalidCfmCodeException(
					"Unable to confirm user registration.", e);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}

	/**
	 * Function for user registration.
	 * 
	 * @param newUser
	 *            UserInfoAdapter with user data.
	 * @throws CUDCommunicationException
	 * 
	 */

	public void registerUser(UserInfoAdapter newUser)
			throws CUDCommunicationException {

		// newUser is sent as the registration data. A duplicate user and a bad e-mail address each
		// get their own exception type, so callers can tell them apart from server or connection
		// failures.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.userRegister(newUser);
		} catch (EUserALreadyExistsException e) {
			throw new CUDRegistrationFailedException(
					"Unble to register user.", e);
		} catch (EEmailAddressIsIncorrectException e) {
			throw new CUDEmailAddressIsIncorrectException(
					"Incorrect e-mail address.", e);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}

	/**
	 * Requests password recovery for the user.
	 * 
	 * @param login
	 *            User login
	 * @throws CUDCommunicationException
	 */
	public void recoverPassword(String login) throws CUDCommunicationException {

		// Only the login is sent, so the stored credentials are not used here and need not be set.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.userPasswordRecover(login);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}

	/**
	 * Register listener for interactions with CUD.
	 * 
	 * @param listener
	 *            Class which implements ICudUIListener (see
	 *            ICudUIListener.getListenerId() and handleCUDResponse())
	 */

	public void registerCudUIListener(ICudUIListener listener) {
		// A second listener with the same id replaces the first, because HashMap.put overwrites
		// the existing entry.
		this.listenersMap.put(listener.getListenerId(), listener);
	}

	/**
	 * Remove listener.
	 * 
	 * @param listener
	 */
	public void removeCudUIListener(ICudUIListener listener) {
		// Removal goes by id alone, so it drops whatever listener is stored under that id, even a
		// different object. An unknown id is ignored.
		this.listenersMap.remove(listener.getListenerId());
	}

	/**
	 * Simple search function
	 * 
	 * @param sc
	 *            where you use predefined search criteria
	 * @param listenerId
	 *            listener id where you handle response data result
	 * @throws CUDCommunicationException
	 * 
	 *             Response data result class is the SearchResultWrapper.
	 */
	public void startSimpleSearch(SimpleCriteria sc, String listenerId)
			throws CUDCommunicationException {
		// The listener must already be registered under listenerId. The lookup after the call is
		// not null-checked, so a missing id throws NullPointerException after the search has
		// already run on the server. The response reaches the listener on this thread before the
		// method returns.
		SearchResult searchResult = null;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			searchResult = cudService.userSearch((userName), userPassword, sc);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		// Each found user is wrapped at the same index, and the server's total matching count is
		// kept beside the array as a separate value.
		BaseUserInfo[] userInfos = transformBaseResult(searchResult.foundUsers);
		SearchResultWrapper searchResultWrapper = new SearchResultWrapper(
				userInfos, searchResult.totalMatchingUsersCount);
		listenersMap.get(listenerId).handleCUDResponse(searchResultWrapper);

	}

	/**
	 * Advanced search function
	 * 
	 * @param sc
	 *            where you use user defined search criteria
	 * @param listenerId
	 *            listener id where you handle response data result
	 * @throws CUDCommunicationException
	 * 
	 *             Response data result class is the SearchResultWrapper.
	 */
	public void startAdvancedSearch(AdvancedSearchCriteria sc, String listenerId)
			throws CUDCommunicationException {
		// Same flow as startSimpleSearch with a different criteria type; the same
		// registered-listener precondition applies.
		SearchResult searchResult = null;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			searchResult = cudService.userSearch((userName), userPassword, sc);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		BaseUserInfo[] userInfos = transformBaseResult(searchResult.foundUsers);
		SearchResultWrapper searchResultWrapper = new SearchResultWrapper(
				userInfos, searchResult.totalMatchingUsersCount);
		listenersMap.get(listenerId).handleCUDResponse(searchResultWrapper);

	}

	/**
	 * Complex search function
	 * 
	 * @param sc
	 *            where you use complex search criteria
	 * @param listenerId
	 *            listener id where you handle response data result
	 * @throws CUDCommunicationException
	 * 
	 *             Response data result class is the SearchResultWrapper.
	 */
	public void startComplexSearch(ComplexCriteria sc, String listenerId)
			throws CUDCommunicationException {
		// Same flow as startSimpleSearch with complex criteria; listenerId must be registered, or
		// the final lookup throws NullPointerException.
		SearchResult searchResult = null;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			searchResult = cudService.userSearch((userName), userPassword, sc);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		BaseUserInfo[] userInfos = transformBaseResult(searchResult.foundUsers);
		SearchResultWrapper searchResultWrapper = new SearchResultWrapper(
				userInfos, searchResult.totalMatchingUsersCount);
		listenersMap.get(listenerId).handleCUDResponse(searchResultWrapper);

	}

	/**
	 * Getting detail information about user by userBelmemexName.
	 * 
	 * @param userBelmemexName
	 *            Belmemex name
	 * @param listenerId
	 * @throws CUDCommunicationException
	 */
	public void getUserProfile(String userBelmemexName, String listenerId)
			throws CUDCommunicationException {
		// Unlike the search methods, this one null-checks the listener lookup. With an
		// unregistered listenerId the profile is still fetched and wrapped, then silently
		// discarded.
		IBelmemexUserInfo profileResult = null;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			profileResult = (cudService.userProfileView((userName),
					userPassword, userBelmemexName));
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

		// The result is wrapped in UserInfo here, whereas the one-argument getUserProfile wraps
		// the same kind of server result in a UserInfoAdapter.
		UserInfo userInfo = new UserInfo(profileResult);
		ICudUIListener responsableListener = listenersMap.get(listenerId);
		if (responsableListener != null) {
			responsableListener.handleCUDResponse(userInfo);
		}
	}

	/**
	 * Getting count of registered users.
	 * 
	 * @param listenerId
	 * @throws CUDCommunicationException
	 */
	public void getRegisteredUsersCount(String listenerId)
			throws CUDCommunicationException {
		// The count is handed to the listener boxed as a Long. The lookup has no null check, so
		// listenerId must be registered.
		long userCount = 0;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			userCount = cudService.usersCount(userName, userPassword);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		listenersMap.get(listenerId).handleCUDResponse(new Long(userCount));
	}
	
	/**
	 * Direct-return form of getUserProfile: the same remote call with the stored credentials, but
	 * the result is returned as a UserInfoAdapter and no listener is involved.
	 */
	public UserInfoAdapter getUserProfile(String userBelmemexName)
			throws CUDCommunicationException {
		IBelmemexUserInfo profileResult = null;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			profileResult = (cudService.userProfileView((userName),
					userPassword, userBelmemexName));
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		return new UserInfoAdapter(profileResult);
	}
	
	

	/**
	 * Sends the adapter as the new profile data under the stored credentials. An incorrect e-mail
	 * address in it gets its own exception, separate from general server failures.
	 */
	public void updateUserProfile(UserInfoAdapter  userInfoAdapter)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.userProfileUpdate(userName, userPassword, userInfoAdapter);
		} catch (EEmailAddressIsIncorrectException e) {
			throw new CUDEmailAddressIsIncorrectException("Incorrect e-mail address.", e);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}
	
	public long getProfileVersion(String userBelmemexName)
			throws CUDCommunicationException {
		// The -1 start value is replaced by the service's answer on the only path that returns,
		// since every failure throws instead.
		long profileVersion = -1;
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		// Uses the stored credentials; userBelmemexName selects whose version is returned.
		try {
			profileVersion =cudService.userGetProfileVersion(   (userName),
					userPassword, userBelmemexName );
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		return profileVersion;
	}
	
	

	/**
	 * The parameter userName shadows the field. this.userName and this.userPassword are the stored
	 * credentials, while the bare userName is the name being looked up.
	 */
	public String getBelmemexId(String userName)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		String userId = null;
		try {
			userId = cudService.userName2BelmemexId(
					this.userName,
					this.userPassword,
					userName);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		// A failed request throws above, so null here means the name is not found.
		return userId;
	}

	/**
	 * Runs the echo test instead of a CUD call. On success answer stays null; on any exception it
	 * becomes the failure text. Either value goes to the listener, which must be registered under
	 * listenerId.
	 */
	public void testAsynchron(String listenerId) {
		String answer = null;
		try {
			AxisEchoTest et = new AxisEchoTest();
			et.testSearchRequest();
		} catch (Exception e) {
			answer = "AxisEchoTest fail";
		}
		this.listenersMap.get(listenerId).handleCUDResponse(answer);

	}

	/**
	 * Runs the same test as testAsynchron but returns the answer: null means the test ran without
	 * throwing.
	 */
	public String testSynchron() {
		String answer = null;
		try {
			AxisEchoTest et = new AxisEchoTest();
			et.testSearchRequest();
		} catch (Exception e) {
			answer = "AxisEchoTest fail";
		}
		return answer;
	}

	/**
	 * Builds an array of the same length and wraps each entry at the same index. An empty input
	 * gives an empty array, and a null input throws NullPointerException.
	 */
	public BaseUserInfo[] transformBaseResult(IBaseUserInfo[] baseUserInfos) {
		BaseUserInfo[] nloUserInfo = new BaseUserInfo[baseUserInfos.length];
		for (int i = 0; i < baseUserInfos.length; i++) {
			nloUserInfo[i] = new BaseUserInfo(baseUserInfos[i]);
		}

		return nloUserInfo;
	}

	/**
	 * Index-for-index conversion like transformBaseResult, but into full UserInfo objects.
	 */
	public UserInfo[] transformResult(IBelmemexUserInfo[] belmemexUserInfos) {
		UserInfo[] nloUserInfo = new UserInfo[belmemexUserInfos.length];
		for (int i = 0; i < belmemexUserInfos.length; i++) {
			nloUserInfo[i] = new UserInfo(belmemexUserInfos[i]);
		}
		return nloUserInfo;
	}

	/**
	 * Changes user password.
	 * 
	 * @param password
	 *            New user password.
	 * @throws CUDCommunicationException
	 * 
	 */
	public void changeUserPassword(String password)
			throws CUDCommunicationException {
		// The stored userPassword is not updated here. Later calls keep sending the value last set
		// by setPassword or initService.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.userPasswordChange(userName, userPassword, password);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}

	}

	/**
	 * Send e-mail with attachments.
	 * 
	 * @param toAddress
	 *            address to which the message will be sent.
	 * @param subject
	 *            subject of e-mail.
	 * @param body
	 *            body of e-mail.
	 * @param fileNames
	 *            attachments names.
	 * @param streams
	 *            attachments.
	 * @throws CUDCommunicationException
	 * 
	 */
	public void sendEmail(String toAddress, String subject, String body,
			String[] fileNames, InputStream[] streams)
			throws CUDCommunicationException {
		// Attachment names and streams are forwarded as two separate arrays, with no check here
		// that their lengths agree.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.emailSend(userName, userPassword, toAddress, subject,
					body, fileNames, streams);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize on CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Send user issue with attachments.
	 * 
	 * @param subject
	 *            subject.
	 * @param message
	 *            message.
	 * @param senderEmail
	 *            sender's e-mail.
	 * @param senderName
	 *            sender's name.
	 * @param files
	 *            attachments .
	 * @throws CUDCommunicationException
	 * 
	 */
	public void sendUserIssue(  String subject, String message, String senderEmail, String senderName,
			File[] files) throws CUDCommunicationException {
		// The sender's e-mail and name come from the arguments, while authentication uses the
		// stored credentials.
		IBelmemexCUDService cudService = cudServiceFactory.getService();

		try {
			cudService.sendUserIssue(userName, userPassword, subject,
					message, senderEmail, senderName, files);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize on CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * The three arrays are forwarded unchanged, with no check here that their lengths agree.
	 */
	public void newUsersInvite(String inviteSubject,
			String inviteText, String[] inviteEmailAddresses, String[] firstName,
			String[] lastName) throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();

		try {
			cudService.newUsersInvite(userName, userPassword,
					inviteSubject, inviteText, inviteEmailAddresses, firstName,
					lastName);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Result codes of changeBelmemexName. Callers compare against these exact values, so changing
	 * a number changes what callers see.
	 */
	private final static int NO_ERROR = 1;
	private final static int EMPTY_NAME = -65525;
	private final static int NAME_ALREADY_EXISTS = -65526;
	private final static int BELMEMEX_NAME_WAS_CORRECT = -65524;

	/**
	 * The stored userName is left unchanged even after a successful name change.
	 */
	public int changeBelmemexName(String newBelmemexName)
			throws CUDCommunicationException {
		// Name conflicts come back as return codes rather than exceptions. The method returns
		// NO_ERROR (1) on success, or NAME_ALREADY_EXISTS, BELMEMEX_NAME_WAS_CORRECT or
		// EMPTY_NAME. Only server logic and communication failures are thrown.
		int result = NO_ERROR;
		// Uses the stored credentials; newBelmemexName is forwarded unchanged.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.userBelmemexNameChange(userName, userPassword, newBelmemexName);
		} catch (EBelmemexNameAlreadyExistsException e) {
			// Each name exception becomes a return code. For example, a taken name makes the
			// method return -65526 instead of throwing.
			result = CUDClientCommunicationService.NAME_ALREADY_EXISTS;
		} catch (EBelmemexNameWasCorrectException e) {
			result = CUDClientCommunicationService.BELMEMEX_NAME_WAS_CORRECT;
		} catch (EIncorrectBelmemexNameException e) {
			// Any incorrect Belmemex name is reported as EMPTY_NAME, not only an empty one.
			result = CUDClientCommunicationService.EMPTY_NAME;
		} catch (EServerLogicException e) {

			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {

			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		// result is still NO_ERROR (1) only when userBelmemexNameChange returned without throwing.
		return result;
	}

	/**
	 * newBelmemexName is the key used to find the earlier name.
	 */
	public String getOldBelmemexName(String newBelmemexName)
			throws CUDCommunicationException {
		// Uses the stored credentials to look up the earlier name for newBelmemexName.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			return cudService.userGetOldBelmemexName(userName, userPassword, newBelmemexName);
		} catch (EServerLogicException e) {

			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * The address is forwarded unchanged and nothing is returned, so success shows only as the
	 * absence of an exception.
	 */
	public void sendInvitationReminder(String emailAddress)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			cudService.sendInvitationReminder(userName, userPassword, emailAddress);
		} catch (EServerLogicException e) {

			throw new CUDCommunicationException(
					"Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Converts in iteration order into a new LinkedList, one adapter per contact; a null list
	 * throws NullPointerException.
	 */
	private List<ImportContactAdapter> fillImportContactAdapterList(
			List<ImportContact> importContacts) {
		List<ImportContactAdapter> result = new LinkedList<ImportContactAdapter>();
		for (ImportContact importContact : importContacts) {
			ImportContactAdapter adapter = new ImportContactAdapter(
					importContact);
			result.add(adapter);
		}
		return result;
	}

	/**
	 * emailAddress and emailPassword are for the webmail account and are sent alongside the stored
	 * CUD credentials. The converted contacts are returned in the order the service gave them.
	 */
	public List<ImportContactAdapter> importFromWebmail(String emailAddress,
			String emailPassword) throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			List<ImportContact> importedData = cudService
					.importFromWebmail(userName, userPassword, emailAddress,
							emailPassword);
			return fillImportContactAdapterList(importedData);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * path and type are forwarded unchanged; this method does not open the file itself.
	 */
	public List<ImportContactAdapter> importFromCsv(String path, int type)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			List<ImportContact> importedData = cudService
					.importFromCsv(userName, userPassword, path, type);
			return fillImportContactAdapterList(importedData);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Takes explicit credentials instead of the stored ones and forwards both lists as given.
	 * VersionedProfileResultWrapper.convertArray turns the returned array into a list.
	 */
	public List<VersionedProfileResultWrapper> userProfileView(String login,
			String password, List<String> certainIds, List<Long> knownVerId)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			return VersionedProfileResultWrapper
					.convertArray(cudService.userProfileView(login, password,
							certainIds, knownVerId));

		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Wraps each network in order into a new LinkedList, following the same pattern as
	 * fillImportContactAdapterList.
	 */
	private List<SocialNetworkAdapter> fillSocialNetworkAdapterList(
			List<SocialNetwork> networks) {
		List<SocialNetworkAdapter> adapters = new LinkedList<SocialNetworkAdapter>();
		for (SocialNetwork network : networks) {
			adapters.add(new SocialNetworkAdapter(network));
		}
		return adapters;
	}

	public List<SocialNetworkAdapter> getSocialNetworks()
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			List<SocialNetwork> networks = cudService.getSocialNetworks(
					userName, userPassword);
			return fillSocialNetworkAdapterList(networks);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	private List<SocialContactAdapter> fillSocialContactAdapterList(
			List<SocialContact> contacts) {
		List<SocialContactAdapter> adapters = new LinkedList<SocialContactAdapter>();
		for (SocialContact contact : contacts) {
			adapters.add(new SocialContactAdapter(contact));
		}
		return adapters;
	}

	/**
	 * Reverse of fillSocialContactAdapterList: each adapter is rebuilt as a SocialContact from its
	 * id, name and image URL only, so nothing else the adapter holds is sent.
	 */
	private List<SocialContact> fillSocialContactList(
			List<SocialContactAdapter> contacts) {
		List<SocialContact> newContacts = new LinkedList<SocialContact>();
		for (SocialContactAdapter contact : contacts) {
			newContacts.add(new SocialContact(contact.getId(), contact.getName(),
					contact.getImageUrl()));
		}
		return newContacts;
	}

	/**
	 * accountLogin and accountPassword are for the social network account chosen by
	 * socialNetworkID, and they are sent together with the stored CUD credentials.
	 */
	public List<SocialContactAdapter> getSocialContacts(int socialNetworkID,
			String accountLogin, String accountPassword)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			List<SocialContact> contacts = cudService.getSocialContacts(
					userName, userPassword, socialNetworkID, accountLogin,
					accountPassword);
			return fillSocialContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	public void sendSocialMessage(int socialNetworkID, String accountLogin,
			String accountPassword, List<SocialContactAdapter> receivers,
			String subject, String message, boolean connectionRequest)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			// receivers are turned back into SocialContact objects through fillSocialContactList
			// before sending; connectionRequest is passed through unchanged.
			cudService.sendSocialMessage(userName, userPassword,
					socialNetworkID, accountLogin, accountPassword,
					fillSocialContactList(receivers), subject, message,
					connectionRequest);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Converts the array to a list in order. A null array throws NullPointerException; an empty
	 * one gives an empty list.
	 */
	private List<ContactAdapter> fillContactAdapterList(Contact[] contacts) {
		List<ContactAdapter> adapters = new LinkedList<ContactAdapter>();
		for (Contact contact : contacts) {
			adapters.add(new ContactAdapter(contact));
		}
		return adapters;
	}

	/**
	 * Passes each adapter to the EmailContact constructor, then turns the list into an array of
	 * exactly its size.
	 */
	private EmailContact[] fillEmailContacts(List<EmailContactAdapter> contacts) {
		List<EmailContact> newContacts = new LinkedList<EmailContact>();

		for (EmailContactAdapter contact : contacts)
			newContacts.add(new EmailContact(contact));

		
		return newContacts.toArray(new EmailContact[newContacts.size()]);

	}

	/**
	 * belmemexNames, name and duration are forwarded unchanged.
	 */
	public StartConferenceResultWrapper startConference(String belmemexId,
			String[] belmemexNames, String name, String startDate,
			String endDate, int duration) throws CUDCommunicationException {
		
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		StartConferenceResult startConferenceResult;
		try {
			startConferenceResult = cudService.startConference(userName, userPassword,
					belmemexId, belmemexNames, name, startDate, endDate, duration);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
		// The raw result is converted by a new StartConferenceResultAdapter outside the try, so
		// only failures of the remote call itself are mapped to CUD exceptions.
		return new StartConferenceResultAdapter().adaptee(startConferenceResult);

	}

	
	/**
	 * Array form of fillSocialContactList, for service calls that take SocialContact[].
	 */
	private SocialContact[] fillSocialContacts(
			List<SocialContactAdapter> contacts) {

		List<SocialContact> newContacts = this
				.fillSocialContactList(contacts);
		return newContacts.toArray(new SocialContact[newContacts.size()]);

	}

	/**
	 * belmemexIds are forwarded as one array in a single request.
	 */
	public List<ContactAdapter> addBelmemexContacts(String[] belmemexIds,
			boolean requestFlag) throws CUDCommunicationException {
		// requestFlag is forwarded unchanged, and the contact array the service returns is
		// converted in order.
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			Contact[] contacts = cudService.addBelmemexContacts(userName,
					userPassword, belmemexIds, requestFlag);

			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	public List<ContactAdapter> addEmailContacts(
			List<EmailContactAdapter> emailContacts, String message, String day)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			// emailContacts are converted to an EmailContact array before the call; message and
			// day are forwarded unchanged.
			Contact[] contacts = cudService.addEmailContacts(userName,
					userPassword, this.fillEmailContacts(emailContacts),
					message, day);
			// The service's returned contact array is converted in order, as in
			// addBelmemexContacts.
			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	public List<ContactAdapter> addSNContacts(long socialNetworkId,
			String accountLogin, String accountPassword,
			List<SocialContactAdapter> socialContacts, String message, String day)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			// socialContacts go through fillSocialContacts, so only the id, name and image URL of
			// each one reach the service.
			Contact[] contacts = cudService.addSNContacts(userName,
					userPassword, socialNetworkId, accountLogin,
					accountPassword,

					this.fillSocialContacts(socialContacts), message, day);
			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * friend and confirmationMessage are forwarded unchanged, and the contacts the service returns
	 * are converted in order.
	 */
	public List<ContactAdapter> confirmContact(long contactId,
			String confirmationMessage, boolean friend)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			Contact[] contacts = cudService.confirmContact(userName,
					userPassword, contactId, confirmationMessage, friend);
			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	public List<ContactAdapter> removeContact(long contactId)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			Contact[] contacts = cudService.removeContact(userName,
					userPassword, contactId);
			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * All ids go in one request, and the reply is converted the same way as in removeContact.
	 */
	public List<ContactAdapter> removeContactList(long[] contactIds)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			Contact[] contacts = cudService.removeContactList(userName,
					userPassword, contactIds);
			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * Reads the contacts with the stored credentials and returns them in the order the service
	 * gave them.
	 */
	public List<ContactAdapter> getContactList()
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			Contact[] contacts = cudService
					.getContactList(userName, userPassword);
			return this.fillContactAdapterList(contacts);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

	/**
	 * An address the service calls incorrect is reported through
	 * CUDEmailAddressIsIncorrectException, so callers must handle both that exception and the
	 * boolean result.
	 */
	public boolean checkEmailAddress(String emailAddress)
			throws CUDCommunicationException {
		IBelmemexCUDService cudService = cudServiceFactory.getService();
		try {
			return cudService.checkEmailAddress(userName, userPassword, emailAddress);
		} catch (EEmailAddressIsIncorrectException e) {
			throw new CUDEmailAddressIsIncorrectException("E-mail address is incorrect.", e);
		} catch (EServerLogicException e) {
			throw new CUDCommunicationException("Unable to authorize to CUD.", e);
		} catch (ECommunicationException e) {
			throw new CUDNoConnectionException("Unable to connect to CUD.", e);
		}
	}

}
