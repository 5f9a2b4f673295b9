/*
 * Checks TaskUtils date arithmetic on dates built in the default time zone.
 */
package com.belmemex.objectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Date helpers of TaskUtils on plain local dates.
 */
public class TaskUtilsTest {

	/**
	 * The month is the zero-based Calendar constant, and the time is local.
	 */
	private static Date at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute).getTime();
	}

	@Test
	public void afternoonTimeStringGivesThatHourOnTheSameDay() {
		Date afternoon = at(2024, Calendar.MARCH, 5, 14, 0);
		// With 14:00 on 5 March and "15:30", the result is 15:30 on the same day.
		assertEquals(at(2024, Calendar.MARCH, 5, 15, 30), TaskUtils.calculateDefaultStartDate(afternoon, "15:30"));
	}

	@Test
	public void durationOfThirteenHoursIsAddedWhole() {
		Date start = at(2024, Calendar.MARCH, 5, 8, 0);
		// The duration is a time of day on 1 January 1970. Adding 13:15 to 08:00 must give 21:15,
		// so hours past twelve count in full.
		Date duration = at(1970, Calendar.JANUARY, 1, 13, 15);
		assertEquals(at(2024, Calendar.MARCH, 5, 21, 15), TaskUtils.calculateEndDate(start, duration));
	}

	@Test
	public void onlyTheCurrentLocalDayIsToday() {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertTrue(TaskUtils.isToday(midnight.getTime()));
		// One hour before local midnight is still the previous day.
		midnight.add(Calendar.HOUR_OF_DAY, -1);
		assertFalse(TaskUtils.isToday(midnight.getTime()));
	}
}
