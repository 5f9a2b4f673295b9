package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.models.base.User;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.services.im.model.UserVO;

class UserContactVO extends UserVO {
	/** SerialVersionUID */
	private static final long serialVersionUID = -5780456934680124126L;
	/** Property for store account ID */
	String accoutId;
	LongBinaryItem image;

	/** Version of application. Version 2 and later support IM interface */
	private int version;

	/** Creates UserContactVO object */
	public UserContactVO() {
	}

	/** Update user name and image from input user object
	 * @param user - source user
	 * @return this object
	 */
	public UserContactVO updateNameAndPictureFromUser(User user) {
		this.setFullName(user.getFullName());
		this.setImage(user.getPicture());
		return this;
	}

	/** Creates UserContactVO object form specified UserVO object
	 * @param user - UserVO object
	 */
	public UserContactVO(UserVO user)
	{
		super(user);
	}

	/** Get UserVO object
	 * @return UserVO object
	 */
	public UserVO getUserVO() {
		return this;
	}
	
	public String getAccountId() {
		return accoutId;
	}

	public void setAccountId(String accoutId) {
		this.accoutId = accoutId;
	}

	public LongBinaryItem getImage() {
		return image;
	}

	public void setImage(LongBinaryItem image) {
		this.image = image;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/** Returns true if contact supports IM interface (version 2 or later)
	 */
	public boolean isSupportIM() {
		return version >= 2;
	}
}
