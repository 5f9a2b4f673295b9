/*
 * Four constant choices of history span, declared in order from the shortest to ALL.
 */
package com.belmemex.workplace.ui.im;

public enum HistoryRange
{
	LAST_DAY, LAST_WEEK, LAST_MONTH, ALL;
}
