/*
 * Orders members by the order value of their status, then by full name using the default-locale
 * Collator. A pair where either element is null or not a Member compares as equal.
 */
package com.belmemex.workplace.ui.members;

import java.text.Collator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class MembersSorter extends ViewerSorter {

	public int compare(Viewer viewer, Object e1, Object e2) {
		if(e1==null || e2==null || !(e1 instanceof Member) || !(e2 instanceof Member))
			return 0;
		Member p1 = (Member)e1;
		Member p2 = (Member)e2;
		int result = p1.getStatus().order()-p2.getStatus().order();
		if(result==0){
			String one = p1.getFullName();
			String two = p2.getFullName();
			Collator tmpCollator = Collator.getInstance();
			result = tmpCollator.compare(one, two);
		}
		return result;
	}
	
	
}
