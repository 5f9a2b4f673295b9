/*
 * Describes one attribute of a class in the repository model: its name, type, optional enum,
 * length and the required and visible flags. Every setter that changes state calls markModified,
 * and renames go through the owning class so it can refresh its own lookup. load reads these
 * values from an XML element and save writes them back. Absent flags keep their defaults on load,
 * and save writes a flag only when it differs from that default.
 */
package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

import org.w3c.dom.Element;

public class AttributeDescriptor extends UniqueDescriptor {
    private ClassDescriptor classDescriptor;
    /**
     * Set to ENUM only together with an enum reference; the non-enum setters clear enumDescriptor
     * whenever they assign a type.
     */
    private TypeDescriptor type;
    private EnumDescriptor enumDescriptor;
    private int length;
    private boolean visible = true;
    private boolean required = false;

    public AttributeDescriptor(ClassDescriptor classDescriptor) {
        this.classDescriptor = classDescriptor;
    }

    @Override
    protected String getStringResourceTagName() {
        // For a class named Person this gives attribute_PERSON, so each attribute's resource tag
        // includes its class name.
        return "attribute" + "_" + getClassDescriptor().getName().toUpperCase();
    }

    public int getLength() {
        return length;
    }

    public TypeDescriptor getType() {
        return type;
    }

    public EnumDescriptor getEnum() {
        return enumDescriptor;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isVisible() {
        return visible;
    }

    protected void changeClassName(String tempOldName, String tempNewName) {
        LanguageDescriptor[] op = getRepositoryDescriptor().getLanguages();
        String oldClassName = tempOldName;
        String newClassName = tempNewName;

        for (int i = 0; i < op.length; i++) {
            // With name age, old class Person and new class Client, the key S_ATTRIBUTE_PERSON_AGE
            // becomes S_ATTRIBUTE_CLIENT_AGE in the string resource of each language.
            getRepositoryDescriptor().getStringResource(op[i]).renameStringKey("S_" + getTagName().toUpperCase() + "_" + oldClassName.toUpperCase() + "_" + getName().toUpperCase(), "S_" + getTagName().toUpperCase() + "_" + newClassName.toUpperCase() + "_" + getName().toUpperCase());
        }

        markModified(this);
    }

    @Override
    public void checkName(String name) throws RepositoryException {
        // Keeping the current name is always accepted; a new name must be a valid Java identifier
        // and unused in the class, but nothing is changed here.
        if ((getName() == null) || !getName().equals(name)) {
            JavaLexicalStructure.checkValid(name);

            if (getClassDescriptor().containsAttributeDescriptor(name)) {
                throw RepositoryException.generate("ATTRIBUTE_EXIST",
                                new String[] { name, getClassDescriptor().getName() });
            }
        }
    }

    public ClassDescriptor getClassDescriptor() {
        return classDescriptor;
    }

    @Override
    public RepositoryDescriptor getRepositoryDescriptor() {
        return getClassDescriptor().getRepositoryDescriptor();
    }

    public void setEnum(EnumDescriptor ed) {
        // Each branch stores the new enum and marks the descriptor modified, even when type and
        // enum are already the same.
        if (type == null) {
            type = TypeDescriptor.ENUM;
            enumDescriptor = ed;
            markModified(this);
        } else {
            if (!type.equals(TypeDescriptor.ENUM)) {
                type = TypeDescriptor.ENUM;
                enumDescriptor = ed;
                markModified(this);
            } else {
                enumDescriptor = ed;
                markModified(this);
            }
        }
    }

    public void setType(TypeDescriptor type) throws RepositoryException {
        if (this.type == null) {
            this.type = type;
            this.enumDescriptor = null;
            markModified(this);
        } else {
            if (!this.type.equals(type)) {
                // Switching to ENUM this way is rejected because no enum would be stored; the same
                // type passed again changes nothing and marks nothing modified.
                if (type == TypeDescriptor.ENUM) {
                    throw RepositoryException.generate("ENUM_NOT_SPECIFIED");
                }

                this.type = type;
                this.enumDescriptor = null;
                markModified(this);
            }
        }
    }

    public void setType(TypeDescriptor type, int length) {
        if (this.type == null) {
            this.type = type;
            this.length = length;
            this.enumDescriptor = null;
            markModified(this);
        } else {
            boolean st = this.type.equals(type);

            // Nothing happens and nothing is marked modified when both type and length are
            // unchanged.
            if (!st || (this.length != length)) {
                this.type = type;
                this.length = length;
                this.enumDescriptor = null;
                markModified(this);
            }
        }
    }

    public void setRequired(boolean required) {
        this.required = required;
        markModified(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        markModified(this);
    }

    // max-7
    public void setLength(int length) throws RepositoryException {
        if ((length <= 2147483640) && (length >= 0)) {
            this.length = length;
            markModified(this);
        } else {
            throw RepositoryException.generate("INVALID_LENGTH");
        }
    }

    @Override
    public void setCaption(String caption) throws RepositoryException {
        super.setCaption(caption);
        markModified(this);
    }

    @Override
    public void setCaption(String caption, LanguageDescriptor lang) throws RepositoryException {
        super.setCaption(caption, lang);
        markModified(this);
    }

    @Override
    public void setName(String name) throws RepositoryException {
        if ((getName() == null) || !getName().equals(name)) {
            JavaLexicalStructure.checkValid(name);

            if (!getClassDescriptor().containsAttributeDescriptor(name)) {
                String oldName = getName();
                // Only after the base name changes is the class told the old name, so it can
                // re-key this attribute; a first naming has no old name to refresh.
                super.setName(name);

                if (oldName != null) {
                    getClassDescriptor().refreshAttributeName(oldName);
                }

                markModified(this);
            } else {
                throw RepositoryException.generate("ATTRIBUTE_EXIST",
                                new String[] { name, getClassDescriptor().getName() });
            }
        }
    }

    @Override
    public String getTagName() {
        return "attribute";
    }

    public String getTypeName() {
        if (getType() == TypeDescriptor.ENUM) {
            // Enum attributes report the enum's full repository name; other types report the Java
            // class name of their type.
            return getEnum().getFullName();
        } else {
            return getType().getJavaType().getName();
        }
    }

    @Override
    protected void load(Element element) throws RepositoryException {
        super.load(element);

        TypeDescriptor type = TypeDescriptor.getByName(element.getAttribute("type"));

        if (type == TypeDescriptor.ENUM) {
	        // The enum attribute may hold a full name or a short one; if no enum is found under
	        // the value as written, it is expanded with createFullName before lookup.
	        if (classDescriptor.getRepositoryDescriptor().containsEnumDescriptor(element.getAttribute("enum"))) {
	            setEnum(classDescriptor.getRepositoryDescriptor().getEnumDescriptor(element.getAttribute("enum")));	        	
	        }
	        else {
	            setEnum(classDescriptor.getRepositoryDescriptor().getEnumDescriptor(getRepositoryDescriptor().createFullName(element.getAttribute("enum"))));	        	
	        }

            if (element.hasAttribute("length")) {
                // Assigned directly, so for enum attributes this length skips setLength's range
                // check and does not mark the descriptor modified.
                this.length = Integer.parseInt(element.getAttribute("length"));
            }
        } else {
            if (element.hasAttribute("length")) {
                setType(type, Integer.parseInt(element.getAttribute("length")));
            } else {
                setType(type);
            }
        }

        // With DOM, a missing attribute reads as an empty string, so only an explicit true or
        // false changes the defaults.
        if (element.getAttribute("required").equals("true")) {
            this.required = true;
        }

        if (element.getAttribute("visible").equals("false")) {
            this.visible = false;
        }
    }

    @Override
    protected void save(Element element) throws RepositoryException {
        super.save(element);

        element.setAttribute("type", getType().getName());

        if (getType() == TypeDescriptor.ENUM) {
            element.setAttribute("enum", getEnum().getFullName());
        }

        // Length is always written, even when it is 0, so load sees it for every type.
        element.setAttribute("length", Integer.toString(getLength()));

        if (required) {
            element.setAttribute("required", "true");
        }

        if (!visible) {
            element.setAttribute("visible", "false");
        }
    }
}
