package com.belmemex.workplace.util;

/**
 * Class to format bytes size to user-friendly string.
 */
public class BytesFormat {

    /**
     * Format method.
     * @param bytes the bytes size.
     * @return the formatted bytes size (String).
     */
    public static String format(long bytes) {
        // The same byte count both selects the Size and is formatted by it.
        return Size.valueOf(bytes).format(bytes);
    }
}
