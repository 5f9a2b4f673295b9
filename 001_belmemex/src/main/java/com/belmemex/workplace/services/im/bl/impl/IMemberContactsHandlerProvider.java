/*
 * Supplies the current contacts handler, which callers fetch on each event and check for null.
 */
package com.belmemex.workplace.services.im.bl.impl;

public abstract interface IMemberContactsHandlerProvider {
	IMemberContactsHandler getHandler();
}
