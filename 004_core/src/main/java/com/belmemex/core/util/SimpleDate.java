/*
 * Keeps a local calendar date and time of day as six separate fields (year -9999..9999, month
 * 1–12, day, hours, minutes, seconds) while still being a java.util.Date whose millisecond value
 * is kept in step with them. The int and string setters validate and store the fields, then
 * setSuperTime rebuilds the inherited milliseconds through a GregorianCalendar in the JVM default
 * time zone; the override setTime(long) goes the other way and derives the fields from
 * milliseconds. Comparisons, weekday, calendar-week and day differences all run on a private day
 * count (getDays) that numbers days continuously from year -9999. Month and workday stepping goes
 * through GregorianCalendar. Parsing reads "d.m.y" and "h:m:s", and formatting writes those forms,
 * JDBC escape literals and a packed long that the long constructor decodes.
 */
package com.belmemex.core.util;

import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class SimpleDate extends Date implements Serializable {

	private static final long serialVersionUID = 8636698854654756840L;

	private static final String TIME_ZONE_GMT = "GMT";
	/**
	 * Calendar fields in the default time zone, with month counted from 1 unlike Calendar.MONTH;
	 * equality, hashing and all day arithmetic read these rather than the inherited milliseconds.
	 */
	private int fYear, fMonth, fDay, fHours, fMinutes, fSeconds;

	public SimpleDate() {
		this((Date) null);
	}

	/**
	 * Decodes the layout written by getAsSimpleDateLong: from bit 17 upward come seconds (6 bits),
	 * minutes (6), hours (5), day (5), month (4) and year+10000 (16), and the low 17 bits are
	 * ignored.
	 */
	public SimpleDate(long time) throws IllegalArgumentException {
		this.fSeconds = (int) ((time >> 17) & 63);
		this.fMinutes = (int) ((time >> 17 + 6) & 63);
		this.fHours = (int) ((time >> 17 + 6 + 6) & 31);
		this.fDay = (int) ((time >> 17 + 6 + 6 + 5) & 31);
		this.fMonth = (int) ((time >> 17 + 6 + 6 + 5 + 5) & 15);
		this.fYear = (int) ((time >> 17 + 6 + 6 + 5 + 5 + 4) & 65535) - 10000;
		// The decoded fields are re-validated here, so an out-of-range packed value throws
		// IllegalArgumentException.
		setDate(fYear, fMonth, fDay);
		setTime(fHours, fMinutes, fSeconds);
	}
	
	/**
	 * A null argument means the current moment; java.sql types are read from their toString text,
	 * and a SimpleDate has its fields copied, not its milliseconds.
	 */
	public SimpleDate(Date date) {
		if (date == null) {
			date = new Date();
		}
		// These defaults stay for the part a java.sql.Time lacks, so a Time of 10:20:30 gives
		// 01.01.0000 10:20:30.
		int year = 0, month = 1, day = 1, hours = 0, minutes = 0, seconds = 0;
		if (date instanceof java.sql.Date || date instanceof java.sql.Time
				|| date instanceof java.sql.Timestamp) {
			String sd = null;
			String st = null;
			if (date instanceof java.sql.Date) {
				sd = date.toString();
			} else if (date instanceof java.sql.Time) {
				st = date.toString();
			} else if (date instanceof java.sql.Timestamp) {
				// Timestamp text has the form "yyyy-mm-dd hh:mm:ss.f...", so characters 0–9 hold
				// the date and 11–18 the time.
				sd = date.toString().substring(0, 10);
				st = date.toString().substring(11, 19);
			}
			if (sd != null) {
				year = new Integer(sd.substring(0, 4));
				month = new Integer(sd.substring(5, 7));
				day = new Integer(sd.substring(8, 10));
                        }
			if (st != null) {
                                hours = new Integer(st.substring(0, 2));
				minutes = new Integer(st.substring(3, 5));
				seconds = new Integer(st.substring(6, 8));
			}
		} else if (date instanceof SimpleDate) {
			SimpleDate sd = (SimpleDate) date;
			year = sd.fYear;
			month = sd.fMonth;
			day = sd.fDay;
                        hours = sd.fHours;
			minutes = sd.fMinutes;
			seconds = sd.fSeconds;
		} else {
			// A plain Date keeps its exact milliseconds, and setTime(long) fills the fields from
			// them.
			setTime(date.getTime());
			return;
		}
		// setTime rejects seconds above 59, so a larger parsed value is clamped to 59 instead.
		if (seconds > 59) {
			seconds = 59;
		}
		setDate(year, month, day);
		setTime(hours, minutes, seconds);
	}

	public SimpleDate(int year, int month, int day) throws IllegalArgumentException {
		this(year, month, day, 0, 0, 0);
	}

	public SimpleDate(int year, int month, int day, int hours, int minutes)
			throws IllegalArgumentException {
		this(year, month, day, hours, minutes, 0);
	}

	public SimpleDate(int year, int month, int day, int hours, int minutes, int seconds) throws IllegalArgumentException {
		setDate(year, month, day);
		setTime(hours, minutes, seconds);
	}

	public SimpleDate(String date) throws IllegalArgumentException {
		setDate(date);
		setTime(0, 0, 0);
	}

	public SimpleDate(String date, String time) throws IllegalArgumentException {
		setDate(date);
		setTime(time);
	}

	/**
	 * Gives the length of a month, with leap years computed by the Gregorian rule and extended to
	 * years before 1582.
	 */
	public static int getMonthDays(int year, int month) throws IllegalArgumentException {
                
		if (year < -9999 || year > 9999) {
			throw new IllegalArgumentException("year not valid");
		}
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("month not valid");
		}
		// 10000 is a multiple of 400, so the shift keeps the leap status while making the modulo
		// tests work for negative years: -4 becomes 9996, which gives 29 February days.
		year += 10000;
		int days = 31;
		// Before August the even months have 30 days (February is overridden below), and from
		// August on the odd ones do, so April and September have 30 and July and August have 31.
		if (month < 8 && month % 2 == 0) {
			days = 30;
		}
		if (month >= 8 && month % 2 != 0) {
			days = 30;
		}
		if (month == 2) {
			days = 28;
			if (year % 4 == 0) {
				if (year % 100 == 0) {
					if (year % 400 == 0) {
						days = 29;
					}
				} else {
					days = 29;
				}
			}
		}
		return days;
	}

	/**
	 * Reads "d", "d.m" or "d.m.y"; parts that are left out are taken from today's date, and tokens
	 * after the third are ignored.
	 */
	public void setDate(String sd) throws IllegalArgumentException {
		try {
			SimpleDate now = new SimpleDate();
			int year = now.getDateYear();
			int month = now.getDateMonth();
			int day = now.getDateDay();
			StringTokenizer t = new StringTokenizer(sd, ".");
			if (!t.hasMoreTokens()) {
				throw new Exception();
			}
			day = new Integer(t.nextToken());
			if (t.hasMoreTokens()) {
				month = new Integer(t.nextToken());
			}
			if (t.hasMoreTokens()) {
				year = new Integer(t.nextToken());
				// A year below 100 gets the current century, so in 2024 "5.3.25" becomes
				// 05.03.2025.
				if (year < 100) {
					year = (now.getDateYear() / 100) * 100 + year;
				}
			}
			setDate(year, month, day);
		} catch (Exception ex) {
			throw new IllegalArgumentException("invalid date string '" + sd + "'");
		}
	}

	public void setDate(int year, int month, int day) throws IllegalArgumentException {
		if (year < -9999 || year > 9999) {
			throw new IllegalArgumentException("year not valid");
		}
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("month not valid");
		}
		int days = getMonthDays(year, month);
		if (day < 1 || day > days) {
			throw new IllegalArgumentException("day not valid");
		}
		this.fYear = year;
		this.fMonth = month;
		this.fDay = day;
		// The milliseconds are rebuilt from all six fields, so while a constructor calls setDate
		// before setTime they briefly use the old time fields.
		setSuperTime();
	}

	public void setTime(int hours, int minutes, int seconds) throws IllegalArgumentException {
		if (hours < 0 || hours > 23) {
			throw new IllegalArgumentException("hours not valid");
		}
		if (minutes < 0 || minutes > 59) {
			throw new IllegalArgumentException("minutes not valid");
		}
		if (seconds < 0 || seconds > 59) {
			throw new IllegalArgumentException("seconds not valid");
		}
		this.fHours = hours;
		this.fMinutes = minutes;
		this.fSeconds = seconds;
		setSuperTime();
	}

	/**
	 * Converts the fields to milliseconds in the default time zone, with zero sub-second part; any
	 * failure is swallowed and leaves the previous millisecond value in place.
	 */
	private void setSuperTime() {
		try {
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(getDefaultTimeZone()));
			gc.set(Calendar.YEAR, getDateYear());
			gc.set(Calendar.MONTH, getDateMonth() - 1);
			gc.set(Calendar.DAY_OF_MONTH, getDateDay());
			gc.set(Calendar.HOUR_OF_DAY, getTimeHours());
			gc.set(Calendar.MINUTE, getTimeMinutes());
			gc.set(Calendar.SECOND, getTimeSeconds());
			gc.set(Calendar.MILLISECOND, 0);
			// The call goes to super rather than this, because the overridden setTime(long) would
			// derive the fields again from the result.
			super.setTime(gc.getTime().getTime());
		} catch (Throwable t) {}
	}

	/**
	 * Stores the milliseconds unchanged and derives the fields from them in the default zone
	 * without range checks; the sub-second part stays only in the inherited value.
	 */
	public void setTime(long time) {
		super.setTime(time);
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(getDefaultTimeZone()));
		gc.setTime(this);
		this.fYear = gc.get(Calendar.YEAR);
		this.fMonth = gc.get(Calendar.MONTH) + 1;
		this.fDay = gc.get(Calendar.DAY_OF_MONTH);
		this.fHours = gc.get(Calendar.HOUR_OF_DAY);
		this.fMinutes = gc.get(Calendar.MINUTE);
		this.fSeconds = gc.get(Calendar.SECOND);
	}

	/**
	 * Reads "h", "h:m" or "h:m:s", where missing parts become 0; any parsing or range error is
	 * rethrown as IllegalArgumentException.
	 */
	public void setTime(String st) throws IllegalArgumentException {
		int hours = 0, minutes = 0, seconds = 0;
		try {
			StringTokenizer t = new StringTokenizer(st, ":");
			if (!t.hasMoreTokens()) {
				throw new Exception();
			}
			hours = Integer.parseInt(t.nextToken());
			if (t.hasMoreTokens()) {
				minutes = Integer.parseInt(t.nextToken());
			}
			if (t.hasMoreTokens()) {
				seconds = Integer.parseInt(t.nextToken());
			}
			setTime(hours, minutes, seconds);
		} catch (Exception ex) {
			throw new IllegalArgumentException("invalid time string '" + st + "'");
		}
	}

	public int getDateYear() {
		return this.fYear;
	}

	public int getDateMonth() {
		return this.fMonth;
	}

	public int getDateDay() {
		return this.fDay;
	}

	public int getTimeHours() {
		return this.fHours;
	}

	public int getTimeMinutes() {
		return this.fMinutes;
	}

	public int getTimeSeconds() {
		return this.fSeconds;
	}

	public String getTimestampAsString() {
		return getDateAsString() + " " + getTimeAsString();
	}

	/**
	 * Writes day, month and year in the same dot-separated order that setDate(String) reads back.
	 */
	public String getDateAsString() {
		return StringUtilities.getIntegerAsString(getDateDay(), 2, '0') + "."
				+ StringUtilities.getIntegerAsString(getDateMonth(), 2, '0') + "."
				+ StringUtilities.getIntegerAsString(getDateYear(), 4, '0');
	}

	public String getTimeAsString() {
		return StringUtilities.getIntegerAsString(getTimeHours(), 2, '0') + ":"
				+ StringUtilities.getIntegerAsString(getTimeMinutes(), 2, '0') + ":"
				+ StringUtilities.getIntegerAsString(getTimeSeconds(), 2, '0');
	}

	public static String getCurrentTimestampAsString() {
		SimpleDate sdt = new SimpleDate();
		return sdt.getDateAsString() + " " + sdt.getTimeAsString();
	}

	/**
	 * Builds a JDBC date escape literal of the form {d 'yyyy-mm-dd'}; the time and timestamp forms
	 * below use {t ...} and {ts ...}.
	 */
	public String getSqlDateAsString() {
		return "{d '" + StringUtilities.getIntegerAsString(getDateYear(), 4, '0') + "-"
				+ StringUtilities.getIntegerAsString(getDateMonth(), 2, '0') + "-"
				+ StringUtilities.getIntegerAsString(getDateDay(), 2, '0') + "'}";
	}

	public String getSqlTimeAsString() {
		return "{t '" + StringUtilities.getIntegerAsString(getTimeHours(), 2, '0') + ":"
				+ StringUtilities.getIntegerAsString(getTimeMinutes(), 2, '0') + ":"
				+ StringUtilities.getIntegerAsString(getTimeSeconds(), 2, '0') + "'}";
	}

	public String getSqlTimestampAsString() {
		return "{ts '" + StringUtilities.getIntegerAsString(getDateYear(), 4, '0') + "-"
				+ StringUtilities.getIntegerAsString(getDateMonth(), 2, '0') + "-"
				+ StringUtilities.getIntegerAsString(getDateDay(), 2, '0') + " "
				+ StringUtilities.getIntegerAsString(getTimeHours(), 2, '0') + ":"
				+ StringUtilities.getIntegerAsString(getTimeMinutes(), 2, '0') + ":"
				+ StringUtilities.getIntegerAsString(getTimeSeconds(), 2, '0') + "'}";
	}

	/**
	 * Counts the days in every year from -9999 to y-1; the leap count uses y-1+10000, the same
	 * shift that getMonthDays applies.
	 */
	private static long getYearDays(int y) {
		long yr = y + 9999;
		return 365L * yr + yr / 4L - yr / 100L + yr / 400L;
	}

	/**
	 * Day number where 1 January -9999 is day 1; the catch cannot fire for fields that setDate has
	 * already validated.
	 */
	private long getDays() {
		int y = getDateYear();
		long days = getYearDays(y);
		for (int i = 1; i < getDateMonth(); i++) {
			try {
				days += getMonthDays(y, i);
			} catch (Exception ex) {}
		}
		days += getDateDay();
		return days;
	}

	private long getTotalSeconds() {
		return getDays() * 86400L + (((getTimeHours() * 60L) * 60L) + getTimeMinutes() * 60L + getTimeSeconds());
	}

	/**
	 * 0 is Sunday through 6 Saturday: 1 January 2000 has day number 4382545, and 4382545 % 7 = 6,
	 * a Saturday.
	 */
	public int getWeekDay() {
		return (int) (getDays() % 7L);
	}

	/**
	 * Positive when the argument is later; time of day is ignored.
	 */
	public int diffDays(SimpleDate sdt) {
		return (int) (sdt.getDays() - getDays());
	}

	/**
	 * Moves a copy one day at a time toward the target and counts each Monday-to-Friday day
	 * entered, so the start is not counted and the end is: Friday to the next Monday gives 1, and
	 * the reverse gives -1.
	 */
	public int diffWorkDays(SimpleDate sdt) {
		if (equalsDate(sdt)) {
			return 0;
		}
		int diff = 0;
		SimpleDate sd = cloneSimpleDate();
		// This calendar is advanced in step with sd only to read the weekday of each day it
		// enters.
		GregorianCalendar gc = new GregorianCalendar(sd.getDateYear(), sd.getDateMonth() - 1, sd.getDateDay());
		while (sd.beforeDate(sdt)) {
			gc.add(Calendar.DAY_OF_MONTH, 1);
			int day = gc.get(Calendar.DAY_OF_WEEK);
			if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
				diff++;
			}
			sd.addDays(1);
		}
		while (sd.afterDate(sdt)) {
			gc.add(Calendar.DAY_OF_MONTH, -1);
			int day = gc.get(Calendar.DAY_OF_WEEK);
			if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
				diff--;
			}
			sd.substractDays(1);
		}
		return diff;
	}

	/**
	 * Returns seven day-of-month numbers from this day onward, wrapping to 1 after the end of this
	 * month only: from 29 February 2024 it gives 29, 1, 2, 3, 4, 5, 6.
	 */
	public int[] getWeekDays() {
		int[] d = new int[7];
		int day = getDateDay();
		for (int i = 0; i < d.length; i++) {
			d[i] = day++;
                        
			try {
				if (day > getMonthDays(getDateYear(), getDateMonth())) {
					day = 1;
				}
			} catch (Exception ex) {}
		}
		return d;
	}

	/**
	 * Week numbers begin on Monday; weekday is first remapped so that Monday is 0 and Sunday 6,
	 * which makes diff the day number of this week's Monday.
	 */
	public int getCalendarWeek() {
		int calendarWeek = 0;

		long diff = getDays();
		int weekday = getWeekDay();
		if (weekday == 0) {
			weekday = 7;
		}
		weekday--;
		diff -= weekday;
		SimpleDate s = null;
		try {
			s = new SimpleDate(getDateYear(), 1, 2);
		} catch (Exception ex) {}
		// diff becomes the offset of that Monday from 1 January, negative when the week began in
		// the previous year.
		diff = diff - s.getDays() + 1;
		weekday = s.getWeekDay();
		// Adds 5 to the weekday of 2 January (5 for Sunday up to 10 for Friday, with Saturday
		// forced to 5), so that week 1 is the week that contains 4 January.
		weekday += 5;
		if (weekday > 10) {
			weekday = 5;
		}

		// In 2024, 2 January is a Tuesday, so 1 January gives (0+7)/7 = 1; in 2021, 1 January
		// falls in a week whose Monday is 28 December, giving (-4+5)/7 = 0, and negative results
		// also clamp to 0.
		calendarWeek = (int) (diff + weekday) / 7;
		if (calendarWeek < 0) {
			calendarWeek = 0;
		}
		return calendarWeek;
	}

	/**
	 * Steps back to this week's Monday and then 7 more days: a Wednesday goes back 2+7 = 9 days.
	 */
	public void goToBeginOfPreviousWeek() {
		int weekday = getWeekDay();
		if (weekday == 0) {
			weekday = 7;
		}
		weekday--;
		weekday += 7;
		substractDays(weekday);
	}

	/**
	 * Always lands on the next Monday: 7 days from a Monday and 1 day from a Sunday.
	 */
	public void goToBeginOfNextWeek() {
		int weekday = getWeekDay();
		if (weekday == 0) {
			weekday = 7;
		}
		weekday--;
		addDays(7 - weekday);
	}

	public void goToBeginOfWeek() {
		int weekday = getWeekDay();
		if (weekday == 0) {
			weekday = 7;
		}
		weekday--;
		if (weekday > 0) {
			substractDays(weekday);
		}
	}

	public void goToNextDay() {
		addDays(1);
	}

	public void goToPreviousDay() {
		substractDays(1);
	}

	public synchronized void addHours(int hours) {
		addMinutes(hours * 60);
	}

	public synchronized void addMinutes(int minutes) {
		addSeconds(minutes * 60);
	}

	/**
	 * The seconds of the day plus the change are split by floor division, so 23:30:00 + 3600 moves
	 * one day ahead to 00:30:00, and 00:10:00 - 1200 moves one day back to 23:50:00.
	 */
	public synchronized void addSeconds(int seconds) {
		long total = (long) (getTimeHours() * 3600 + getTimeMinutes() * 60 + getTimeSeconds());
		total += seconds;
		addDays((int) Math.floorDiv(total, 86400L));
		int secondsOfDay = (int) Math.floorMod(total, 86400L);
		setTime(secondsOfDay / 3600, (secondsOfDay / 60) % 60, secondsOfDay % 60);
	}

	public synchronized void addDays(int days) {
		int day = getDateDay();
		int month = getDateMonth();
		int year = getDateYear();
		int max = 0;
		try {
			max = getMonthDays(year, month);
		} catch (Exception ex) {}
		day += days;
		// Only a result outside the current month goes through GregorianCalendar; otherwise the day
		// number is simply moved.
		if (day > max || day < 1) {
			GregorianCalendar gc = new GregorianCalendar(getDateYear(),
					getDateMonth() - 1, getDateDay());
			gc.add(Calendar.DAY_OF_MONTH, days);
			day = gc.get(Calendar.DAY_OF_MONTH);
			month = gc.get(Calendar.MONTH) + 1;
			year = gc.get(Calendar.YEAR);
		}
		// A failure here, such as a year beyond ±9999, is swallowed and leaves the date unchanged;
		// the time fields are never touched.
		try {
			setDate(year, month, day);
		} catch (Exception ex) {}
	}

	/**
	 * Crosses at most one month boundary, which covers every caller in this class since each
	 * passes 1 to 13 days; for 3 March 2024 minus 9, aux = 6, so the result is 29 - 6 = 23
	 * February.
	 */
	private void substractDays(int days) {
		int aux = 0;
		int day = getDateDay();
		int month = getDateMonth();
		int year = getDateYear();
		if (day > days) {
			day = day - days;
		} else {
			aux = days - day;
			if (month > 1) {
				month--;
			} else {
				month = 12;
				year--;
			}
			try {
				day = getMonthDays(year, month) - aux;
			} catch (Exception ex) {}
		}
		try {
			setDate(year, month, day);
		} catch (Exception ex) {}
	}

	/**
	 * Returns null only if the construction fails; the copy has its time set to 00:00:00.
	 */
	public SimpleDate cloneSimpleDateWithoutTime() {
		try {
			return new SimpleDate(getDateYear(), getDateMonth(), getDateDay());
		} catch (Exception ex) {
			return null;
		}
	}

	public SimpleDate cloneSimpleDate() {
		try {
		return new SimpleDate(getDateYear(), getDateMonth(),
				getDateDay(), getTimeHours(), getTimeMinutes(), getTimeSeconds());
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Compares only year, month and day; any other type, or null, gives false.
	 */
	public boolean equalsDate(Object obj) {
		if (obj instanceof SimpleDate) {
			SimpleDate compare = (SimpleDate) obj;
			if (getDateYear() == compare.getDateYear()
					&& getDateMonth() == compare.getDateMonth()
					&& getDateDay() == compare.getDateDay()) {
				return true;
			}
			return false;
		}
		return false;
	}
        
	/**
	 * Compares day numbers, so the time of day is ignored; a null argument gives false here and in
	 * afterDate.
	 */
	public boolean beforeDate(SimpleDate compare) {
		if (compare == null) {
			return false;
		}
		if (getDays() < compare.getDays()) {
			return true;
		}
		return false;
	}

	public boolean afterDate(SimpleDate compare) {
		if (compare == null) {
			return false;
		}
		if (getDays() > compare.getDays()) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the six fields only, so two instances that differ in sub-second milliseconds are
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SimpleDate) {
			SimpleDate compare = (SimpleDate) obj;
			if (getDateYear() == compare.getDateYear()
					&& getDateMonth() == compare.getDateMonth()
					&& getDateDay() == compare.getDateDay()
					&& getTimeHours() == compare.getTimeHours()
					&& getTimeMinutes() == compare.getTimeMinutes()
					&& getTimeSeconds() == compare.getTimeSeconds()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Built from the same fields as equals through total seconds, so equal instances always hash
	 * alike.
	 */
	public int hashCode() {
		long t = getTotalSeconds();
		return (int) (t ^ (t >>> 32));
	}

	/**
	 * Overloads rather than overrides Date.before(Date), so a call through a Date-typed reference
	 * compares the milliseconds instead of the fields.
	 */
	public boolean before(SimpleDate compare) {
		if (compare == null) {
			return false;
		}
		if (getTotalSeconds() < compare.getTotalSeconds()) {
			return true;
		}
		return false;
	}

	public boolean after(SimpleDate compare) {
		if (compare == null) {
			return false;
		}
		if (getTotalSeconds() > compare.getTotalSeconds()) {
			return true;
		}
		return false;
	}

	/**
	 * The packing uses 59 bits in all, with the year stored as year+10000 in the top 16 bits, so
	 * the result is positive and numeric order matches chronological order.
	 */
	public synchronized long getAsSimpleDateLong() {
		long l = getDateYear() + 10000L;
		l <<= 4;
		l += getDateMonth();
		l <<= 5;
		l += getDateDay();
		l <<= 5;
		l += getTimeHours();
		l <<= 6;
		l += getTimeMinutes();
		l <<= 6;
		l += getTimeSeconds();
		l <<= 17;
		return l;
	}

	public String toString() {
		StringWriter w = new StringWriter();
		w.write("SimpleDate=[");
		w.write(getTimestampAsString());
		w.write("]");
		return w.toString();
	}

	/**
	 * The GMT zone only anchors the instant; after the zone is switched, the fields are read in
	 * the default zone and then validated through setDate and setTime.
	 */
	public synchronized void setSecondsSince_01_01_1970_GMT(long seconds) {
		Date d = new Date(seconds * 1000L);
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(TIME_ZONE_GMT));
		gc.setTime(d);
		gc.setTimeZone(TimeZone.getTimeZone(getDefaultTimeZone()));
		setDate(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH));
		setTime(gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND));
	}
	
	/**
	 * Read on every call, so changing the JVM default zone changes how later conversions between
	 * fields and milliseconds turn out.
	 */
	private String getDefaultTimeZone() {
		return TimeZone.getDefault().getID();
	}
	
	/**
	 * Steps one day at a time in the sign's direction; landing on a weekend jumps to Monday going
	 * forward or Friday going back, so Friday + 1 gives Monday, Monday - 1 gives Friday, and 0
	 * leaves the date unchanged.
	 */
	public synchronized void addWorkDays(int days) {
		GregorianCalendar gc = new GregorianCalendar(getDateYear(), 
				getDateMonth() - 1, getDateDay());
		int j = 1;
                
		if (days<0) {
			j = -1;
                }
		int x = j * days;
		for (int i = 0; i < x; i++) {
			gc.add(Calendar.DAY_OF_MONTH, j);
			if (gc.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				gc.add(Calendar.DAY_OF_MONTH, j == 1 ? 1 : -2);
			} else if (gc.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				gc.add(Calendar.DAY_OF_MONTH, j == 1 ? 2 : -1);
			}
		}
		int bd = gc.get(Calendar.DAY_OF_MONTH);
		int bm = gc.get(Calendar.MONTH) + 1;
		setDate(gc.get(Calendar.YEAR), bm, bd);
	}
}
