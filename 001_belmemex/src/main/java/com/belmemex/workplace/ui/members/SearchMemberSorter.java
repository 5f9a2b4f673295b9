/*
 * Orders SearchData rows by first name, last name or company, fixed by the kind given to the
 * constructor; compare reads that field from both rows and compares them ignoring case.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.services.search.SearchData;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class SearchMemberSorter extends ViewerSorter {

	/**
	 * Sort kind from the constructor; 0 or any value other than the three constants reaches the
	 * default branch, so every pair compares as equal.
	 */
	private int sorted = 0;

	public static final int SORTED_BY_FIRTNAME = 1;
	public static final int SORTED_BY_LASTNAME = 2;
	public static final int SORTED_BY_ORGANISATION = 3;

	public SearchMemberSorter(final int kindOfSort) {
		super();
		sorted = kindOfSort;
	}

	public int compare(final Viewer viewer, Object o1,
			Object o2) {
		String str1 = null;
		String str2 = null;
		// Stays 0 when either object is null or not a SearchData, so such pairs count as equal.
		int value = 0;
		if (null != o1 && null != o2) {
			if (o1 instanceof SearchData
					&& o2 instanceof SearchData) {
				SearchData m1 = (SearchData) o1;
				SearchData m2 = (SearchData) o2;
				switch (sorted) {
				case SearchMemberSorter.SORTED_BY_FIRTNAME:
					str1 = m1.getFirstName();
					str2 = m2.getFirstName();
					// For example, "anna" against "Bob" gives a negative value, so anna sorts
					// first whatever the case.
					value = str1.compareToIgnoreCase(str2);
					break;
				case SearchMemberSorter.SORTED_BY_LASTNAME:
					str1 = m1.getLastName();
					str2 = m2.getLastName();
					value = str1.compareToIgnoreCase(str2);
					break;
				case SearchMemberSorter.SORTED_BY_ORGANISATION:
					str1 = m1.getCompany();
					str2 = m2.getCompany();
					value = str1.compareToIgnoreCase(str2);
					break;
				default:
					break;
				}
			}
		}
		return value;
	}

}
