/*
 * Formats Dates to strings and parses strings back with two shared SimpleDateFormat instances.
 * Each formatter is guarded by synchronizing on the formatter itself.
 */
package com.belmemex.workplace.services.im.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeConverter {
	
	/**
	 * The Z field writes an RFC 822 offset such as +0100, so a string from convertToString parses
	 * back to the same instant, to the second.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    public static final String GMT_DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm Z";
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
    /**
     * No time zone is set on this formatter, so it formats in the JVM default zone.
     */
    private static SimpleDateFormat gmtDateFormat = new SimpleDateFormat(GMT_DATE_TIME_FORMAT);

    public static String convertToString(Date date) {
        String result;
        // SimpleDateFormat is not thread-safe
        synchronized (dateFormat) {
            result = dateFormat.format(date);
        }
        return result;
    }
    
    public static String convertToGMTString(Date date) {
        synchronized (gmtDateFormat) {
            return gmtDateFormat.format(date);
        }
    }
    
    /**
     * A parse failure is rethrown as an unchecked RuntimeException that wraps the ParseException.
     */
    public static Date convertToLocalDateTime(String date) {
        Date result;
        synchronized (dateFormat) {
            try {
                result = dateFormat.parse(date);
                dateFormat.setTimeZone(TimeZone.getDefault());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

}
