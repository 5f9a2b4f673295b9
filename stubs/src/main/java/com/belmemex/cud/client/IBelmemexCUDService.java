/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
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
import com.belmemex.cud.client.network.Contact;
import com.belmemex.cud.client.network.EmailContact;
import com.belmemex.cud.client.network.ImportContact;
import com.belmemex.cud.client.network.SocialContact;
import com.belmemex.cud.client.network.SocialNetwork;
import com.belmemex.cud.client.network.StartConferenceResult;
import com.belmemex.cud.client.network.packages.SearchResult;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The central user directory. Apart from registration, confirmation and password recovery, every
 * call names the calling account by its login and password (the first two arguments).
 */
public interface IBelmemexCUDService {

	void userAuthorize(String login, String password) throws EAccDeniedException, EInvalidCfmCodeException,
			EIncorrectBelmemexNameException, EServerLogicException, ECommunicationException;

	void userRegister(IBelmemexUserInfo user) throws EUserALreadyExistsException, EEmailAddressIsIncorrectException,
			EServerLogicException, ECommunicationException;

	void userSendRegisterConfirmation(String login, String code) throws EInvalidCfmCodeException,
			EServerLogicException, ECommunicationException;

	void userPasswordRecover(String loginOrEmail) throws EServerLogicException, ECommunicationException;

	void userPasswordChange(String login, String password, String newPassword) throws EServerLogicException,
			ECommunicationException;

	void workTimeUpdate(String login, String password, long transactionId, long minutes)
			throws EAccDeniedException, EInvalidCfmCodeException, EServerLogicException, ECommunicationException;

	SearchResult userSearch(String login, String password, ISimpleCriteria criteria) throws EServerLogicException,
			ECommunicationException;

	SearchResult userSearch(String login, String password, IAdvancedCriteria criteria) throws EServerLogicException,
			ECommunicationException;

	SearchResult userSearch(String login, String password, IComplexCriteria criteria) throws EServerLogicException,
			ECommunicationException;

	IBelmemexUserInfo userProfileView(String login, String password, String name) throws EServerLogicException,
			ECommunicationException;

	VersionedProfileData[] userProfileView(String login, String password, List<String> names,
			List<Long> knownVersions) throws EServerLogicException, ECommunicationException;

	void userProfileUpdate(String login, String password, IBelmemexUserInfo user)
			throws EEmailAddressIsIncorrectException, EServerLogicException, ECommunicationException;

	long userGetProfileVersion(String login, String password, String name) throws EServerLogicException,
			ECommunicationException;

	String userName2BelmemexId(String login, String password, String name) throws EServerLogicException,
			ECommunicationException;

	long usersCount(String login, String password) throws EServerLogicException, ECommunicationException;

	void userBelmemexNameChange(String login, String password, String newName)
			throws EBelmemexNameAlreadyExistsException, EBelmemexNameWasCorrectException,
			EIncorrectBelmemexNameException, EServerLogicException, ECommunicationException;

	String userGetOldBelmemexName(String login, String password, String newName) throws EServerLogicException,
			ECommunicationException;

	void emailSend(String login, String password, String toAddress, String subject, String body,
			String[] fileNames, InputStream[] streams) throws EServerLogicException, ECommunicationException;

	void sendUserIssue(String login, String password, String category, String sender, String title,
			String description, File[] files) throws EServerLogicException, ECommunicationException;

	void newUsersInvite(String login, String password, String subject, String text, String[] emails,
			String[] firstNames, String[] lastNames) throws EServerLogicException, ECommunicationException;

	void sendInvitationReminder(String login, String password, String email) throws EServerLogicException,
			ECommunicationException;

	List<ImportContact> importFromWebmail(String login, String password, String address, String addressPassword)
			throws EServerLogicException, ECommunicationException;

	List<ImportContact> importFromCsv(String login, String password, String csvText, int type)
			throws EServerLogicException, ECommunicationException;

	List<SocialNetwork> getSocialNetworks(String login, String password) throws EServerLogicException,
			ECommunicationException;

	List<SocialContact> getSocialContacts(String login, String password, int socialNetworkId, String account,
			String accountPassword) throws EServerLogicException, ECommunicationException;

	void sendSocialMessage(String login, String password, int socialNetworkId, String account,
			String accountPassword, List<SocialContact> receivers, String subject, String message,
			boolean connectionRequest) throws EServerLogicException, ECommunicationException;

	StartConferenceResult startConference(String login, String password, String owner, String[] participants,
			String subject, String description, String pin, int delay) throws EServerLogicException,
			ECommunicationException;

	Contact[] addBelmemexContacts(String login, String password, String[] names, boolean requestFlag)
			throws EServerLogicException, ECommunicationException;

	Contact[] addEmailContacts(String login, String password, EmailContact[] contacts, String subject,
			String text) throws EServerLogicException, ECommunicationException;

	Contact[] addSNContacts(String login, String password, long socialNetworkId, String account,
			String accountPassword, SocialContact[] contacts, String subject, String text)
			throws EServerLogicException, ECommunicationException;

	Contact[] confirmContact(String login, String password, long contactId, String checkCode, boolean accept)
			throws EServerLogicException, ECommunicationException;

	Contact[] removeContact(String login, String password, long contactId) throws EServerLogicException,
			ECommunicationException;

	Contact[] removeContactList(String login, String password, long[] contactIds) throws EServerLogicException,
			ECommunicationException;

	Contact[] getContactList(String login, String password) throws EServerLogicException, ECommunicationException;

	boolean checkEmailAddress(String login, String password, String email) throws EEmailAddressIsIncorrectException,
			EServerLogicException, ECommunicationException;
}
