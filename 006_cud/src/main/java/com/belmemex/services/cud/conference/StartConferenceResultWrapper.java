package com.belmemex.services.cud.conference;

/**
 * The outcome of a conference start request as the UI reads it.
 */
public class StartConferenceResultWrapper{

	private String roomId;
	private String password;
	private boolean successfull;
	private String error;

	public StartConferenceResultWrapper( String roomId, String password, boolean successfull, String error ) {
		this.roomId = roomId;
		this.password = password;
		this.successfull = successfull;
		this.error = error;
	}

	public String getRoomId() {
		return roomId;
	}

	public boolean isSuccessfull() {
		return successfull;
	}

	public String getError() {
		return error;
	}

}
