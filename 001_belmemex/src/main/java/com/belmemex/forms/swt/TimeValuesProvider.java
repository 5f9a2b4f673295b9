package com.belmemex.forms.swt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The following class is in charge of providing time values.
 */
public class TimeValuesProvider {
    /**
     * Returns a string list with the time values.
     * Use the milestoneFrequency to determine the time span between values.
     * @param milestoneFrequency Frequency between milestones in hours.
     * @param stepSize Step size in minutes.
     * @return A string list with the time values.
     */
    public static List<String> getTimeList(int milestoneFrequency, int stepSize) {
        List<String> selectedValues = new ArrayList<String>();
        String hour = "";
        String min =  "";
        Calendar calendar = Calendar.getInstance();

        // HOUR_OF_DAY's maximum is 23, so with a frequency of 1 every hour from 00 through 23 is
        // listed.
        for (int i = 0; i <= calendar.getMaximum(Calendar.HOUR_OF_DAY); i = i + milestoneFrequency) {
            hour =  String.valueOf(i);
            if (i < 10) {
                hour = "0" + hour;
            }

            selectedValues.add(hour + ":" + "00");
        	
            // Minutes always start at 15 and stop below 59. With a step of 15 this adds :15, :30
            // and :45 after each :00.
            for (int j = 15; j < calendar.getMaximum(Calendar.MINUTE); j = j + stepSize) {
                min = String.valueOf(j);
                selectedValues.add(hour + ":" + min);
            }
        }
        return selectedValues;
    }
}
