/*
 * Formats Date values with java.text.DateFormat in one locale, chosen once when the class loads:
 * the JVM's user.language property if it is set, otherwise the default locale. getFormattedDate
 * returns a finished string for a flavor, and getDateFormat returns a DateFormat that callers can
 * use themselves. Every style comes from the two private option methods, so changing either one
 * changes all output.
 */
package com.belmemex.workplace.services;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cross-platform formatter for date values. Supports TASK date format.
 *
 */
public class BelmemexDateFormatter
{
    /**
     * Shared by every method and set only in the static block. When the property is present it is
     * built from a language code alone, so no country variant applies.
     */
    private static Locale userLocale;
    
    static{
        String systemLocaleName = getSystemLocaleName();
        // getSystemLocaleName returns null when user.language is unset, and the default locale is
        // used instead.
        if (systemLocaleName == null)
        {
            userLocale = Locale.getDefault();
        }
        else
        {
        	userLocale = new Locale(systemLocaleName);
        }
    }
    
    public static String getFormattedDate(Date date)
    {
        String dateAsString = "";
        // A null date gives the empty string rather than an exception.
        if (date != null)
        {
            dateAsString = DateFormat.getDateTimeInstance(getDateFormatOption(),
                                                          getTimeFormatOption(), userLocale).format(date);
        }
        return dateAsString;
    }
    
    public static String getFormattedDate(Date date, BelmemexDateFormatFlavor flavor)
    {
        String dateAsString = "";
        if (date != null)
        {
            // A null flavor falls back to Date.toString(), which ignores userLocale and the MEDIUM
            // styles.
            if (flavor == null) return date.toString();
            
            switch (flavor) 
            {
                case TASK:
                    dateAsString =  DateFormat.getDateInstance(getDateFormatOption(), userLocale).format(date);
                    break;
                case DATE_CONTROL:
                    dateAsString = DateFormat.getDateInstance(getDateFormatOption(), userLocale).format(date);
                    break;
                case DATE_ONLY:
                    dateAsString = DateFormat.getDateInstance(getDateFormatOption(), userLocale).format(date);
                    break;
                case TIME_ONLY:
                    dateAsString = DateFormat.getTimeInstance(getTimeFormatOption(), userLocale).format(date);
                    break;
                // COMMON reaches this branch and gets the combined date-time form from the
                // one-argument overload.
                default:
                    dateAsString = getFormattedDate(date);
                    break;
            }
        }
        return dateAsString;
    }
    
    public static Locale getOSLocale() 
    {
    	return userLocale;
    }
    
    public static DateFormat getDateFormat(BelmemexDateFormatFlavor flavor)
    {
        // The date-time format is the starting value. Only TASK and DATE_CONTROL narrow it to date
        // only, so DATE_ONLY, TIME_ONLY, COMMON and null all get date and time here, unlike in
        // getFormattedDate.
        DateFormat format = getDefaultDateFormat();
        if (flavor != null)
        {   
            switch (flavor)
            {
                case TASK:
                    format = DateFormat.getDateInstance(getDateFormatOption(),
                                                        userLocale);
                    break;
                case DATE_CONTROL:
                    format = DateFormat.getDateInstance(getDateFormatOption(), userLocale);
                    break;
                default:
                    format =  getDefaultDateFormat();
                    break;
            }
        }
        return format;
    }
    
    private static DateFormat getDefaultDateFormat()
    {
        return DateFormat.getDateTimeInstance(getDateFormatOption(),
                                              getTimeFormatOption(), userLocale);
    }
    
    private static String getSystemLocaleName()
    {
        return System.getProperty("user.language");
    }
    
    // Style used for the date part: DateFormat.MEDIUM.
    private static int getDateFormatOption() 
    {
    	return DateFormat.MEDIUM;
    }
    
    // Style used for the time part: DateFormat.MEDIUM.
    private static int getTimeFormatOption() 
    {
    	return DateFormat.MEDIUM;
    }
}
