/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.network;

/**
 * The answer of the conference service to a start request.
 */
public class StartConferenceResult {

	private final String roomId;
	private final String password;
	private final boolean successfull;
	private final String error;

	public StartConferenceResult(String roomId, String password, boolean successfull, String error) {
		this.roomId = roomId;
		this.password = password;
		this.successfull = successfull;
		this.error = error;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSuccessfull() {
		return successfull;
	}

	public String getError() {
		return error;
	}
}
