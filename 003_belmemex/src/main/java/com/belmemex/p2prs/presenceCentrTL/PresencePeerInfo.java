package com.belmemex.p2prs.presenceCentrTL;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Storage class for features of presence system
 */
public class PresencePeerInfo implements IPresencePeerInfo
{
	private static final long serialVersionUID = 238574L;
	private static final Log log = LogService.getLog(PresencePeerInfo.class);
	
	/**
	 * Constant for peer state "OFFLINE". Indicate that peer is offline
	 */
	public static final int PEER_STATE_OFFLINE  = 0;
	/**
	 * Constant for peer state "Online". Indicate that peer is online
	 */
	public static final int PEER_STATE_ONLINE = 1;
	/**
	 * Constant for peer state "BUSY". Indicate that peer is busy
	 */
	public static final int PEER_STATE_BUSY   = 2;

	private String jxtaID;
	private int    state;
	private String name;
	private String lname;
	private String email;
	private String company;
	private String accountId;
	private String peerId;

	/**
	 * Constructor
	 *
	 * @param jxtaID - jxta id of peer
	 * @param state - state of peer
	 * @param name - user's first name
	 * @param lname - user's last name
	 * @param email - user's email
	 * @param company - user's company
	 * @param accountId - user's account id
	 * @param peerId - id of peer
	 */
	public PresencePeerInfo(String jxtaID, int state, String name, String lname, String email, String company, String accountId, 
            String peerId)
	{
		this.jxtaID  = jxtaID;
		this.state   = state;
		this.name    = name;
		this.lname   = lname;
		this.email   = email;
		this.company = company;
		this.accountId = accountId;
		this.peerId = peerId;
	}

	/**
	 * Copy constructor
	 *
	 * @param pinfo - instance to copy from
	 */
	public PresencePeerInfo(PresencePeerInfo pinfo)
	{
		this.jxtaID  = pinfo.getJxtaID();
		this.state   = pinfo.getState();
		this.name    = pinfo.getName();
		this.lname   = pinfo.getLname();
		this.email   = pinfo.getEmail();
		this.company = pinfo.getCompany();
		this.accountId = pinfo.getAccountId();
		this.peerId = pinfo.getPeerId();
	}

	@Override
	public IPresencePeerInfo copyMyself()
	{
		return new PresencePeerInfo(getJxtaID(), getState(), getName(), getLname(), getEmail(), getCompany(), getAccountId(), 
                getPeerId());
	}

	@Override
	public boolean isPeerAvailableForSearchByStatus()
	{
		int ps = getState();
		return ps != PEER_STATE_OFFLINE;
	}

	@Override
    public String getCompany()
	{
		return company;
	}

	@Override
    public String getEmail()
	{
		return email;
	}

	@Override
    public String getJxtaID()
	{
		return jxtaID;
	}

	@Override
    public String getLname()
	{
		return lname;
	}

	@Override
    public String getName()
	{
		return name;
	}

    public int getState()
	{
		return state;
	}

	@Override
    public String getAccountId()
	{
		return accountId;
	}

	@Override
	public String getPeerId()
	{
		return peerId;
	}

	/*
	 * @see com.belmemex.p2prs.presenceCentrTL.IPresencePeerInfo#match(java.lang.Object)
	 */
    @Override
    public boolean match(Object condition)
    {
		if(condition != null && !(condition instanceof String))
			throw new IllegalArgumentException("aCondition of type " + condition.getClass().getCanonicalName() + " is not supported!");

		// under running condition: aCondition should be instance of String
		String sCondition    = null;
		String fullUserName  = null;
		
        if(condition == null)
        {	/* 1 */
        	// If sCondition is null, return all
			return true;
        }
        else
		{	/* 2 */
			// Only case left: aCondition is instance of String
			sCondition = ((String)condition).toLowerCase();

			if(sCondition.equals(""))
			{	/* 3 */
				// Return all
				return true;
			}
			else
			{	/* 4 */
				fullUserName = name + " " + lname;

				if(log.isDebugEnabled())
					log.debug("Checking condition: " + "sCondition="+sCondition+", name="+name+", lname="+lname+", email="+email+", company="+company);

				if(log.isDebugEnabled())
					log.debug("Checking result is:" + (fullUserName.toLowerCase().indexOf(sCondition) > -1 || (company != null && company.toLowerCase().indexOf(sCondition) > -1) || (email != null && email.toLowerCase().indexOf(sCondition) > -1)));

				if(fullUserName.toLowerCase().indexOf(sCondition) > -1 || (company != null && company.toLowerCase().indexOf(sCondition) > -1) || (email != null && email.toLowerCase().indexOf(sCondition) > -1))
				{	/* 5 */
					// Return this, if full name, company or email
					// contains aCondition
					return true;
				} /* END 5 */
				return false;
			} /* END 4 */
		} /* END 2 */
    }

	public void clearEmail()
	{
		email = null;
	}
}
// END
