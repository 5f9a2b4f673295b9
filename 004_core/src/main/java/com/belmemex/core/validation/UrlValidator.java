/*
 * Matches a whole URL string against one pattern, logging the input at debug level when it fails.
 */
package com.belmemex.core.validation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlValidator {

	private static final Log log = LogService.getLog(UrlValidator.class);

	public static boolean validateUrl(String url) {
		String URL_REGEX = "(^((ftp|http|https):)/{0,2}[a-zA-Z0-9-]+(\\.[a-zA-Z0-9;/?:@&=+$\\-_!~*'()%]+)*\\.[a-zA-Z0-9-]+(/[a-zA-Z0-9;/?:@&=+$\\-_!~*'()%.]*)?/?$)";
		Pattern p = Pattern.compile(URL_REGEX);
		Matcher m = p.matcher(url);
		if (!m.matches()) {
			if (log.isDebugEnabled())
				log.debug(" for input: " + url + " does not match with rule: " + URL_REGEX);
			return false;
		}
		return true;
	}

}
