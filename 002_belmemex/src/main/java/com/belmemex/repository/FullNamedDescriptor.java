/*
 * Looks up a descriptor's caption in the repository's per-language string resources under the key
 * "S_" + upper-cased resource tag + "_" + upper-cased name. Reads ignore any exception and turn a
 * missing value into "". The displayed caption falls back to the default language and then to the
 * bare name. setName moves the key in every language and dispose removes it from every language,
 * so captions follow the current name.
 */
package com.belmemex.repository;

public abstract class FullNamedDescriptor extends NamedDescriptor {

	/**
	 * Supplies the middle part of every caption key; for example tag "language" and name "en" give
	 * "S_LANGUAGE_EN".
	 */
	protected abstract String getStringResourceTagName();
	public String getCaption(){
		String result = null;
		// Any failure, including a missing resource, is ignored and leaves result null.
		try {
			result = getRepositoryDescriptor().getStringResource(getRepositoryDescriptor().getDefaultLanguage()).
				getString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
		} catch(Exception e){
		}
		if(result == null){
			result = "";
		}
		return result;
	}

	public String getCaption(LanguageDescriptor language){
		String result = null;
		try {
			result = getRepositoryDescriptor().getStringResource(language).getString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
		} catch(Exception e){
		}
		if(result == null){
			result = "";
		}
		return result;
	}

	public String getDisplayedCaption(LanguageDescriptor language){
		String result = null;
		try {
			result = getRepositoryDescriptor().getStringResource(language).
				getString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
		} catch(Exception e){
		}
		// An empty string counts as missing here, so a blank caption in the requested language
		// falls through to the default language.
		if(result == null || result.equals("")){
			try {
				result = getRepositoryDescriptor().getStringResource(getRepositoryDescriptor().getDefaultLanguage()).
					getString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
			} catch(Exception e){
			}
			// The last resort is the raw name field, so the result is empty or null only when the
			// name itself is.
			if(result == null || result.equals("")){
				result = name;
			}
		}
		return result;
	}

	/**
	 * Renames the caption key from the old name to the new one in each repository language, so
	 * existing translations survive a rename.
	 */
	protected void changeCaptionTag(String oldName, String newName){
		LanguageDescriptor languages[] = getRepositoryDescriptor().getLanguages();
		for(int i = 0; i < languages.length; i ++){
			getRepositoryDescriptor().getStringResource(languages[i]).renameStringKey("S_"+getStringResourceTagName().toUpperCase()+"_"+oldName.toUpperCase(), "S_"+getStringResourceTagName().toUpperCase()+"_"+newName.toUpperCase());
		}
	}

	public void setCaption(String caption) throws RepositoryException{
		getRepositoryDescriptor().getStringResource(getRepositoryDescriptor().getDefaultLanguage()).
			setString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase(), caption);
	}

	public void setCaption(String caption, LanguageDescriptor language) throws RepositoryException{
		getRepositoryDescriptor().getStringResource(language).
			setString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase(), caption);
	}

	public void setName(String value) throws RepositoryException {
		// A null or empty current name means no caption key exists yet, for example on first load,
		// so only the name is set.
		if((name != null) && (!name.equals(""))){
			changeCaptionTag(name, value);
		}
		super.setName(value);
	}

	protected void dispose(){
		LanguageDescriptor[] languages = getRepositoryDescriptor().getLanguages();
		for(int i = 0; i < languages.length; i ++){
			// Runs while getName still returns the current name, so the matching key is removed in
			// every language.
			getRepositoryDescriptor().getStringResource(languages[i]).removeString("S_"+getStringResourceTagName().toUpperCase()+"_"+getName().toUpperCase());
		}
		super.dispose();
	}

}
