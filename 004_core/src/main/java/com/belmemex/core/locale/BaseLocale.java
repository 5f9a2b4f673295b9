package com.belmemex.core.locale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The code tables behind {@link Countries} (ISO 3166 country codes) and {@link Languages}
 * (ISO 639 language codes): display names in English, sorted by name, after the entry for
 * {@link #NOT_AVAILABLE_CODE}.
 */
public abstract class BaseLocale {

	/** The code stored when no country or language is given. */
	public static String NOT_AVAILABLE_CODE = "00";

	private static final String NOT_AVAILABLE_NAME = "Not available";

	private final List<String> codes = new ArrayList<String>();

	private final List<String> names = new ArrayList<String>();

	protected BaseLocale() {
		boolean languages = this instanceof Languages;
		List<String[]> entries = new ArrayList<String[]>();
		for (String code : languages ? Locale.getISOLanguages() : Locale.getISOCountries()) {
			Locale locale = languages ? new Locale(code) : new Locale("", code);
			String name = languages ? locale.getDisplayLanguage(Locale.ENGLISH) : locale.getDisplayCountry(Locale.ENGLISH);
			if (name.length() > 0 && !name.equals(code))
				entries.add(new String[] { name, code });
		}
		Collections.sort(entries, (a, b) -> a[0].compareTo(b[0]));
		codes.add(NOT_AVAILABLE_CODE);
		names.add(NOT_AVAILABLE_NAME);
		for (String[] entry : entries) {
			names.add(entry[0]);
			codes.add(entry[1]);
		}
	}

	/** The display names, in the order shown to the user. */
	public String[] values() {
		return names.toArray(new String[names.size()]);
	}

	/** The display name of a code, or null for an unknown code. */
	public String valueOf(String code) {
		int index = codes.indexOf(code);
		return index < 0 ? null : names.get(index);
	}

	/** The code of a display name, or null for an unknown name. */
	public String codeOf(String name) {
		int index = names.indexOf(name);
		return index < 0 ? null : codes.get(index);
	}
}
