/*
 * Holds a contact search query and, once a peer answers, that peer's matching account details in
 * the same object. toString turns the object into Java serialization bytes encoded as Base64 text,
 * and fromString reverses this, so one string format travels in both directions. A peer that
 * receives a query calls isApplyedToAccount to test its local account against the filled criteria.
 * The searchId, accountId and peerId fields tie a response to the search that produced it and to
 * the peer that answered.
 */
package com.belmemex.workplace.services.search;

import com.belmemex.models.personal.Account;
import com.belmemex.workplace.services.IPeerInfoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import java.util.Base64;

public class SearchData implements IPeerInfoProvider, Serializable
{
	private static final long serialVersionUID = 235330071853698556L;

	private String fullName;
	private String firstName;
	private String middleName;
	private String lastName;
	private String company;
	private String email;
	/**
	 * Free search text, read and written through getSearchData and setSearchData;
	 * isApplyedToAccount does not use it.
	 */
	private String searchText;

	private String accountId;
	/**
	 * Copied unchanged into each answer, so the sender can pair responses with its current search.
	 */
	private String searchId;
	private String peerId;

	static SearchData fromString(String str)
	{
		// The MIME decoder skips line separators and any other characters outside the Base64
		// alphabet, so it also reads the single-line output of toString.
		Base64.Decoder decoder = Base64.getMimeDecoder();

		try
		{
			byte[] data = decoder.decode(str);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Only SearchData and String may be resolved; any other class named in the
					// stream fails the read with InvalidClassException before an instance of that
					// class is created.
					String name = desc.getName();
					if (!SearchData.class.getName().equals(name) && !String.class.getName().equals(name))
						throw new InvalidClassException(name, "unexpected class in search data");
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					// Dynamic proxy classes are rejected outright, since a SearchData stream never
					// contains one.
					throw new InvalidClassException("proxy classes are not expected in search data");
				}
			};
			return (SearchData) ois.readObject();
		}
		catch (Exception e)
		{
			// A decoding or deserialization failure reaches the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every criterion that is non-null and non-empty must equal the account's value, ignoring
	 * case, and empty criteria are skipped. For example, firstName "ann" with an empty lastName
	 * matches an account named "Ann" with any last name. middleName and searchText are not
	 * compared.
	 */
	boolean isApplyedToAccount(Account account)
	{
		boolean result = true;

		if (fullName != null && fullName.length() > 0 && !fullName.equalsIgnoreCase(account.getFullName()))
			result = false;
		else if (firstName != null && firstName.length() > 0 && !firstName.equalsIgnoreCase(account.getFirstName()))
			result = false;
		else if (lastName != null && lastName.length() > 0 && !lastName.equalsIgnoreCase(account.getLastName()))
			result = false;
		else if (company != null && company.length() > 0 && !company.equalsIgnoreCase(account.getCompany()))
			result = false;
		else if (email != null && email.length() > 0 && !email.equalsIgnoreCase(account.getEmail()))
			result = false;

		return result;
	}

	@Override
	public String toString()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The whole object is serialized, including every criterion and every id field.
			oos.writeObject(this);
			Base64.Encoder encoder = Base64.getEncoder();
			return encoder.encodeToString(baos.toByteArray());
		}
		catch (IOException exc)
		{
			throw new RuntimeException(exc);
		}
	}

	/**
	 * @return the company
	 */
	public String getCompany()
	{
		return company;
	}

	/**
	 * @param company
	 *            the company to set
	 */
	public void setCompany(String company)
	{
		this.company = company;
	}

	/**
	 * @return the email
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email)
	{
		this.email = email;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	/**
	 * @return the name
	 */
	public String getFullName()
	{
		return fullName;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setFullName(String name)
	{
		this.fullName = name;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName()
	{
		return lastName;
	}

	/**
	 * @return the organizationName
	 */
	public String getOrganization()
	{
		// Returns the same field as getCompany.
		return company;
	}

	/**
	 * @param lastName
	 *            the lastName to set
	 */
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	/**
	 * @return the middleName
	 */
	public String getMiddleName()
	{
		return middleName;
	}

	/**
	 * @param middleName
	 *            the middleName to set
	 */
	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	/**
	 * @return the searchData
	 */
    public String getSearchData()
	{
		return searchText;
	}

	/**
	 * @param searchData
	 *            the searchData to set
	 */
    public void setSearchData(String searchData)
	{
		this.searchText = searchData;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public String getSearchId()
	{
		return searchId;
	}

	public void setSearchId(String searchId)
	{
		this.searchId = searchId;
	}

	public String getPeerId()
	{
		return peerId;
	}

	public void setPeerId(String peerId)
	{
		this.peerId = peerId;
	}
}
