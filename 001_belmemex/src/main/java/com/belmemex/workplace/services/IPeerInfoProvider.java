/*
 * Read-only accessors for a peer's id and the identity and contact details of its account.
 */
package com.belmemex.workplace.services;

public interface IPeerInfoProvider {

	public String getPeerId();

	public String getAccountId();

	public String getFullName();

	public String getFirstName();

	public String getLastName();

	public String getEmail();

	public String getOrganization();
}
