/*
 * Sorts objects for display: two Folders are compared by name with a locale-aware Collator, and
 * any other pair is compared by their toString text.
 */
package com.belmemex.workplace.ui;

import com.belmemex.models.base.Folder;

import java.text.Collator;
import java.util.Comparator;

public class FolderComparator implements Comparator<Object> {
	Collator collator = Collator.getInstance();

	public int compare(Object o1, Object o2) {
		if (o1 != null && o2 != null) {
			//folders are compared by name, anything else by its string form
			if (o1 instanceof Folder && o2 instanceof Folder) {
				Folder folder1 = (Folder)o1;
				Folder folder2 = (Folder)o2;
				String n1 = folder1.getName();
				String n2 = folder2.getName();
				return collator.compare(n1, n2);
			}
			else
				return collator.compare(o1.toString(), o2.toString());
		}
		// A null on either side counts as equal to anything.
		return 0;
	}
}
