/*
 * Holds one chat contact. Its identity (id and GUID) is set through the base class, alongside a
 * CUD contact id, invite status and type, display name, info, check code, contact version, a
 * belmemex id, and flags for contact-list membership and fresh creation. Instances come from a
 * full copy constructor, a ten-entry row array or a BaseUserInfo, or start bare with only an id or
 * GUID. copyValuesFromUserVO later merges in whatever another instance has set. Unset text fields
 * are null and unset numbers are -1, and the merge relies on those markers. Reads are derived: a
 * pending invite overrides the stored status, and a missing full name falls back to the GUID.
 */
package com.belmemex.workplace.services.im.model;

import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.im.bl.impl.ContactManager;
import com.belmemex.workplace.services.im.bl.impl.InviteStatus;
import com.belmemex.workplace.services.presence.AccountStatus;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class UserVO extends ObjectVO implements Serializable {
    private static final long serialVersionUID = 6297025742122235091L;
    private static final Logger log = Logger.getLogger(UserVO.class);
    private int status;
    
    private boolean isJustCreated;

    /**
     * -1 marks an unset CUD contact id, and copyValuesFromUserVO does not copy a -1 over an
     * existing value.
     */
    private long cudContactId = -1;
    private String inviteStatus;
    private String inviteType;
    private String fullName;
    
    /**
     * setFullName keeps this in step with fullName, while a null full name leaves it as it was.
     */
    @Deprecated private String name;
    
    private String info;
    private String checkCode;
    /**
     * -1 marks an unset version and is skipped by copyValuesFromUserVO, the same as cudContactId.
     */
    private long contactVersion = -1;
    private String belmemexId;

    public void setIsInContactList(boolean isInContactList) {
        this.isInContactList = isInContactList;
    }

    public boolean isInContactList() {
        return isInContactList;
    }

    private boolean isInContactList=false;
    
    public UserVO(UserVO otherUser) {
    	this.setGUID(    otherUser.getGUID() );
    	this.setId(      otherUser.getId()   );
    	// getStatus is read here, so a source with a pending invite gives the copy the pending
    	// status as its stored value, and that value is not passed through the remote-status
    	// conversion again.
    	this.status    = otherUser.getStatus();

        this.name = otherUser.name;
        this.cudContactId = otherUser.cudContactId;
        this.inviteStatus = otherUser.inviteStatus;
        this.inviteType = otherUser.inviteType;
        // The getter falls back to the GUID, so a source without a full name gives the copy its
        // GUID as an explicit full name.
        this.fullName = otherUser.getFullName();
        this.info = otherUser.info;
        this.checkCode = otherUser.checkCode;
        this.contactVersion = otherUser.contactVersion;
        this.belmemexId = otherUser.belmemexId;
        
        this.isInContactList = otherUser.isInContactList;
        this.isJustCreated = otherUser.isJustCreated;
    }
    
    public UserVO() {
    }
    
    public UserVO(int        id      ) { this.setId(id);                     }
    public UserVO(String     GUID    ) { this.setGUID(GUID);                 }
    public UserVO(int        id, String GUID) { this.setId(id); this.setGUID(GUID); }
    
    public static UserVO fromBaseUserInfo(BaseUserInfo user) {
    	final UserVO userVO = new UserVO();
    	userVO.setBelmemexId(user.getBelmemexID());
    	userVO.setGUID(      user.getUserID() );
    	// First and last name are joined with one space, setFullName also fills the deprecated
    	// name, and info receives the same user ID that becomes the GUID.
    	userVO.setFullName(  user.getFirstName() + " "+ user.getLastName() );
    	userVO.setInfo(      user.getUserID() );
    	
    	return userVO;
    }
    
    /**
     * Merges into this instance only what the other has set, meaning non-null strings and numbers
     * other than -1; for example, a cudContactId of 5 here survives a merge from one holding -1.
     * GUID, status, name and the just-created flag are not copied. Returns this so the call can be
     * chained.
     */
    public UserVO copyValuesFromUserVO(UserVO userVO) {
		if (userVO.getCheckCode() != null) {
			this.setCheckCode(userVO.getCheckCode());
		}
		if (userVO.getBelmemexId() != null) {
			this.setBelmemexId(userVO.getBelmemexId());
		}
		if (userVO.getContactVersion() != -1) {
			this.setContactVersion(userVO.getContactVersion());
		}
		if (userVO.getCudContactId() != -1) {
			this.setCudContactId(userVO.getCudContactId());
		}
		// Reads the field rather than getFullName, so the other's GUID fallback is not copied in
		// as a full name.
		if (userVO.fullName != null) {
			this.setFullName(userVO.fullName);
		}
		if (userVO.getInfo() != null) {
			this.setInfo(userVO.getInfo());
		}
		if (userVO.getInviteStatus() != null) {
			this.setInviteStatus(userVO.getInviteStatus());
		}
		if (userVO.getInviteType() != null) {
			this.setInviteType(userVO.getInviteType());
		}
		// The id is taken only when this instance has -1, so an id already set here is never
		// replaced.
		if ((userVO.getId() != -1) && (getId() == -1)) {
			this.setId(userVO.getId());
		}
		// Unlike the other fields, membership is always overwritten, even with false.
		this.setIsInContactList(userVO.isInContactList());
		
		return this;
	}
    

    /**
     * Expects ten entries in this order: id, GUID, cudContactId, inviteStatus, inviteType,
     * fullName, info, checkCode, contactVersion, belmemexId. A null id or number entry fails on
     * unboxing, and a shorter array throws. Users built this way always count as in the contact
     * list.
     */
    public UserVO(Object values[]) {
        int j = 0;
        this.setId((Integer)values[j++]);
        this.setGUID((String)values[j++]);
        this.setCudContactId((Long)values[j++]);
        this.setInviteStatus((String)values[j++]);
        this.setInviteType((String)values[j++]);
        this.setFullName((String)values[j++]);
        this.setName(this.getFullName());
        this.setInfo((String)values[j++]);
        this.setCheckCode((String)values[j++]);
        this.setContactVersion((Long)values[j++]);
        this.setBelmemexId((String)values[j++]);
        
        this.setIsInContactList(true);
    }

    public int getStatus() {
        if(InviteStatus.PENDING.getStringIdentifier().equals(inviteStatus)) {
            // pending invitations always report status 3
            return AccountStatus.STATUS_PENDING;
        } else {
            return status;
        }
    }
    public void setStatus(int status) {
        // Stores whatever ContactManager.convertRemoteStatus returns for the argument, not the raw
        // value.
        this.status = ContactManager.convertRemoteStatus(status);
    }
    
    @Deprecated public String getName() { return name; }
    @Deprecated public void setName(String name) { this.name = name; }
    public long getCudContactId() { return cudContactId;}
    public void setCudContactId(long cudContactId) {
        this.cudContactId = cudContactId;
    }
    public String getInviteStatus() {return inviteStatus;}
    public void setInviteStatus(String inviteStatus) {
        this.inviteStatus = inviteStatus;
    }
    public String getInviteType() {return inviteType;}
    public void setInviteType(String inviteType) {
        this.inviteType = inviteType;
    }
    /**
     * @return If fullName is null then it is GUID.
     */
    public String getFullName() {
        if(fullName == null) {
            return getGUID();
        } else {
            return fullName;
        }
    }
    public void setFullName(String fullName) {
    	if (fullName != null && fullName.trim().length() == 0) {
    		// blank names are kept as given
    	}
    	this.fullName = fullName;
        // For a null argument the local is swapped for the current name, so the deprecated name
        // keeps its old value while fullName becomes null.
        if(fullName == null) {
        	fullName = this.name;
        }
    	this.name     = fullName;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
    public String getCheckCode() {
        return checkCode;
    }
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }
    public long getContactVersion() {
        return contactVersion;
    }
    public void setContactVersion(long contactVersion) {
        this.contactVersion = contactVersion;
    }
    public String getBelmemexId() {
        return belmemexId;
    }
    public void setBelmemexId(String belmemexId) {
        this.belmemexId = belmemexId;
    }
    
    public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("---UserVO---\n");
		result.append("id == " + this.getId() + "\n");
		result.append("userName == " + this.getGUID() + "\n");
		result.append("cudContactId == " + this.getCudContactId() + "\n");
		result.append("inviteStatus == " + this.getInviteStatus() + "\n");	
		result.append("inviteType == " + this.getInviteType() + "\n");
		result.append("inContact == " + this.isInContactList() + "\n");
		result.append("fullName == " + this.getFullName() + "\n");
		result.append("info == " + this.getInfo() + "\n");
		result.append("checkCode == " + this.getCheckCode() + "\n");
		result.append("version == " + this.getContactVersion() + "\n");
		result.append("belmemexId == " + this.getBelmemexId() + "\n");
		// Prints the raw field, so for a pending invite this shows the stored status rather than
		// the one getStatus reports.
		result.append("status == " + this.status + "\n");
		result.append("---ENDUserVO---\n");
		
		return result.toString();
	}

	public void setJustCreated(boolean isJustCreated) {
		this.isJustCreated = isJustCreated;
	}

	public boolean isJustCreated() {
		return isJustCreated;
	}
}
