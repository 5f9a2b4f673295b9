/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * A contact to be invited by e-mail (implemented by 006's EmailContactAdapter).
 */
public interface IEmailContact {

	String getEmail();

	String getFirstName();

	String getLastName();
}
