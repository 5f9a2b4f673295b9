/*
 * Models one value of an enumeration, with a name unique within its parent enum and an integer
 * position used for ordering. It reaches the repository through its enum. When the enum is renamed
 * it moves its localized string keys in every repository language, and when it is renamed itself
 * it has the parent re-key its map. The order is saved as an XML attribute and drives compareTo.
 */
package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

import org.w3c.dom.Element;

public class EnumValueDescriptor extends
			FullNamedDescriptor implements Comparable{

    private EnumDescriptor enumDescriptor;

    /**
     * Position within the enum; defaults to 0 until setOrder or load sets it.
     */
    private int order;

    public EnumValueDescriptor(EnumDescriptor enumDescriptor) {
        this.enumDescriptor = enumDescriptor;
    }

    public int getOrder() {
        return order;
    }

    public EnumDescriptor getEnumDescriptor() {
        return enumDescriptor;
    }

    public RepositoryDescriptor getRepositoryDescriptor() {
        return getEnumDescriptor().getRepositoryDescriptor();
    }

    public String getTagName() {
        return "enum-value";
    }

    /**
     * Includes the owning enum's upper-cased name, so values of different enums get distinct
     * resource tags.
     */
    protected String getStringResourceTagName() {
        return "enum-value_"
                + getEnumDescriptor().getName().toUpperCase();
    }

    /**
     * For each repository language, renames the key S_ENUM-VALUE_<enum>_<value> (all upper case);
     * e.g. renaming enum Color to Colour for value Red moves S_ENUM-VALUE_COLOR_RED to
     * S_ENUM-VALUE_COLOUR_RED.
     */
    protected void changeEnumName(String oldName, String newName) {
        LanguageDescriptor languages[] = getRepositoryDescriptor()
                .getLanguages();
        for (int i = 0; i < languages.length; i++) {
            getRepositoryDescriptor().getStringResource(languages[i]).renameStringKey(
                    "S_" + getTagName().toUpperCase() + "_"
                            + oldName.toUpperCase() + "_"
                            + getName().toUpperCase(),
                    "S_" + getTagName().toUpperCase() + "_"
                            + newName.toUpperCase() + "_"
                            + getName().toUpperCase());
        }

        markModified(this);
    }

    /**
     * Uniqueness is checked only among values of the same enum, not across the repository.
     */
    public void checkName(String name) throws RepositoryException {
        if ((getName() != null) && (getName().equals(name)))
            return;
        JavaLexicalStructure.checkValid(name);
        if (getEnumDescriptor().containsEnumValueDescriptor(name))
            throw RepositoryException.generate("ENUMVALUE_EXIST",
                    new String[] { name, getEnumDescriptor().getName() });
    }

    public void setCaption(String value) throws RepositoryException {
        super.setCaption(value);
        markModified(this);
    }

    public void setCaption(String value, LanguageDescriptor languageDescriptor)
            throws RepositoryException {
        super.setCaption(value, languageDescriptor);
        markModified(this);
    }

    public void setName(String name) throws RepositoryException {
        if ((getName() != null) && (getName().equals(name)))
            return;
        JavaLexicalStructure.checkValid(name);
        if (getEnumDescriptor().containsEnumValueDescriptor(name))
            throw RepositoryException.generate("ENUMVALUE_EXIST",
                    new String[] { name, getEnumDescriptor().getName() });
        String oldName = getName();
        super.setName(name);
        // Must follow super.setName, since the parent re-keys its map by reading this descriptor's
        // now-current name; a first-time name (null before) has no old entry to move.
        if (oldName != null) {
            getEnumDescriptor().refreshEnumValueName(oldName);
        }

        markModified(this);
    }

    /**
     * Marks the descriptor modified on every call, including calls made while loading.
     */
    public void setOrder(int o) {
        order = o;
        markModified(this);
    }

    protected void load(Element element) throws RepositoryException {
        super.load(element);
        // The order attribute is optional; when absent the order stays 0, and a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        if (element.hasAttribute("order"))
            setOrder(Integer.parseInt(element.getAttribute("order")));
    }

    protected void save(Element element) throws RepositoryException {
        super.save(element);

        element.setAttribute("order", Integer.toString(getOrder()));
    }

	public int compareTo(Object other) {
		if (!(other instanceof EnumValueDescriptor))
			throw new ClassCastException("Couldn't compare "
					+ other.getClass().getName() + " with EnumValueDescriptor");
		EnumValueDescriptor anotherDescriptor = (EnumValueDescriptor) other;

		// Sorts ascending by order field; anything not an EnumValueDescriptor is rejected with a
		// ClassCastException.
		return getOrder() - anotherDescriptor.getOrder();
	}

}
