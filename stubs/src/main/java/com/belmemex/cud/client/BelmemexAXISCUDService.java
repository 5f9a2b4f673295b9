/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * The directory service as reached over Axis (SOAP), the one the program uses; here the local stand-in.
 * Both kinds share the same files, so they answer alike.
 */
public class BelmemexAXISCUDService extends LocalCUDService {

	private static BelmemexAXISCUDService instance;

	private BelmemexAXISCUDService(String trustStorePath) {
		super(trustStorePath);
	}

	/**
	 * One instance per program; the trust store path of the first call is kept.
	 */
	public static synchronized IBelmemexCUDService getInstance(String trustStorePath) {
		if (instance == null) {
			instance = new BelmemexAXISCUDService(trustStorePath);
		}
		return instance;
	}
}
