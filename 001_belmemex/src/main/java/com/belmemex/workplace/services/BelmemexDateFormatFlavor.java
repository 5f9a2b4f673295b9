/*
 * Format choices that BelmemexDateFormatter switches on to pick date, time or date-time output.
 */
package com.belmemex.workplace.services;

public enum BelmemexDateFormatFlavor {
    TASK,
    DATE_CONTROL,
    DATE_ONLY,
    TIME_ONLY,
    COMMON
}
