package com.belmemex.workplace.util;

public class ProcessLineBreaksHelper {

    /**
     * Turns every lone '\r' and every lone '\n' into "\r\n", e.g. "a\rb\nc" becomes "a\r\nb\r\nc".
     * Existing "\r\n" pairs stay as they are. Null input returns null.
     */
    public static String processLineBreaks(String inputString) {

        if (null == inputString) {
            return inputString;
        }

        StringBuffer processedString = new StringBuffer(inputString);

        /** Insert a '\n' after every '\r' if not present already */
        for (int i = 0; i < processedString.length(); i++) {
            // Find the first occurrence of '\r'
            int foundAt = processedString.indexOf("\r", i);

            if (-1 == foundAt) {
                break;
            }

            i = foundAt; // The next search starts after this character

            // Unless the '\r' is the last character, check if the next character is already '\n'
            if (foundAt != processedString.length() - 1) {
                if ('\n' == processedString.charAt(foundAt + 1)) {
                    continue;
                }
            }

            // Insert '\n'
            processedString.insert(foundAt + 1, '\n');
        }

        /** Insert a '\r' before every '\n' if not present already */
        for (int i = 0; i < processedString.length(); i++) {
            int foundAt = processedString.indexOf("\n", i);

            if (-1 == foundAt) {
                break;
            }

            i = foundAt;

            if (0 != foundAt) {
                if ('\r' == processedString.charAt(foundAt - 1)) {
                    continue;
                }
            }

            processedString.insert(foundAt, '\r');
            // The insert shifted the '\n' to foundAt + 1. This moves i onto it, so the loop
            // increment steps past it.
            i++;
        }

        return processedString.toString();
    }

    /**
     * inputString must not be null. The replacer goes to String.replaceAll, so '$' and '\' in it
     * have special meaning.
     */
    public static String replaceLineBreaks(final String inputString, final String replacer) {
        String processedString = processLineBreaks(inputString);

        return processedString.replaceAll("\r\n", replacer);
    }
}
