/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * Search by free text only (implemented by 006's SimpleCriteria).
 */
public interface ISimpleCriteria {

	String getSearchText();
}
