package com.belmemex.core.util;

/**
 * Static helpers for fixed-width number and text fields and for interval strings. The interval
 * parser and formatter share the unit letters d, h, m, s and ms.
 */
public class StringUtilities {

	/**
	 * Replaces substrings within a string.
	 * 
	 * @return the result of after the replacement
	 */
	public static String replace(String s, String subStr, String toSubStr) {
		// Matches are replaced left to right without overlap. The search resumes after each match
		// in the source, so inserted text is never searched again: replace("aaa", "aa", "b") gives
		// "ba".
		int pos = 0;
		int prev = 0;
		StringBuffer newStr = new StringBuffer();
		while (true) {
			pos = s.indexOf(subStr, prev);
			if (pos < 0) {
				break;
			}
			newStr.append(s.substring(prev, pos));
			newStr.append(toSubStr);
			prev = pos + subStr.length();
		}
		newStr.append(s.substring(prev));
		return newStr.toString();
	}

	/**
	 * Represents Integers as String
	 * 
	 * @param Integer value
	 * 
	 * @return String representation of the given Integer
	 */
	public static String getIntegerAsString(Integer value, int length) {
		return getLongAsString(value.longValue(), length);
	}

	/**
	 * Represents Integers as String
	 * 
	 * @param Integer value
	 * 
	 * @return String representation of the given Integer
	 */
	public static String getIntegerAsString(int value, int length) {
		return getLongAsString(value, length);
	}

	/**
	 * Represents Integers as String
	 * 
	 * @param Integer value
	 * @param fillChar
	 *          fillCharacter
	 * 
	 * @return String representation of the given Integer
	 */
	public static String getIntegerAsString(Integer value, int length, char fillChar) {
		return getLongAsString(value.longValue(), length, fillChar);
	}

	/**
	 * Represents Integers as String
	 * 
	 * @param value
	 *          Integer value
	 * @param fillChar
	 *          fillCharacter
	 * 
	 * @return String representation of the given Integer
	 */
	public static String getIntegerAsString(int value, int length, char fillChar) {
		return getLongAsString(value, length, fillChar);
	}

	/**
	 * Represents Integers as HexString (eg. 0F)
	 * 
	 * @param value
	 *          value
	 * @param length
	 *          number of characters
	 * 
	 * @return String representation of the given hex (eg. 0F)
	 */
	public static String getIntegerAsHexString(int value, int length) {
		String result = "";
		char c;
		int v;
		int w;
		// Digits are taken from the low end and prepended, so higher digits beyond length are
		// dropped: 255 with length 4 gives "00FF", and 0x1FF with length 2 gives "FF".
		for (int i = 0; i < length; i++) {
            if (i == 0) {
                w = value;
            } else {
                value /= 16;
                w = value;
            }
			v = w % 16;
			if (v < 10) {
				// 48 is '0' and 65 is 'A' in ASCII.
				c = (char) (48 + v);
			} else {
				c = (char) (65 + (v - 10));
			}
			result = c + result;
		}
		return result;
	}

	/**
	 * Represents Longs as String
	 * 
	 * @param Long
	 *          value
	 * 
	 * @return String representation of the given Long
	 */
	public static String getLongAsString(Long value, int length) {
		return getLongAsString(value.longValue(), length);
	}

	/**
	 * Represents Longs as String
	 * 
	 * @param value
	 *          long value
	 * 
	 * @return String representation of the given Long
	 */
	public static String getLongAsString(long value, int length) {
		return getLongAsString(value, length, ' ');
	}

	/**
	 * Represents Longs as String
	 * 
	 * @param Long
	 *          value
	 * @param fillChar
	 *          fillCharacter
	 * 
	 * @return String representation of the given Long
	 */
	public static String getLongAsString(Long value, int length, char fillChar) {
		return getLongAsString(value.longValue(), length, fillChar);
	}

	/**
	 * Represents Longs as String
	 * 
	 * @param value
	 *          long value
	 * @param fillChar
	 *          fillCharacter
	 * 
	 * @return String representation of the given Long
	 */
	public static String getLongAsString(long value, int length, char fillChar) {
		// Pads on the left with fillChar, and a minus sign counts toward length: 42 with length 5
		// gives "   42".
		String retVal = value + "";
		String prefix = "";
		for (int i = 0; i < length - retVal.length(); i++) {
			prefix += fillChar;
		}
		retVal = prefix + retVal;
		// A value that does not fit is replaced by length '#' characters rather than cut, so
		// 123456 with length 3 gives "###". A length of zero or less yields an empty string.
		if (retVal.length() != length) {
			retVal = "";
			for (int i = 0; i < length; i++) {
				retVal += "#";
			}
		}
		return retVal;
	}

	/**
	 * Represents String as String in a given length
	 * 
	 * @param value
	 *          String
	 * @param length
	 * 
	 * @return String representation of the given String with the determined length
	 */
	public static String getStringAsString(String value, int length) {
		// Longer values are cut and shorter ones are padded on the right with spaces. The value
		// must not be null once length is positive.
		if(length <= 0) {
			return "";			
		}
		String retVal = "";
		for (int i = 0; i < length; i++) {
			if (i < value.length()) {
				retVal += value.charAt(i);
			} else {
				retVal += " ";
			}
		}
		return retVal;
	}

	/**
	 * Represents a given interval as long value (milliseconds)
	 * 
	 * @param intervalString
	 *          String
	 * 
	 * 
	 * @return the interval in milliseconds
	 * @throws IllegalArgumentException
	 */
	public static long getIntervalStringAsMillis(String intervalString) throws IllegalArgumentException {
		if (intervalString == null) {
			throw new IllegalArgumentException("interval string may not be null");
		}
		// Digits accumulate until a unit letter multiplies them into the total: "1h30m" gives
		// 3600000 + 1800000 = 5400000. Units may repeat and add up, and an empty string yields 0.
		long milliseconds = 0;
		StringBuffer validIntegerString = new StringBuffer();
		char currentChar = ' ';
		intervalString = intervalString.toLowerCase();
		for (int i = 0, c = intervalString.length(); i < c; i++) {
			currentChar = intervalString.charAt(i);
			long currentNumericValue = -1;
			switch (currentChar) {
			// Spaces are skipped even between digits, so "1 2s" means 12 seconds.
			case ' ': // ignore spaces
				break;
			case 's': // second char found
				currentNumericValue = 1000;
				break;
			case 'm':
				// one more character? if not it's minutes
				if (i + 1 < c) {
					char nextChar = intervalString.charAt(i + 1);
					// "ms" has to be recognised here before 'm' is taken as minutes.
					if (nextChar == 's') {
						// milliseconds
						currentNumericValue = 1;
						// ignore ms two chars in this loop
						i++;
					} else {
						// minutes
						currentNumericValue = 60000;
					}
				} else {
					// minutes
					currentNumericValue = 60000;
				}
				break;
			case 'h': // hour char found
				currentNumericValue = 3600000;
				break;
			case 'd': // day char found
				currentNumericValue = 86400000;
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				validIntegerString.append(currentChar);
				break;
			default:
				throw new IllegalArgumentException("invalid character at position " + (i + 1));
			}

			// A unit letter with no digits before it makes parseLong throw a
			// NumberFormatException, which is an IllegalArgumentException.
			if (currentNumericValue > 0) {
				// we have now an exploitable numeric value
				milliseconds += (Long.parseLong(validIntegerString.toString()) * currentNumericValue);
				// reset value store
				validIntegerString.setLength(0);
			}
		}
		// Trailing digits without a unit count as milliseconds, so "2m5" gives 120005.
		if (validIntegerString.length() > 0) {
			// add the rest of milliseconds given
			milliseconds += Long.parseLong(validIntegerString.toString());
		}
		return milliseconds;
	}

	/**
	 * Appends an indent (specified number of blanks) or an new line and indent if
	 * newLine is true to the buffer.
	 * 
	 * @param buffer
	 *          StringBuffer which is extended by the indent
	 * @param indent
	 *          Indent specifies the number of blanks which are appended to the buffer
	 * @param newLine
	 *          If newLine is true a new line is appended to the buffer before the
	 *          blanks.
	 */
	public static void appendIndent(StringBuffer buffer, int indent, boolean newLine) {
		// The newline is appended even when indent is zero or negative.
		if (newLine) {
			buffer.append("\n");
		}
		if (indent <= 0) {// nothing to do
			return;
		}

		for (int i = 0; i < indent; i++) {
			buffer.append(" ");
		}
	}

	/**
	 * Returns a String as boolean value whereas
	 *
	 * the trimmed, lower-cased string yes, y, ja, j, on, true or 1 yields true and
	 * no, nein, n, off, false or 0 yields false. Any other value, or s == null,
	 * returns defaultValue.
	 * 
	 * @param s
	 *          The string.
	 * @param defaultValue
	 *          The default value
	 * @return The boolean representation, true or false or the defaultValue
	 */
	public static boolean getStringAsBoolean(String s, boolean defaultValue) {
		// Null and unrecognised text keep defaultValue. Matching ignores surrounding whitespace
		// and case.
		boolean b = defaultValue;
		if (s != null) {
			String l = s.trim().toLowerCase();
			if ("yes".equals(l)) {
				b = true;
			} else if ("y".equals(l)) {
				b = true;
			} else if ("ja".equals(l)) {
				b = true;
			} else if ("j".equals(l)) {
				b = true;
			} else if ("on".equals(l)) {
				b = true;
			} else if ("true".equals(l)) {
				b = true;
			} else if ("1".equals(l)) {
				b = true;
			} else if ("no".equals(l)) {
				b = false;
			} else if ("nein".equals(l)) {
				b = false;
			} else if ("n".equals(l)) {
				b = false;
			} else if ("off".equals(l)) {
				b = false;
			} else if ("false".equals(l)) {
				b = false;
			} else if ("0".equals(l)) {
				b = false;
			}
		}
		return b;
	}
	
	/**
	 * Returns a String that represents the given milliseconds parameter. The
	 * resulting format of the String is for example: 3d8h9m33s500ms
	 * 
	 * @param milliseconds
	 *          milliseconds
	 * @return String representation of the given milliseconds parameter
	 */
	public static String getMillisAsIntervalString(long milliseconds) {
		StringBuffer interval = new StringBuffer();

		if (milliseconds < 0) {
			interval.append("-");
			milliseconds *= -1;
		}

		// Once a larger unit has been printed, every smaller unit is printed too, even when zero:
		// 3600000 gives "1h0m0s0ms", while 500 gives "500ms". Non-negative results parse back to
		// the same value with getIntervalStringAsMillis, which does not accept the leading '-'.
		long timeUnit = 86400000;
		boolean printRest = false; // printing rest after the whole value has been
		// printed
		if (milliseconds >= timeUnit) {
			interval.append(milliseconds / timeUnit);
			interval.append("d");
			milliseconds -= (milliseconds / timeUnit) * timeUnit;
			printRest = true;
		}
		timeUnit = 3600000;
		if (milliseconds >= timeUnit || printRest) {
			interval.append(milliseconds / timeUnit);
			interval.append("h");
			milliseconds -= (milliseconds / timeUnit) * timeUnit;
			printRest = true;
		}
		timeUnit = 60000;
		if (milliseconds >= timeUnit || printRest) {
			interval.append(milliseconds / timeUnit);
			interval.append("m");
			milliseconds -= (milliseconds / timeUnit) * timeUnit;
			printRest = true;
		}
		timeUnit = 1000;
		if (milliseconds >= timeUnit || printRest) {
			interval.append(milliseconds / timeUnit);
			interval.append("s");
			milliseconds -= (milliseconds / timeUnit) * timeUnit;
			printRest = true;
		}
		interval.append(milliseconds);
		interval.append("ms");
		return interval.toString();
	}
}
