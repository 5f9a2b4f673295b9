/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client;

/**
 * A social network (network.SocialNetwork on the service side, 006's SocialNetworkAdapter on the
 * program side). The program reads networks through those classes, so no member is needed here.
 */
public interface ISocialNetwork {
}
