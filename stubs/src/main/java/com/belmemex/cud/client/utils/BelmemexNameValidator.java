/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules for Belmemex (login) names: 6 to 32 characters out of letters, digits, '.', '_' and '-',
 * starting and ending with a letter or digit, with no two dots in a row. The error codes are
 * those of 006's ClientBelmemexNameValidator.
 */
public class BelmemexNameValidator {

	public static final int CHARACTERS_RULE_ERROR = 1;
	public static final int START_CHARACTER_RULE_ERROR = 2;
	public static final int END_CHARACTER_RULE_ERROR = 3;
	public static final int DOTS_RULE_ERROR = 4;
	public static final int LENGTH_RULE_ERROR = 5;

	public static final int MIN_LENGTH = 6;
	public static final int MAX_LENGTH = 32;

	/**
	 * Returns the codes of the broken rules (Integer), empty for a valid name. A null name counts
	 * as empty.
	 */
	public static List<Integer> validate(String name) {
		List<Integer> errors = new ArrayList<Integer>();
		String value = name == null ? "" : name;
		if (!value.matches("[A-Za-z0-9._-]*")) {
			errors.add(CHARACTERS_RULE_ERROR);
		}
		if (value.length() > 0 && !Character.isLetterOrDigit(value.charAt(0))) {
			errors.add(START_CHARACTER_RULE_ERROR);
		}
		if (value.length() > 0 && !Character.isLetterOrDigit(value.charAt(value.length() - 1))) {
			errors.add(END_CHARACTER_RULE_ERROR);
		}
		if (value.contains("..")) {
			errors.add(DOTS_RULE_ERROR);
		}
		if (value.length() < MIN_LENGTH || value.length() > MAX_LENGTH) {
			errors.add(LENGTH_RULE_ERROR);
		}
		return errors;
	}
}
