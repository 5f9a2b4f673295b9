package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.im.impl.IContactsProvider;

/**
 * Content provider of the contacts table: the contacts in the contact list, read from the
 * contacts provider on every refresh. The viewer input is ignored.
 */
public class ContactsContentProvider extends StructuredContentProviderAdapter {

	/** The source of the contacts; without it the table is empty. */
	private IContactsProvider contactsProvider;

	/**
	 * Instantiates a new contacts content provider.
	 * 
	 * @param contactsProvider
	 *            the provider of the contacts
	 */
	public ContactsContentProvider(IContactsProvider contactsProvider) {
		super();
		this.contactsProvider = contactsProvider;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (contactsProvider == null) {
			return new Object[0];
		}
		return contactsProvider.getAllConnectedContacts().toArray();
	}

}
