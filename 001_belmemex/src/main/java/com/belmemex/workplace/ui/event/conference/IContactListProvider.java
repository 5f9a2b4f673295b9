/*
 * Supplies the list of contacts offered when setting up a conference.
 */
package com.belmemex.workplace.ui.event.conference;

import java.util.List;

public interface IContactListProvider {
	List<Contact> getContactList();
}
