/*
 * Adds each row selected in the uninvited table to invited, keyed by its first two columns joined
 * by a space and mapped to the connections entry for that key, and also adds it to the ito table,
 * then selects the last ito row.
 */
package com.belmemex.workplace.init;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

final class InviteMembersAddListener extends SelectionAdapter {

	final InviteMembersWizardPage page;
	
	InviteMembersAddListener  (final InviteMembersWizardPage mpage) {
		
		super();
		
		page= mpage;
	}
		
	
	public void widgetSelected(final SelectionEvent e) {
		
		final TableItem [] items = page.uninvited.getSelection();
		
		for (int i=0; i<items.length; i++) { 
			
			// Keys already in invited are skipped, so adding a row twice makes no duplicate.
			if (!page.invited.containsKey(items[i].getText(0) + " " + items[i].getText(1))) {
				
				page.invited.put(items[i].getText(0) + " " + items[i].getText(1), page.connections.get(items[i].getText(0) + " " + items[i].getText(1)));
				
				// Index 0 puts each new row at the top of ito.
				TableItem newItem = new TableItem(page.ito,0);
				
				newItem.setText(new String[] {items[i].getText(0), items[i].getText(1),items[i].getText(2)});
			}
		}
		if (page.ito.getItemCount() > 0) {			
			
			page.ito.setSelection(page.ito.getItemCount() - 1);
		}
	}
}
