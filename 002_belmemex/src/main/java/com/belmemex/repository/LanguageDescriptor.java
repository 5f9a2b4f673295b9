/*
 * Describes a repository language whose name is an ISO language code. Captions come from
 * java.util.Locale instead of string resources, so both setCaption methods do nothing; for example
 * name "de" shown in "en" gives "German".
 */
package com.belmemex.repository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageDescriptor extends FullNamedDescriptor {

private RepositoryDescriptor repositoryDescriptor;
	/**
	 * Built once at class load from Locale.getISOLanguages; checkName accepts only its keys.
	 */
	private static Map languagesMap = new HashMap();

	static{
		String[] supportedLanguages = Locale.getISOLanguages();
		for(int i = 0; i < supportedLanguages.length; i ++){
			Locale locale = new Locale(supportedLanguages[i]);
			languagesMap.put(supportedLanguages[i], locale.getDisplayName());
		}
	}

	public LanguageDescriptor(RepositoryDescriptor repositoryDescriptor){
		this.repositoryDescriptor = repositoryDescriptor;
	}

	public String getCaption(){
		return new Locale(getName()).getDisplayName(new Locale(getRepositoryDescriptor().getDefaultLanguage().getName()));
	}

	public String getCaption(LanguageDescriptor language){
		return new Locale(getName()).getDisplayName(new Locale(language.getName()));
	}

	public String getDisplayedCaption(LanguageDescriptor language){
		return new Locale(getName()).getDisplayName(new Locale(language.getName()));
	}

	public RepositoryDescriptor getRepositoryDescriptor() {
		return repositoryDescriptor;
	}

	public String getTagName(){
		return "language";
	}

	protected String getStringResourceTagName(){
		return "language";
	}

	public void checkName(String value) throws RepositoryException {
		if (!languagesMap.containsKey(value)) {
			throw RepositoryException.generate("UNSUPPORTED_LANGUAGE");
		}
	}

	public void setLocale(Locale locale){
		// Assigns the field directly, so unlike setName no caption keys are renamed in the string
		// resources.
		name = locale.getLanguage();
	}

	public void setCaption(String caption) throws RepositoryException{
	}

	public void setCaption(String caption, LanguageDescriptor language) throws RepositoryException{
	}

}
