/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * One entry of a user's CUD contact list (network.Contact on the service side, 006's ContactAdapter
 * on the program side). The program reads entries through those classes, so no member is needed here.
 */
public interface IContact {
}
