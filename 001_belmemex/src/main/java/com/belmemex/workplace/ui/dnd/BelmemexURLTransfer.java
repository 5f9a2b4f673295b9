package com.belmemex.workplace.ui.dnd;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer for URLs in the native <code>UniformResourceLocator</code> format.
 */
public class BelmemexURLTransfer extends ByteArrayTransfer {

	static BelmemexURLTransfer _instance = new BelmemexURLTransfer();
	static final String CFSTR_INETURL = "UniformResourceLocator"; //$NON-NLS-1$
	static final int CFSTR_INETURLID = registerType(CFSTR_INETURL);
	
	public static BelmemexURLTransfer getInstance() {
		return _instance;
	}

	private BelmemexURLTransfer() {}

	/**
	 * Returns null for unsupported types; for supported ones, returns only the URL part of the
	 * data.
	 */
	public Object nativeToJava(TransferData data) {
		if (!isSupportedType(data))
			return null;

		byte[] bytes = (byte[])super.nativeToJava(data);
		if (bytes == null)
			return null;
		/*
		 * Bytes contains a string in the following format:
		 *     url + '\0' + title + '\0'
		 * where url is of the form
		 *     xxx://yyy
		 * The url string is returned.
		 */
		if (bytes.length > 2 && bytes[1] == 0 && bytes[2] != 0) {
			/* unicode, return result up to first '\0' character */
			char[] chars = new char[bytes.length / 2];
			// A zero second byte followed by a nonzero third byte is read as little-endian UTF-16:
			// low byte plus high byte shifted left 8, so 0x68,0x00 gives 'h'.
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char)((bytes[i*2] & 0xFF) + (bytes[(i*2)+1] << 8));
			}
			String temp = new String(chars);
			// Unicode text is cut at the first '\0', like the multibyte branch below.
			int index = temp.indexOf('\0');
			if (index != -1) {
				temp = temp.substring(0, index);
			}
			return temp;  			
		} else {
			/* multibyte */
			for (int i = 0; i < bytes.length; i++ ) {
				if (bytes[i] == 0) 
					return new String(bytes,0,i);  // only want text up to first '\0' character
			}
			// Multibyte data with no '\0' at all yields null rather than the whole text.
			return null;
		}				
	}

	@Override
	protected int[] getTypeIds(){
		return new int[]{CFSTR_INETURLID};
	}

	@Override
	protected String[] getTypeNames(){
		return new String[]{CFSTR_INETURL};
	}

	/**
	 * Accepts only a non-empty String[] whose first entry parses as a java.net.URL; entries after
	 * the first are not checked.
	 */
	boolean checkURL(Object object) {
		if (object == null || 
				!(object instanceof String[]) || 
				((String[])object).length == 0) 
			return false;
		String[] urls = (String[])object;
		if (urls[0] == null || urls[0].length() == 0) 
			return false;
		try {
			new URL(urls[0]);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}
}
