/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.network;

import com.belmemex.cud.client.ISocialNetwork;

import java.util.List;

/**
 * A social network and its message constraints as parallel key and value lists.
 */
public class SocialNetwork implements ISocialNetwork {

	private final int id;
	private final String name;
	private final List<String> keys;
	private final List<String> values;

	public SocialNetwork(int id, String name, List<String> keys, List<String> values) {
		this.id = id;
		this.name = name;
		this.keys = keys;
		this.values = values;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getKeys() {
		return keys;
	}

	public List<String> getValues() {
		return values;
	}
}
