/*
 * Removes each selected ito row whose key, its first two columns joined by a space, is in invited,
 * from both the map and the table.
 */
package com.belmemex.workplace.init;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

final class InviteMembersRemoveListener extends SelectionAdapter {

	final InviteMembersWizardPage page;
	
	InviteMembersRemoveListener(final InviteMembersWizardPage mpage) {
	
		page= mpage;
	}
		
	
	public void widgetSelected(final SelectionEvent e) {

		final TableItem [] items = page.ito.getSelection();
		
		for (int i=0; i<items.length; i++) { 
			
			// Rows with no matching entry in invited stay in the table.
			if (page.invited.containsKey(items[i].getText(0) + " " + items[i].getText(1))) {
				
				page.invited.remove(items[i].getText(0) + " " + items[i].getText(1));
				page.ito.remove(page.getIndex(items[i]));
			}
		}		
	}
}
