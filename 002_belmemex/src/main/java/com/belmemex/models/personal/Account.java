/*
 * Wraps one account record as typed getters and setters over the inherited property store. Each
 * accessor reads or writes a value under a fixed string key and casts it to the declared type.
 * Linked computers are reached through the AccountComputers relation under the role computer.
 * getLocalAccount returns the first Account the connection's query yields, and getLocalComputer on
 * that result picks the linked computer flagged current.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

import java.util.Collection;
import java.util.Date;

/**
 * Declares no fields of its own, so a getter and its setter agree only while both use the same key
 * string.
 */
public class Account extends AObject {

	private static final long serialVersionUID = -5119361299334213518L;

	/**
	 * Asks the connection for a new object of the Account class and casts it, instead of calling a
	 * constructor.
	 */
	public static Account newAccountInstance(IConnection connection) {
		return (Account)connection.newObjectInstance(Account.class);
	}
	
	public String getAccountId() {
		// The cast throws ClassCastException if anything other than a String sits under this key,
		// and the same holds for every typed getter here.
		return (String)getProperty("accountId");
	}
	
	public String getBusinessPhone() {
		return (String)getProperty("businessPhone");
	}
	
	public String getCity() {
		return (String)getProperty("city");
	}
	
	public String getCompany() {
		return (String)getProperty("company");
	}
	
	public String getCountry() {
		return (String)getProperty("country");
	}
	
	public String getEmail() {
		return (String)getProperty("email");
	}
	
	public String getEmail2() {
		return (String)getProperty("email2");
	}
	
	public String getFirstName() {
		return (String)getProperty("firstName");
	}
	
	/**
	 * Builds the name from firstName and lastName, each null replaced by an empty string, joined
	 * by one space, and does not read the fullName key. Example: first Ann, last null gives "Ann
	 * ", and both null give a single space.
	 */
	public String getFullName() {
		String firstName = getFirstName();
		String lastName = getLastName();
		firstName = firstName != null ? firstName : "";
		lastName = lastName != null ? lastName : "";
		return firstName + " " + lastName;
	}

	/**
	 * Returns a boxed Boolean with no default, so unboxing a null result throws
	 * NullPointerException.
	 */
	public Boolean getIsRegistered() {
		return (Boolean)getProperty("isRegistered");
	}
	
	public String getTitle() {
		return (String)getProperty("title");
	}

	public String getLastName() {
		return (String)getProperty("lastName");
	}

	public String getMobilePhone() {
		return (String)getProperty("mobilePhone");
	}

	public String getPrivatePhone() {
		return (String)getProperty("privatePhone");
	}

	public String getState() {
		return (String)getProperty("state");
	}
	
	public Integer getStatus() {
		return (Integer)getProperty("status");
	}
	
	public String getStatusMessage() {
		return (String)getProperty("statusMessage");
	}
	
	public String getHomepage() {
		return (String)getProperty("homepage");
	}
	
	public String getBlog() {
		return (String)getProperty("blog");
	}

	public Date getBirthday() {
		return (Date)getProperty("birthday");
	}
	
	public String getLanguage() {
		return (String)getProperty("language");
	}
	
	public LongBinaryItem getPicture() {
		return (LongBinaryItem)getProperty("picture");
	}
	
	/**
	 * Reads the isEmailVisible key, which setEmailVisible writes.
	 */
	public Boolean isEmailVisible() {
		return (Boolean)getProperty("isEmailVisible");
	}
	
	public Boolean isEmail2Visible() {
		return (Boolean)getProperty("isEmail2Visible");
	}
	
	public String getBelmemexName() {
		return (String)getProperty("belmemexName");
	}
	
	public String getPassword() {
		return (String)getProperty("password");
	}

	public void setAccountId(String accountId) {
		setProperty("accountId", accountId);
	}
	
	public void setBusinessPhone(String businessPhone) {
		setProperty("businessPhone", businessPhone);
	}
	
	public void setCity(String city) {
		setProperty("city", city);
	}
	
	public void setCompany(String company) {
		setProperty("company", company);
	}
	
	public void setCountry(String country) {
		setProperty("country", country);
	}
	
	public void setEmail(String email) {
		setProperty("email", email);
	}
	
	public void setEmail2(String email2) {
		setProperty("email2", email2);
	}
	
	public void setFirstName(String firstName) {
		setProperty("firstName", firstName);
	}
	
	/**
	 * Writes a fullName property that getFullName does not read back.
	 */
	public void setFullName(String fullName) {
		setProperty("fullName", fullName);
	}
	
	public void setIsRegistered(Boolean isRegistered) {
		setProperty("isRegistered", isRegistered);
	}
	
	
	public void setTitle(String title) {
		setProperty("title", title);
	}
	
	public void setLastName(String lastName) {
		setProperty("lastName", lastName);
	}
	
	public void setMobilePhone(String mobilePhone) {
		setProperty("mobilePhone", mobilePhone);
	}
	
	public void setPrivatePhone(String privatePhone) {
		setProperty("privatePhone", privatePhone);
	}
	
	public void setState(String state) {
		setProperty("state", state);
	}
	
	public void setStatus(Integer status) {
		setProperty("status", status);
	}
	
	public void setStatusMessage(String statusMessage) {
		setProperty("statusMessage", statusMessage);
	}
	
	public void setHomepage(String homepage) {
		setProperty("homepage", homepage);
	}
	
	public void setBlog(String blog) {
		setProperty("blog", blog);
	}
	
	public void setBirthday(Date birthday) {
		setProperty("birthday", birthday);
	}

	public void setLanguage(String language) {
		setProperty("language", language);
	}
	
	public void setPicture(LongBinaryItem picture) {
		setProperty("picture", picture);
	}
	
	public void setEmailVisible(Boolean isEmailVisible) {
		setProperty("isEmailVisible", isEmailVisible);
	}
	
	public void setEmail2Visible(Boolean isEmail2Visible) {
		setProperty("isEmail2Visible", isEmail2Visible);
	}
	
	public void setBelmemexName(String belmemexName) {
		setProperty("belmemexName", belmemexName);
	}
	
	public void setPassword(String password) {
		setProperty("password", password);
	}
	
	/**
	 * The four counter accessors pair an id and a value for an archive counter and a current
	 * counter, each a boxed Integer under its own key.
	 */
	public Integer getCounterArchiveId() {
		return (Integer)getProperty("counterArchiveId");
	}	
	
	public Integer getCounterArchiveVal() {
		return (Integer)getProperty("counterArchiveVal");
	}
	
	public Integer getCounterCurrentId() {
		return (Integer)getProperty("counterCurrentId");
	}
	
	public Integer getCounterCurrentVal() {
		return (Integer)getProperty("counterCurrentVal");
	}
	
	public void setCounterArchiveId(Integer counterArchiveId) {
		setProperty("counterArchiveId", counterArchiveId);
	}
	public void setCounterArchiveVal(Integer counterArchiveVal) {
		setProperty("counterArchiveVal", counterArchiveVal);
	}	
	
	public void setCounterCurrentId(Integer counterCurrentId) {
		setProperty("counterCurrentId", counterCurrentId);
	}
	
	public void setCounterCurrentVal(Integer counterCurrentVal) {
		setProperty("counterCurrentVal", counterCurrentVal);
	}
	
	/**
	 * Raw collection on the computer role; only Computer can be added through the method below,
	 * which the unchecked cast in getLocalComputer relies on.
	 */
	public Collection getComputerByAccountComputers() {
		return getObjectsByRelation("AccountComputers", "computer");
	}
	
	/**
	 * Computer.setAccountByAccountComputers writes the other end of this relation under the role
	 * account.
	 */
	public void addComputerByAccountComputers(Computer computer) {
		addObjectByRelation("AccountComputers", "computer", computer);
	}
	
	public void removeComputerByAccountComputers(Computer computer) {
		removeObjectByRelation("AccountComputers", "computer", computer);
	}
	
	/**
	 * Iterates the Account class descriptor with two null arguments and returns the first element,
	 * so with several accounts stored the iterator's order decides the result; at least one
	 * Account must exist.
	 */
	static public Account getLocalAccount(IConnection connection) {
		return (Account)connection.getIteratorByOql(connection.getRepositoryDescriptor().getClassDescriptor(Account.class), null, null).next();
	}

	/**
	 * Returns the first linked computer whose isCurrent is Boolean true, or null if there is none;
	 * false and null flags are skipped.
	 */
	@SuppressWarnings("unchecked")
	public Computer getLocalComputer() {
		Computer computer = null;
		
		Collection<Computer> computers = (Collection<Computer>)getComputerByAccountComputers();
		// equals on a Boolean with a null argument returns false, so a null isCurrent is never
		// unboxed.
		for(Computer comp: computers) 
			if(new Boolean(true).equals(comp.getIsCurrent())) {
				computer = comp;
				// Stops at the first match, so if several computers are flagged current, the
				// relation's iteration order decides which one is returned.
				break;
			}
		
		return computer;
	}
	
}
