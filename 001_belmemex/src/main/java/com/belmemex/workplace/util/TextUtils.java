/*
 * Checks for blank strings, doubles ampersands, and hard-wraps text to a pixel width. Wrapping
 * turns the width into a character count by dividing it by the font height, then breaks each
 * window after its last space, or mid-word if the window has no space, and appends the platform
 * line separator after each line except the last.
 */
package com.belmemex.workplace.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

public class TextUtils {

	public static boolean isEmpty(String text) {
		if (text == null || text.trim().length() == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true for an empty argument list, and false as soon as any element has non-whitespace
	 * content.
	 */
	public static boolean areEmpty(String... list) {
		for (String text : list) {
			if (isEmpty(text) == false) {
				return false;				
			}
		}
		return true;
	}
	
	public static String compact(String text, int width) {
		return compact(text, width, JFaceResources.getFont(JFaceResources.DEFAULT_FONT));
	}
	
	/**
	 * Ampersands are doubled before wrapping, so each "&&" counts as two characters in the width
	 * estimate.
	 */
	public static String escapeSymbols(String text, int width) {
	    String s = text;
	    if (text.contains("&")) {
	        s = text.replace("&", "&&");
	    }
	    return compactStrict(s, width);
	}
	
	public static String escapeSymbols(String text) {
        String s = text;
        if (text.contains("&")) {
            s = text.replace("&", "&&");
        }
        return s;
    }
	
	/**
	 * Example: width 100 and font height 10 give step 10; "hello world again" becomes "hello " +
	 * separator, "world " + separator, "again". Each line keeps its trailing space, and step is at
	 * least 1 even when the width is smaller than the font height.
	 */
	public static String compact(String text, int width, Font font) {
		int step = Math.max(1, width / getPixelsPerCharacter(font));
		String cr = System.getProperty("line.separator");
		StringBuilder buf = new StringBuilder();
		int a = 0;
		int b;
		while (a < text.length()) {
			if ((a + step) < text.length()) {
				int pos = text.substring(a, step + a).lastIndexOf(' ');
				b = (pos >= 0) ? pos + a + 1 : step + a;
				String str = text.substring(a, b);
				buf.append(str + cr);
			} else {
				b = text.length();
				buf.append(text.substring(a, b));
			}
			a = b;
		}
		
		return buf.toString();
	}
	
	/**
	 * Uses the point height of the first FontData as the per-character estimate, not a measured
	 * glyph width.
	 */
	public static int getPixelsPerCharacter() {
		return JFaceResources.getFont(JFaceResources.DEFAULT_FONT).getFontData()[0].getHeight();
	}
	
	public static int getPixelsPerCharacter(Font font) {
		return font.getFontData()[0].getHeight(); 
	}
	
	/**
	 * Each segment keeps its own '\n', and compact restarts its windows after it, so existing
	 * breaks stay and the line length is counted afresh on every line.
	 */
	public static String compactWithNewLines(String text, int width) {
		int start = 0;
		StringBuilder buf = new StringBuilder();
		String cr = System.getProperty("line.separator");
		while (start < text.length()) {
			int pos = text.indexOf('\n', start);
			if (pos >= 0) {
				buf.append(compact(text.substring(start, pos+1), width));
				start = pos + 1;
			} else {
				buf.append(compact(text.substring(start, text.length()), width));
				start = text.length();
			}
		}
		return buf.toString();
	}
	
	/**
	 * Uses the same windowing as compact, but with the default JFace font, and returns an empty
	 * string for null.
	 */
	public static String compactStrict(String text, int width) {
		if (text == null) {
			return ""; 
		}
		int step = Math.max(1, width / getPixelsPerCharacter());
		String cr = System.getProperty("line.separator");
		StringBuilder buf = new StringBuilder();
		int a = 0;
		int b;
		while (a < text.length()) {
			if ((a + step) < text.length()) {
				String s = text.substring(a, step + a);
				String str;
				if(s.lastIndexOf(' ') < 0) {
					b = step + a;
					str = text.substring(a, b);
				} else {
					int pos = s.lastIndexOf(' ');
					b = pos  + a + 1;
					str = text.substring(a, b);
				}
				buf.append(str + cr);
			} else {
				b = text.length();
				buf.append(text.substring(a, b));
			}
			a = b;
		}
		
		return buf.toString();
	}
}
