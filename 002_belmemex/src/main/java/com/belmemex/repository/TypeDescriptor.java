package com.belmemex.repository;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Describes attribute datatype.
 *
 * @see AttributeDescriptor
 */
public class TypeDescriptor implements Serializable {
    /**
     * Class is Serializable, so a change to its fields must keep this value in step with the
     * stored form.
     */
    private static final long serialVersionUID = 8892338547152755131L;

    /**
     * Registry of every type by name. It must stay declared above the constants, because static
     * fields start in text order and each constant's constructor writes into this map.
     */
    private static HashMap types = new HashMap();

    private String name;
    private String caption;
    private Class javaClass;
    private boolean isLong;
    private boolean isNumeric;
    private Condition[] conditions;


    /**
     * ObjectId type.
     */
    public static TypeDescriptor OBJECTID = new TypeDescriptor(
            "objectid", ObjectId.class, true, new Condition[]{});

    /**
     * Integer type.
     * Typically limited by 32-bit.
     */
    public static TypeDescriptor INTEGER = new TypeDescriptor(
            "integer", Integer.class, true, new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL});

    /**
     * Float type. Can store floating point numbers.
     */
    public static TypeDescriptor FLOAT = new TypeDescriptor(
            "float", Double.class, true, new Condition[]{});

    /**
     * Boolean type. Stores true or false value.
     */
    public static TypeDescriptor BOOLEAN = new TypeDescriptor(
            "boolean", Boolean.class);

    /**
     * Date and time type.
     */
    public static TypeDescriptor DATETIME = new TypeDescriptor(
            "datetime", Date.class);

    /**
     * Date type.
     */
    public static TypeDescriptor DATE = new TypeDescriptor(
            "date", Date.class);

    /**
     * Binary data type, marked as long.
     */
    public static TypeDescriptor LONGBINARY = new TypeDescriptor(
            "longbinary", LongBinaryItem.class, false, true, new Condition[]{});
    /**
     * Image type, marked as long.
     */
    public static TypeDescriptor IMAGE = new TypeDescriptor(
            "image", LongBinaryItem.class, false, true, new Condition[]{});
    /**
     * String type.
     */
    public static TypeDescriptor STRING = new StringTypeDescriptor(
            "string");
    /**
     * Enum type.
     */
    public static TypeDescriptor ENUM = new StringTypeDescriptor(
            "enum");
    /**
     * Email type.
     */
    public static TypeDescriptor EMAIL = new StringTypeDescriptor(
            "e-mail");
    /**
     * URL type.
     */
    public static TypeDescriptor URL = new StringTypeDescriptor(
            "url");
    public static TypeDescriptor LONGTEXT = new StringTypeDescriptor(
            "longtext", true);
    /**
     * Username type.
     */
    public static TypeDescriptor USERNAME = new StringTypeDescriptor (
            "username");

    /**
     * The caption is the name itself.
     */
    protected TypeDescriptor(String name,  Class javaClass, boolean isNumeric, boolean isLong, Condition[] conditions) {
        this(name, name, javaClass, isNumeric, isLong, conditions);
    }

    /**
     * The type is never marked long.
     */
    protected TypeDescriptor(String name,  Class javaClass, boolean isNumeric, Condition[] conditions) {
        this(name, name, javaClass, isNumeric, false, conditions);
    }

    /**
     * A plain type: not numeric, not long, and with no conditions.
     */
    public TypeDescriptor(String name,  Class javaClass) {
        this(name, name, javaClass, false, false, new Condition[]{});
    }

    /**
     * Creates the type and registers it under its name.
     */
    protected TypeDescriptor(String name, String caption, Class javaClass, boolean isNumeric, boolean isLong, Condition[] conditions) {
        this.name = name;
        this.caption = caption;
        this.javaClass = javaClass;
        this.isLong = isLong;
        this.isNumeric = isNumeric;
        this.conditions = conditions;
        // Every instance, subclasses included, registers itself here. A second type with the same
        // name replaces the first one in the map.
        types.put(name,this);
    }

    /**
     * Checks if type name is valid.
     * @param name name of the type.
     * @return true if type name is valid.
     */
    public static boolean isValid(String name) {
        return types.containsKey(name);
    }

    /**
     * Returns TypeDescriptor by name.
     * @param name name of the type.
     * @return TypeDescriptor.
     */
    public static TypeDescriptor getByName(String name) throws RepositoryException {
        // An unknown name, null included, throws INVALID_TYPE rather than returning null.
        if(isValid(name)) {
            return (TypeDescriptor)types.get(name);
        } else {
            throw RepositoryException.generate("INVALID_TYPE", new String[] { name });
        }
    }

    /**
     * Returns all registered type descriptors.
     *
     * @return an array of all registered type descriptors.
     */
    public static TypeDescriptor[] getTypes() {
        // Order follows the HashMap and is not fixed; use getTypesNames() when sorted output is
        // needed.
        Object[] values = types.values().toArray();
        TypeDescriptor[] ret = new TypeDescriptor[values.length];
        for(int i = 0; i < values.length; i++) {
            ret[i] = (TypeDescriptor)values[i];
        }
        return ret;
    }

    /**
     * Returns the names of all registered types, sorted by name.
     *
     * @return sorted type names.
     */
    public static String[] getTypesNames() {
        // The TreeMap sorts by key, the type name. Taking values keeps that order, so "boolean"
        // comes before "date".
        Object[] values = new TreeMap(types).values().toArray();
        String[] ret = new String[values.length];
        for(int i = 0; i < values.length; i++) {
            ret[i] = ((TypeDescriptor)values[i]).getName();
        }
        return ret;
    }

    public String getCaption() {
        return caption;
    }

    public String getName() {
        return name;
    }

    public Class getJavaType() {
        return javaClass;
    }

    public boolean isLong() {

        return isLong;
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public Condition[] getConditions() {
        return conditions;
    }

    /**
     * Two descriptors count as equal when their names match; caption and Java class are not
     * compared.
     */
    public boolean equals(Object object) {
        if(object instanceof TypeDescriptor) {
            return getName().equals(((TypeDescriptor)object).getName());
        }
        return false;
    }

    /**
     * Hash code based on the name, matching equals.
     */
    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * With the constructors shown, the caption equals the name.
     */
    public String toString() {
        return caption;
    }

}
