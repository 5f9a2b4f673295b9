/*
 * Holds the settings of one conference request: its kind (CP or VBS), the participant list,
 * whether a balance check is needed, a start delay, and an optional subject, description and
 * password. The constructors are package-private and chain from the two-argument form. Values that
 * are not passed keep their defaults: needCheckBalance true, delay 0, and the text fields null.
 * Only getters are public, so callers outside the package read the settings but do not build or
 * change them.
 */
package com.belmemex.workplace.ui.event.conference;

public class Conference {

	
	/**
	 * Conference params
	 */
	
	public static final int CP = 1;
	public static final int VBS = 2;
	
	private int type;
	private int delay;
	private String[] participants;
	private boolean needCheckBalance = true;
	private String subject;
	private String description;
	private String password;
	
	/**
	 * Constructors
	 */
	
	Conference(int conferenceType, String[] participants) {
		this.type = conferenceType;
		this.participants = participants;
	}
	
	Conference(int conferenceType, String[] participants, boolean needCheckBalance) {
		this(conferenceType, participants);
		this.needCheckBalance = needCheckBalance;
	}
	
	Conference(int conferenceType, String[] participants, boolean needCheckBalance, 
			int delay, String subject, String description, String password) {
		this(conferenceType, participants, needCheckBalance);
		this.delay = delay;
		this.subject = subject;
		this.description = description;
		this.password = password;
	}
	
	
	/**
	 * Accessors
	 */
	
	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public String getPassword() {
		return password;
	}

	public int getType() {
		return type;
	}

	public int getDelay() {
		return delay;
	}

	public String[] getParticipants() {
		// Returns the stored array reference itself, so changes made to it by a caller are seen by
		// this object.
		return participants;
	}
	
	public boolean isNeedCheckBalance() {
		return needCheckBalance;
	}
	
	
}
