/*
 * Converts a client StartConferenceResult into a StartConferenceResultWrapper by copying its room
 * id, password, success flag and error; a null input returns null instead of throwing.
 */
package com.belmemex.services.cud.conference;

import com.belmemex.cud.client.network.StartConferenceResult;

public class StartConferenceResultAdapter{

	public StartConferenceResultAdapter() {
	}
	
	public StartConferenceResultWrapper adaptee( StartConferenceResult startConferenceResult ) {
		StartConferenceResultWrapper result = null;
		if( startConferenceResult != null ){
			result = new StartConferenceResultWrapper( startConferenceResult.getRoomId(), startConferenceResult.getPassword(), startConferenceResult.isSuccessfull(), startConferenceResult.getError() );
		}
		return result;
	}
		
}
