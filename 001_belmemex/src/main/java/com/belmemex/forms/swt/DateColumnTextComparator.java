package com.belmemex.forms.swt;

import java.text.DateFormat;

/**
 * Simple extension of {@link DirectedTableColumnEntryComparator} which compares text on the specified
 * column as date values.
 * 
 *
 */
public class DateColumnTextComparator extends DirectedTableColumnEntryComparator {

	public DateColumnTextComparator(int colIndex) {
		super(colIndex);
	}
	
	/**
	 * Text that the default date-time format cannot parse yields 0 here, so compare() falls back
	 * to collator ordering.
	 */
	@Override
	int customCompare(String text1, String text2) {
		int result = 0;
		try {
			// compare the items as dates instead
			result = DateFormat.getDateTimeInstance().parse(text1).compareTo(DateFormat.getDateTimeInstance().parse(text2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
