/*
 * Compares URLs loosely, fetches a web page's title and lists locale display names. getTitleByUrl
 * chains prepareUrl, getUrlContent, extractTitle, unescape and recode: it adds a scheme if needed,
 * reads the page through java.net.URL, trims the text between the first <title> and the next
 * </title>, and decodes HTML entities. getCountries and getLanguages collect distinct, non-empty
 * names in the default display locale and sort them.
 */
package com.belmemex.workplace.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class UIUtils {
	
	private static final String 	TAG_TITLE_START 	= "<title>";
	private static final String 	TAG_TITLE_FINISH 	= "</title>";
	private static final String 	ATTR_CHARSET_START 	= "charset=";
	private static final String 	ATTR_CHARSET_FINISH = "\""; 
	
	public static boolean areEqual(String s1, String s2) {
		if (s1 == null || s2==null) {//if either is null
		    return s1 == s2;
		}
		
		String  url1 = new String(s1.trim());
                String url2 = new String(s2.trim());
                
                if (url1.startsWith("http://")) {
                    url1 = url1.substring("http://".length());
                }
                
                if (url2.startsWith("http://")) {
                    url2 = url2.substring("http://".length());
                }
                
                if (url1.startsWith("www.")) {
                    url1 = url1.substring("www.".length());
                }
                
                if (url2.startsWith("www.")) {
                    url2 = url2.substring("www.".length());
                }
                
                
                
                return url1.equals(url2);
		
	}
	
	private static String prepareUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
		    return url;
		}
		
		return "http://" + url;
	}
	
	/**
	 * A stream is buffered byte by byte and first decoded with the platform default charset to
	 * search for a charset= declaration. If extraction fails or names a charset the JVM does not
	 * list, the default decoding is returned. A content type that is neither a String, a stream
	 * nor a Reader raises RuntimeException.
	 */
	private static String getUrlContent(String url) throws IOException {
		String data = null;
		URL page = new URL(url);
	    Object content = page.getContent();
	    
	    if (content instanceof String) {
	    	data = (String) content;
	    } else if (content instanceof InputStream || content instanceof Reader) {
    		if (content instanceof InputStream) {
    			InputStream is = (InputStream) content;
    			try {
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			int i = 0;
    			while ((i = is.read()) != -1) {
    				out.write(i);
    			}
    			String charset = null;
    			try {
    				charset = extractCharset(out.toString());
    			} catch(Throwable e) {}
    			Set<String> sets = Charset.availableCharsets().keySet();
    			if (charset != null && !sets.contains(charset.trim())) charset = null;
    			return charset == null ? out.toString() : out.toString(charset);
    			} finally { is.close(); }
    		}
	    } else {
	    	throw new RuntimeException("Loaded data of type: " + content.getClass().getName());
	    }
		return data;
	}
	
	/**
	 * Takes the text after the first "charset=" up to the next double quote and trims it. For
	 * example, content="text/html; charset=UTF-8" gives "UTF-8".
	 */
	private static String extractCharset(String content) {
		int start = content.indexOf(ATTR_CHARSET_START) + ATTR_CHARSET_START.length();
		String charset = content.substring( start, content.indexOf(ATTR_CHARSET_FINISH, start)).trim();
		return charset;
	}
	
	/**
	 * The match is case-sensitive, so only a lowercase <title> tag is found.
	 */
	private static String extractTitle(String content) {
		int start = content.indexOf(TAG_TITLE_START) + TAG_TITLE_START.length();
		String title = content.substring( start, content.indexOf(TAG_TITLE_FINISH, start)).trim();
		return title;
	}
	
	private static String recode(String title) {
		return title;
	}
	
	private static String unescape(String title) {
		return StringEscapeUtils.unescapeHtml(title);
	}
	
	public static String getTitleByUrl(String url) throws IOException {
		return recode(unescape(extractTitle(getUrlContent(prepareUrl(url)))));
	}
	
	/**
	 * Locales without a country have an empty display name and are skipped. Sorting uses String
	 * order, not locale collation.
	 */
	public static  String[] getCountries() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for (int i = 0; i < locales.length; i++) {
            String country = locales[i].getDisplayCountry();
            if ((country != null) && (!country.isEmpty()) && (!countries.contains(country))) {
                    countries.add(country);
            }
        }
        Collections.sort(countries);
        return countries.toArray(new String[countries.size()]);
	}
	
	public static  String[] getLanguages() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> languages = new ArrayList<String>();
		for (int i = 0; i < locales.length; i++) {
			String language = locales[i].getDisplayLanguage();
			if ((language != null) && (!language.isEmpty()) && (!languages.contains(language))) {
				languages.add(language);
			}
		}
        Collections.sort(languages);
        return languages.toArray(new String[languages.size()]);
	}
	
}
