package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.dialog.MessageTemplate;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The Class DefaultMessageTemplateProvider.
 */
public class DefaultMessageTemplateProvider implements
		IMessageTemplateProvider {

	/**
	 * Set once by the constructor; templates added to the properties later are not counted.
	 */
	private int templateCount = 0;

	private String root;

	/**
	 * Arguments for MessageFormat, applied to every non-empty template field; null or empty means
	 * fields stay as written.
	 */
	Object[] replacement;
	
	/**
	 * Instantiates a new default message template provider.
	 */
	public DefaultMessageTemplateProvider() {
		this("combo.template.root");
	}

	/**
	 * Instantiates a new default message template provider.
	 * 
	 * @param aRoot the root
	 */
	public DefaultMessageTemplateProvider(String aRoot) {
		super();
		root = aRoot;
		templateCount = getPropertyCount(aRoot);
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.IMessageTemplateProvider#getTemplates(java.lang.String)
	 */
	public MessageTemplate[] getTemplates(String locale) {
		return readTemplates(locale);
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.IMessageTemplateProvider#getTemplateCount()
	 */
	public int getTemplateCount() {
		return templateCount;
	}
	
	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.IMessageTemplateProvider#getTemplates()
	 */
	public MessageTemplate[] getTemplates() {
		return readTemplates(Locale.getDefault().toString());
	}

	/**
	 * Gets the property count: probes root.0, root.1, ... until a key is
	 * missing.
	 * 
	 * @param root the root
	 * 
	 * @return the property count
	 */
	public int getPropertyCount(String root) {
		// Probing stops at the first missing key. For example, with root.0 and root.1 present,
		// count rises from 1 to 3, the probe of root.2 fails, and the result is 2. With no keys
		// the result is 0.
		int count = 1;
		try {
			while (true) {
				DialogPropertiesHelper.getProperty(root + "."
						+ (count - 1), "InviteToBelmemexDialog");
				count++;
			}
		} catch (MissingResourceException e) {
			count--;
		}
		return count;
	}

	public Object[] getReplacement() {
		return replacement;
	}

	public void setReplacement(Object[] arguments) {
		this.replacement = arguments;
	}

	/**
	 * Read templates.
	 * 
	 *
	 * @param locale the locale
	 * @return the message template[]
	 */
	protected MessageTemplate[] readTemplates(String locale) {
		// The array length always equals templateCount; zero gives an empty array.
		MessageTemplate[] rets = new MessageTemplate[templateCount];
		if (templateCount <= 0) {
			return rets;
		}
		String templateStr = "";
		for (int ii = 0; ii < templateCount; ii++) {

			templateStr = DialogPropertiesHelper.getLocalizedProperty(root + "." + ii, "InviteToBelmemexDialog", locale);
			rets[ii] = createTemplateFromString(templateStr);
		}
		return rets;
	}

	/**
	 * Creates the template from string.
	 * 
	 * @param str the str
	 * 
	 * @return the message template
	 */
	protected MessageTemplate createTemplateFromString(String str) {
		// The number of declared MessageTemplate fields sets how many pieces a template string
		// must have.
		int propLength = MessageTemplate.class.getDeclaredFields().length;
		String[] propData = new String[propLength];
		String separator = DialogPropertiesHelper.getProperty(
				"combo.template.separator",
				"InviteToBelmemexDialog");
		// The separator is a regular expression. The limit keeps any further separators inside the
		// last piece.
		String[] strData = str.split(separator, propLength);
		MessageTemplate ret = null;
		// A string with too few pieces becomes a blank template instead of failing.
		if (strData.length < propLength) {
			ret = new MessageTemplate("", "", 0, "");
		} else {
			if (replacement != null && replacement.length > 0) {
				int count = 0;
				for (String s : strData) {
					// Empty fields are skipped by MessageFormat and stay empty.
					if(!s.equals("")){
						strData[count] = MessageFormat.format(s, replacement);
					}
					count++;
				}
			}
			ret = new MessageTemplate(strData);
		}
		return ret;

	}

}
