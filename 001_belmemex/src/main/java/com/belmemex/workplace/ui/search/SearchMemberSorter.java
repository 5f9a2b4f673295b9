/*
 * Orders search result members for a JFace viewer by the one field chosen in SorterField, compared
 * without regard to case. The constructor fixes both the field and the direction. compare pulls
 * the same text from each member, getSorterResult compares the two texts, and the sign of the
 * result is flipped unless the direction is SWT.DOWN.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.services.cud.userinfo.BaseUserInfo;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

public class SearchMemberSorter extends ViewerSorter {

	public static final int SORTED_BY_FIRSTNAME = 1;
	public static final int SORTED_BY_LASTNAME = 2;
	public static final int SORTED_BY_ORGANIZATION = 3;

	/**
	 * Each constant picks the text that compare reads from both members. The numbers carried by
	 * the constants are not read by compare.
	 */
	public enum SorterField {
		SORTED_BY_FULLNAME(1), SORTED_BY_BELMEMEX_NAME(2), SORTED_BY_COUNTRY(3), SORTED_BY_CITY(4), SORTED_BY_ORGANIZATION(
				5), SORTED_BY_TITLE(6);

		private final int value;

		private SorterField(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	};

	private SorterField sorted = SorterField.SORTED_BY_FULLNAME;
	/**
	 * SWT.DOWN keeps ascending order; any other value reverses it.
	 */
	private int direction = SWT.DOWN;

	public SearchMemberSorter(SorterField sorted, int direction) {
		this.sorted = sorted;
		this.direction = direction;
	}

	/**
	 * Returns 0 when either element is null or is not a BaseUserInfo, so such rows keep no defined
	 * order relative to the others.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {

		if (e1 != null && e2 != null) {
			if (e1 instanceof BaseUserInfo && e2 instanceof BaseUserInfo) {

				BaseUserInfo userInfo1 = (BaseUserInfo) e1;
				BaseUserInfo userInfo2 = (BaseUserInfo) e2;

				String entry1 = "";
				String entry2 = "";

				switch (sorted) {
				case SORTED_BY_FULLNAME:
					// String concatenation turns a null first or last name into the text "null",
					// so the combined name is never null.
					entry1 = userInfo1.getFirstName() + " " + userInfo1.getLastName();
					entry2 = userInfo2.getFirstName() + " " + userInfo2.getLastName();
					break;
				case SORTED_BY_BELMEMEX_NAME:
					entry1 = userInfo1.getUserID();
					entry2 = userInfo2.getUserID();
					break;
				case SORTED_BY_COUNTRY:
					entry1 = userInfo1.getRegion();
					entry2 = userInfo2.getRegion();
					break;
				case SORTED_BY_CITY:
					entry1 = userInfo1.getCity();
					entry2 = userInfo2.getCity();
					break;
				case SORTED_BY_ORGANIZATION:
					entry1 = userInfo1.getCompany();
					entry2 = userInfo2.getCompany();
					break;
				case SORTED_BY_TITLE:
					entry1 = userInfo1.getTitle();
					entry2 = userInfo2.getTitle();
					break;
				default:
					break;
				}

				// Example: "adams" against "Smith" gives a negative value, so adams comes first.
				// With any direction other than SWT.DOWN the value becomes positive and Smith
				// comes first.
				int retVal = getSorterResult(entry1, entry2);
				if (direction != SWT.DOWN) {
					retVal = -retVal;
				}
				return retVal;
			}
		}
		return 0;
	}

	/**
	 * Compare the specified strings
	 */
	private int getSorterResult(String s1, String s2) {
		// A null text counts as empty, so members without the field sort before all others in
		// ascending order.
		return (s1 == null ? "" : s1).compareToIgnoreCase(s2 == null ? "" : s2);
	}
}
