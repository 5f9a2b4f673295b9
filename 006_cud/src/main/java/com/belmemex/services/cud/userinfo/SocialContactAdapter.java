package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.network.SocialContact;

/**
 * Copies the id, name and image URL of one social network contact.
 */
public class SocialContactAdapter{

	private String id;
	private String name;
	private String imageUrl;

	public SocialContactAdapter( SocialContact contact ) {
		this.id = contact.getId();
		this.name = contact.getName();
		this.imageUrl = contact.getImageUrl();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

}
