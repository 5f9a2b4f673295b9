/*
 * Plain value object with one public field per Account property key plus the computers collection.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.LongBinaryItem;

import java.util.Collection;
import java.util.Date;

public class AccountVO extends AObjectVO {

	public String accountId;
	public String businessPhone;
	public String city;
	public String company;
	public String country;
	public String email;
	public String email2;
	public String firstName;
	public String fullName;
	public Boolean isRegistered;
	public String title;
	public String lastName;
	public String mobilePhone;
	public String privatePhone;
	public String state;
	public Integer status;
	public String statusMessage;
	/**
	 * Raw collection named after getComputerByAccountComputers.
	 */
	public Collection computerByAccountComputers;
	public String homepage;
	public String blog;
	public Date birthday;
	public LongBinaryItem picture;
	public String language;
	/**
	 * The two visibility flags start as false and the four counters as 0, while every other field
	 * starts as null.
	 */
	public Boolean isEmailVisible = false;
	public Boolean isEmail2Visible = false;
	public String belmemexName;
	public String password;
	public Integer counterArchiveId = 0;
	
	public Integer counterArchiveVal = 0;
	public Integer counterCurrentId  = 0;
	public Integer counterCurrentVal  = 0;
}
