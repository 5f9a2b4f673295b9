/*
 * Models an enumeration in the repository and owns its values, which it keeps in a map keyed by
 * each value's name. Renames are checked for valid Java identifiers and clashes with other enums,
 * and each value's localized string keys are then moved to the new name. Adding or deleting a
 * value keeps the order fields dense from zero, and dispose tears down every value before the enum
 * itself. load and save map the enum to an XML element with one child element per value.
 */
package com.belmemex.repository;

import com.belmemex.repository.runtime.RepositoryRuntimeException;
import com.belmemex.repository.util.JavaLexicalStructure;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EnumDescriptor extends FullNamedDescriptor implements Comparator {

    /**
     * Keyed by value name with natural String ordering, so iteration is alphabetical rather than
     * by the order field; this class's compare method is not installed as the map's comparator.
     */
    private TreeMap values;

    private RepositoryDescriptor repositoryDescriptor;

    public EnumDescriptor(RepositoryDescriptor repositoryDescriptor) {
        this.repositoryDescriptor = repositoryDescriptor;
        this.values = new TreeMap();
    }

    /**
     * Orders two value names by their descriptors' order fields, so both names must be keys in
     * values.
     */
    public int compare(Object name1, Object name2) {
        EnumValueDescriptor descriptor1 = (EnumValueDescriptor) values
                .get(name1);
        EnumValueDescriptor descriptor2 = (EnumValueDescriptor) values
                .get(name2);

        return descriptor1.getOrder() - descriptor2.getOrder();
    }

    public Map getEnumValues() {
        return values;
    }

    public RepositoryDescriptor getRepositoryDescriptor() {
        return repositoryDescriptor;
    }

    public EnumValueDescriptor getEnumValueDescriptor(String name) {
        return (EnumValueDescriptor) values.get(name);
    }

    public String getPackageName() {
        return getRepositoryDescriptor().getPackageName();
    }

    public String getFullName() {
        return getRepositoryDescriptor().createFullName(getName());
    }

    public String getTagName() {
        return "enum";
    }

    protected String getStringResourceTagName() {
        return "enum";
    }

    /**
     * Leaves the current name unchanged without checking it. Otherwise the name must be a valid
     * Java identifier, pass the repository's own name check, and not be the full name of an
     * existing enum.
     */
    public void checkName(String name) throws RepositoryException {
        if ((getName() != null) && (getName().equals(name)))
            return;
        JavaLexicalStructure.checkValid(name);
        getRepositoryDescriptor().checkName(name);

        if (getRepositoryDescriptor().containsEnumDescriptor(
                getRepositoryDescriptor().createFullName(name)))
            throw RepositoryException.generate("ENUM_EXIST", new String[] {
                    name, getRepositoryDescriptor().getName() });
    }

    public boolean containsEnumValueDescriptor(String fullName) {
        return values.containsKey(fullName);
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

    /**
     * Runs the same checks as checkName before changing anything, so a rejected name throws and
     * leaves the enum and its values untouched.
     */
    public void setName(String name) throws RepositoryException {
        if ((getName() != null) && (getName().equals(name)))
            return;
        JavaLexicalStructure.checkValid(name);
        getRepositoryDescriptor().checkName(name);
        if (getRepositoryDescriptor().containsEnumDescriptor(
                getRepositoryDescriptor().createFullName(name)))
            throw RepositoryException.generate("ENUM_EXIST", new String[] {
                    name, getRepositoryDescriptor().getName() });
        String oldName = getName();
        // A null or empty old name has no string keys to carry over, so renaming values' resources
        // is skipped; the repository refresh below still runs for an empty old name.
        if ((oldName != null) && (!oldName.equals(""))) {
            Object[] v = values.values().toArray();
            for (int i = 0; i < v.length; i++) {
                ((EnumValueDescriptor) v[i]).changeEnumName(oldName, name);
            }
        }
        super.setName(name);

        if (oldName != null) {
            // Runs after super.setName, so the repository sees the new name from this descriptor
            // while being given the old one, in the same way as refreshEnumValueName.
            getRepositoryDescriptor().refreshEnumName(oldName);
        }

        markModified(this);
    }

    protected void load(Element element) throws RepositoryException {
        super.load(element);
        // Local name shadows the field, hence this.values below; getElementsByTagName matches all
        // descendant enum-value elements in document order.
        NodeList values = element.getElementsByTagName("enum-value");
        for (int i = 0; i < values.getLength(); i++) {
            EnumValueDescriptor d = new EnumValueDescriptor(this);
            d.load((Element) values.item(i));
            // Keyed by the loaded name, so a later element with the same name replaces an earlier
            // one.
            this.values.put(d.getName(), d);
        }
    }

    protected void save(Element element) throws RepositoryException {
        super.save(element);
        // Values are written in name order; their order survives through each value's own order
        // attribute.
        Iterator i = values.keySet().iterator();
        while (i.hasNext()) {
            EnumValueDescriptor d = (EnumValueDescriptor) values.get(i.next());
            Element stylesElement = element.getOwnerDocument().createElement(
                    "enum-value");
            element.appendChild(stylesElement);
            d.save(stylesElement);
        }
    }

    /**
     * Picks the first free default name counting from 1, e.g. with NewEnumValue1 and NewEnumValue2
     * taken it adds NewEnumValue3.
     */
    public EnumValueDescriptor addEnumValue() throws RepositoryException {
        int i = 1;
        while (containsEnumValueDescriptor(new String("NewEnumValue" + i)))
            i++;

        return addEnumValue(new String("NewEnumValue" + i));

    }

    public EnumValueDescriptor addEnumValue(String name)
            throws RepositoryException {

        EnumValueDescriptor d = new EnumValueDescriptor(this);
        // setName runs the identifier and duplicate checks before the value enters the map, so a
        // bad or taken name throws and nothing is added.
        d.setName(name);
        d.setCaption(name);
        // Read before the put, so the new value gets the next order: with three values present it
        // receives order 3, placing it last.
        d.setOrder(values.size());

        values.put(d.getName(), d);
        markModified(this);
        return d;

    }

    /**
     * Nothing happens when the value's name is not a key in this enum.
     */
    public void deleteEnumValue(EnumValueDescriptor v) {
        if (containsEnumValueDescriptor(v.getName())) {
            values.remove(v.getName());
            v.dispose();
            updateOrder();
            markModified(this);
        }
    }

    /**
     * Renumbers orders to 0..n-1 while keeping their relative sequence, e.g. orders 0, 2, 3 after
     * a deletion become 0, 1, 2. Values are visited in name order and a clashing order is bumped
     * to the next free integer, so two values both at 1 end up at 1 and 2 before renumbering.
     */
    private void updateOrder() {
        Object[] objects = values.values().toArray();
        Map newOrderMap = new TreeMap();

        for (int i = 0; i < objects.length; i++) {
            if (!(objects[i] instanceof EnumValueDescriptor))
                continue;
            Integer k = new Integer(((EnumValueDescriptor) objects[i])
                    .getOrder());
            while (newOrderMap.containsKey(k)) {
                k = new Integer(k.intValue() + 1);
            }
            newOrderMap.put(k, objects[i]);
        }

        objects = newOrderMap.values().toArray();
        for (int i = 0; i < objects.length; i++) {
            // setOrder marks the value modified, so only values whose order actually changes are
            // touched.
            if (((EnumValueDescriptor) objects[i]).getOrder() != i) {
                ((EnumValueDescriptor) objects[i]).setOrder(i);
            }
        }

    }

    /**
     * Called after a value has been renamed: the entry under the old key is moved to the
     * descriptor's current name. An unknown old name is ignored.
     */
    public void refreshEnumValueName(String oldName) throws RepositoryException {
        if (containsEnumValueDescriptor(oldName)) {
            EnumValueDescriptor d = getEnumValueDescriptor(oldName);
            values.remove(oldName);
            values.put(d.getName(), d);
        }
    }

    protected void dispose() {
        // Copied to an array first so the loop does not iterate the live map while values are
        // disposed.
        Object[] objects = getEnumValues().values().toArray();
        for (int i = 0; i < objects.length; i++) {
            ((EnumValueDescriptor) objects[i]).dispose();
        }
        super.dispose();
    }

    /**
     * Loads the generated class by full name through the repository's class loader; a missing
     * class becomes an unchecked RepositoryRuntimeException.
     */
    public Class getJavaClass() {
        try {
            return repositoryDescriptor.getClassLoader().loadClass(
                    getFullName());
        } catch (ClassNotFoundException e) {
            throw new RepositoryRuntimeException(
                    "Exception while retriving java class for " + getFullName()
                            + " enum", e);
        }
    }

}
