/*
 * Runnable that starts contact list synchronization through ContactListManager and catches any
 * exception, printing its stack trace to standard output so that the exception never leaves run.
 */
package com.belmemex.workplace.services.scheduler.tasks;

import com.belmemex.workplace.services.contactlist.ContactListManager;

/**********************************************************************************
 * Scheduled task of contact library synchronization with global contacts library								
 *********************************************************************************
 */

public class ContactListScheduledTask implements Runnable
{

	public void run()
	{
		// If a periodically scheduled task throws, the executor cancels its later runs, so
		// failures are caught here.
		try
		{
			ContactListManager.synchronizeContactList();
		}
		catch (Exception e)
		{
			e.getMessage();
			e.printStackTrace(System.out);
		}
	}

}
