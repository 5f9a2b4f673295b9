/*
 * Wraps a persistence-layer value object so it can be used through the IObject interface.
 * Attribute reads and writes go through VOManipulator, with enum and long-binary values converted
 * between business and stored forms. Relation calls resolve a role descriptor, pass unwrapped
 * value objects down and wrap the results again. wrapValueObject builds each instance, pairs it
 * with a newly instantiated business object and returns that business object in its place. The
 * connection, value object and business object set there are shared by all later calls, and store
 * and lifecycle hooks are forwarded to the business object.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.FolderVO;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of IObject interface
 *
 */
class OjbObject implements IObject {
	
	private static final long serialVersionUID = -1406473845155405858L;
	
	private static Log logger = LogService.getLog(OjbObject.class);

    private IConnection     connection;     // IConnection whom this object belongs
    private Object          vo;             // objects' value object
    /**
     * Set in wrapValueObject to the business object that encloses this wrapper; doBeforeStore and
     * doBeforeDelete throw OmRuntimeException while it is null.
     */
    private IObject         superObject;    // implementation object of this IObject

    public boolean isPersistent() {
        return VOManipulator.isPersistent(vo);
    }

    public boolean isChanged() {
        return VOManipulator.isChanged(vo);
    }

    public ObjectId getId() {
        return VOManipulator.getId(vo);
    }

    /**
     * Replaces only the wrapped value object; the connection and business object stay as they
     * were, and class lookups then follow the new object's id.
     */
    void setValueObject(Object obj) {
        vo = obj;
    }

    /**
     * Name-based lookup resolves the descriptor from this object's class and throws
     * OmRuntimeException for an unknown name rather than returning null; setProperty by name
     * behaves the same way.
     */
    public Object getProperty(String attrName) {
        IClassDescriptor theClass = getClassDescriptor();
        IAttributeDescriptor attr = theClass.getAttributeDescriptor(attrName);
        if (attr == null) {
            throw new OmRuntimeException("Attribute \"" + attrName + 
                               "\" does not exist in " + theClass + " class");
        }
        return getProperty(attr);
    }

    /**
     * Reads the raw stored value and converts it to business form, so an enum attribute stored as
     * a String comes back as the enum constant.
     */
    public Object getProperty(IAttributeDescriptor attr) {
        return converVo2BoAttributeValue(attr, VOManipulator.getProperty(attr, vo));
    }

    public void setProperty(String attrName, Object val) {
        IClassDescriptor theClass = getClassDescriptor();
        IAttributeDescriptor attr = theClass.getAttributeDescriptor(attrName);
        if (attr == null) {
            throw new OmRuntimeException("Attribute \"" + attrName + 
                    "\" does not exist in " + theClass + " class");
        }
        setProperty(attr, val);
    }

    /**
     * Converts before writing: enum values are stored by name, and LongBinaryItem values are
     * replaced by a prepared OjbLongBinaryItem.
     */
    public void setProperty(IAttributeDescriptor attr, Object val) {
        VOManipulator.setProperty(attr, vo, converBo2VoAttributeValue(attr, val));
    }

    /**
     * The name-based relation methods navigate through the role that getOppositeRole returns for
     * the named role, then delegate to the descriptor overload.
     */
    public IObject getObjectByRelation(String relationName, String roleName) {
        IClassDescriptor theClass = getClassDescriptor();
        IRoleDescriptor opposite = theClass.getOppositeRole(relationName, roleName);
        return getObjectByRelation(opposite);
    }

    public IObject getObjectByRelation(IRoleDescriptor role) {
        return wrapValueObject(getConnection(), VOManipulator.getObjectByRelation(role, vo));
    }

    public void setObjectByRelation(String relationName, String roleName, IObject obj) {
        IClassDescriptor theClass = getClassDescriptor();
        IRoleDescriptor opposite = theClass.getOppositeRole(relationName, roleName);
        setObjectByRelation(opposite, obj);
    }

    public void setObjectByRelation(IRoleDescriptor role, IObject obj) {
        // A null target clears the relation; any other object must expose an OjbObject through
        // getAdapter, or getValueObject throws.
        VOManipulator.setObjectByRelation(role, vo, obj != null ? getValueObject(obj) : null);
    }

    public Collection getObjectsByRelation(String relationName, String roleName) {
        IClassDescriptor theClass = getClassDescriptor();
        IRoleDescriptor opposite = theClass.getOppositeRole(relationName, roleName);
        return getObjectsByRelation(opposite);
    }

    /**
     * Folder contents under the ObjectsInFolder relation are not read from the mapped collection.
     * They come from an OQL query over the BObject class that matches folders by this object's id
     * as a string. Every other relation is wrapped from the value object's collection, with the
     * dynamic-space filter applied.
     */
    public Collection getObjectsByRelation(IRoleDescriptor role) {
        if (vo instanceof FolderVO 
        && role.getName().equals("objects")
        && role.getRelationDescriptor().getName().equals("ObjectsInFolder"))
        {
            IClassDescriptor boClass = connection.getRepositoryDescriptor().getClassDescriptor(BObject.class);
            return connection.getCollectionByOql(boClass, "foldersByObjectsInFolder.id=$2", new Object[]{getId().toString()});
        }
        // it is not strait hard mapping
        return wrapValueObjectCollection(getConnection(), VOManipulator.getObjectsByRelation(role, vo), false);
    }

    public void addObjectByRelation(String relationName, String roleName, IObject obj) {
        IClassDescriptor theClass = getClassDescriptor();
        IRoleDescriptor opposite = theClass.getOppositeRole(relationName, roleName);
        addObjectByRelation(opposite, obj);
    }

    /**
     * obj must be non-null and backed by an OjbObject, because only its value object is handed to
     * the relation; removeObjectByRelation has the same precondition.
     */
    public void addObjectByRelation(IRoleDescriptor role, IObject obj) {
        VOManipulator.addObjectByRelation(role, vo, getValueObject(obj));
    }

    public void removeObjectByRelation(String relationName, String roleName, IObject obj) {
        IClassDescriptor theClass = getClassDescriptor();
        IRoleDescriptor opposite = theClass.getOppositeRole(relationName, roleName);
        removeObjectByRelation(opposite, obj);
    }

    public void removeObjectByRelation(IRoleDescriptor role, IObject obj) {
        VOManipulator.removeObjectByRelation(role, vo, getValueObject(obj));
    }

    public void removeAllObjectsByRelation(String relationName, String roleName) {
        IClassDescriptor theClass = getClassDescriptor();
        IRoleDescriptor opposite = theClass.getOppositeRole(relationName, roleName);
        removeAllObjectsByRelation(opposite);
    }

    public void removeAllObjectsByRelation(IRoleDescriptor role) {
        VOManipulator.removeAllObjectsByRelation(role, vo);
    }

    private void setConnection(IConnection c) {
        this.connection = c;
    }

    public IRepositoryDescriptor getRepositoryDescriptor() {
        return getOm().getRepositoryDescriptor();
    }

    /**
     * Sharing adds the space through the Spaces/dsList role, the same role getDynamicSpaces reads
     * back.
     */
    public void share(DynamicSpace dSpace) {
        addObjectByRelation("Spaces", "dsList", dSpace);
    }

    public void share(Collection dSpaces) {
        Iterator it = dSpaces.iterator();
        while (it.hasNext()) {
            share((DynamicSpace)it.next());
        }
    }

    /**
     * The class is resolved by the repository from the value object's id, not from the Java type
     * of the wrapper.
     */
    public IClassDescriptor getClassDescriptor() {
        return getRepositoryDescriptor().getClassDescriptor(VOManipulator.getId(vo));
    }

    /**
     * Two wrappers are equal when their value objects are equal. A non-IObject gives false, and an
     * IObject without an OjbObject adapter makes getValueObject throw.
     */
    public boolean equals(Object obj) {
        if (obj instanceof IObject) {
            Object v = getValueObject((IObject)obj);
            return v.equals(vo);
        } else {
            return false;
        }
    }

    /**
     * Hashes the id of the wrapped value object, not the wrapper itself.
     */
    public int hashCode() {
        return VOManipulator.getId(vo).hashCode();
    }

    private IObjectManager getOm() {
        return connection.getObjectManager();
    }

    /**
     * Activates the OJB repository before handing out the connection, so the connection must be a
     * ConnectionImpl; code in this class that reads the connection field directly skips this step.
     */
    public IConnection getConnection() {
        ((ConnectionImpl)connection).activateOjbRepository();
        return connection;
    }

    public void doBeforeStore() {
        if (superObject == null) {
            throw new OmRuntimeException("Internal exception. superObject is null");
        }
        superObject.doBeforeStore();
    }

    /**
     * store and storeSync forward straight to the business object that encloses this wrapper.
     */
    public void store() {
        superObject.store();
    }

    public void storeSync() {
        superObject.storeSync();
    }

    public String toString() {
        return getTag();
    }

    /**
     * Builds a display tag from the class's template for the connection's language, falling back
     * to the language-neutral template and then to the class caption in angle brackets. Each
     * {attrName} placeholder is replaced by that attribute's value: enum values by their caption
     * in the current language, null by nothing, and anything else by toString. For template
     * "{name} #{code}" with name Box and code 7 the result is "Box #7". Any failure is wrapped in
     * OmRuntimeException.
     */
    private String getTag() {
        try {
            IClassDescriptor theClass = getClassDescriptor();
            ILanguageDescriptor languageDescr = getConnection().getLanguageDescriptor();
            String tagTemplate = getClassDescriptor().getTagTemplate(languageDescr);
            if (tagTemplate == null || tagTemplate.trim().length() == 0) {
                tagTemplate = getClassDescriptor().getTagTemplate();
                if (tagTemplate == null || tagTemplate.trim().length() == 0) {
                    return '<' + theClass.getCaption(languageDescr) + '>';
                }
            }
            IAttributeDescriptor[] attrs = theClass.getAttributes();
            for (int i = 0; i < attrs.length; i++) {
                int ref = tagTemplate.indexOf('{' + attrs[i].getName() + '}');
                if (ref >= 0) {
                    String val = new String();
                    Object attrVal = getProperty(attrs[i].getName());
                    if (attrs[i].getType().equals(TypeDescriptor.ENUM) && attrVal != null) {
                        IEnumValue enuVal = (IEnumValue)attrVal;
                        String enumValName = enuVal.getName();
                        val += attrs[i].getEnum().getEnumValueDescriptor(enumValName).getCaption(languageDescr);
                    }
                    else if (attrVal != null) {
                        val += attrVal.toString();
                    }
                    // Cuts out the placeholder, whose length is the name plus two braces: for
                    // {name}, ref points at '{' and the text resumes six characters later. Only
                    // the first occurrence of each placeholder is replaced.
                    tagTemplate = tagTemplate.substring(0,ref) + val + tagTemplate.substring(ref + attrs[i].getName().length() + 2);
                        
                }
            }
            // Trimming drops spaces left at either end when a placeholder at the edge had a null
            // value.
            return tagTemplate.trim();
        } catch (Exception ex) {
            throw new OmRuntimeException("Excpetion while parsing object tag template",ex);
        }
    }

    public void doBeforeDelete(boolean bForce) {
        if (superObject == null) {
            throw new OmRuntimeException("Internal exception. superObject is null");
        }
        superObject.doBeforeDelete(bForce);
    }

    public static IObject wrapValueObject(IConnection conn, Object vo) {
        return wrapValueObject(conn, vo, false);
    }

    /**
     * Returns null for a null value object. It also returns null when the connection has an active
     * dynamic space and the object is not in it, although DynamicSpace value objects themselves
     * are not filtered. A true checkDynamicSpace skips that membership test; OqlQueryImpl passes
     * true, and its criteria already include a dynamic-space condition.
     */
    public static IObject wrapValueObject(IConnection conn, Object vo, boolean checkDynamicSpace) {
        if (vo == null) {
            return null;
        }
        Object activeDynamicSpace = null;
        if (conn.getDynamicSpace() != null) {
            activeDynamicSpace = getValueObject(conn.getDynamicSpace());
        }
        // Check DynamicSpace
        Class iceDSClass = conn.getRepositoryDescriptor().getClassDescriptor(DynamicSpace.class).getJavaVoClass();
        if (activeDynamicSpace != null && !vo.getClass().equals(iceDSClass) && !checkDynamicSpace) {
            if (!VOManipulator.isInDynamicSpace(conn.getRepositoryDescriptor(), vo, activeDynamicSpace)) {
                return null;
            }
        }
        try {
            // Wrapping
            IClassDescriptor theClass = conn.getRepositoryDescriptor().getClassDescriptor(VOManipulator.getId(vo));
            // Links both ways: the wrapper forwards store and lifecycle calls to the business
            // object, and the business object receives the wrapper as its enclosed IObject. The
            // business class needs an accessible no-argument constructor and must extend AObject;
            // otherwise the exception is wrapped in OmRuntimeException.
            OjbObject avo = new OjbObject();
            avo.connection = conn;
            avo.vo = vo;
            AObject sO = (AObject)theClass.getJavaClass().newInstance();
            avo.superObject = sO;
            sO.setEnclosedIObject(avo);
            // Callers receive the business object, not this wrapper.
            return sO;
        } catch (Exception ex) {
            throw new OmRuntimeException("Exception while object instantiation", ex);
        }
    }

    /**
     * Elements dropped by the dynamic-space filter are skipped, and the HashSet merges elements
     * that compare equal, so the result can be smaller than the input. Input order is not kept.
     */
    public static Collection wrapValueObjectCollection(IConnection conn, Collection coll, boolean checkDynamicSpace) {
        Object[] vo = coll.toArray();
        Set<IObject> result = new HashSet<IObject>(vo.length);
        for (int i = 0; i < vo.length; i++) {
            IObject boObj = wrapValueObject(conn, vo[i],checkDynamicSpace);
            if (boObj != null) {
                result.add(boObj);
            }
        }
        return result;
    }

    /**
     * Stored enum values are names. The name is read as a static field of the enum's Java class,
     * and an unknown name falls back to the field named by the first entry in the enum
     * descriptor's values. A non-String value for an enum attribute is rejected, and values of
     * other attribute types pass through unchanged.
     */
    private Object converVo2BoAttributeValue(IAttributeDescriptor attr, Object val) {
        if (val == null) {
            return null;
        }
        if (attr.getType().equals(TypeDescriptor.ENUM)) {
            if (val instanceof String) {
                try {
                    Class enumClass = attr.getEnum().getJavaClass();
                    Object result=null;
                    try {
                        result = enumClass.getDeclaredField((String)val).get(null);
                    } catch (Exception ex) {
                        result = enumClass.getDeclaredField(attr.getEnum().getEnumValues()[0].getName()).get(null);
                    }
                    return result;
                } catch (Exception ex) {
                    throw new OmRuntimeException("Exception while enum values conversion",ex);
                }
            } else {
                throw new IllegalArgumentException("String type is expected");
            }
        } else {
            return val;
        }
    }

    private Object converBo2VoAttributeValue(IAttributeDescriptor attr, Object val) {
        if (val == null) {
            return null;
        }
        if (attr.getType().equals(TypeDescriptor.ENUM)) {
            if (val instanceof IEnumValue) {
                return ((IEnumValue)val).getName();
            } else {
                throw new IllegalArgumentException("IEnumValue type is expected");
            }
        } else if (attr.getType().getJavaType().equals(LongBinaryItem.class)) {
            // hard OJB-specific mapping
            if (val instanceof LongBinaryItem) {
                // The caller's item is wrapped and prepared against this object's connection,
                // attribute and id, so the value object stores an OjbLongBinaryItem rather than
                // the original item.
                LongBinaryItem item = (LongBinaryItem)val;
                OjbLongBinaryItem ojbItem = new OjbLongBinaryItem(item);
                ojbItem.prepareForSave(getConnection(),attr, getId());
                return ojbItem;
            } else {
                throw new IllegalArgumentException("LongBinaryItem type is expected");
            }
        } else {
            return val;
        }
    }

    /*
     * IAdaptable implementation
     */
    public static OjbObject getOjbObject(IObject obj) {
        // Accepts any IObject whose getAdapter(OjbObject.class) yields an OjbObject; anything else
        // throws, and the object's toString text goes into the message.
        Object ojbObj = obj.getAdapter(OjbObject.class);
        if (ojbObj != null && ojbObj instanceof OjbObject) {
            return (OjbObject)ojbObj;
        } else {
            throw new OmRuntimeException("Cannnot take/extract OjbObject: " + obj.toString());
        }
    }

    /**
     * Uses the same adapter lookup as getOjbObject but returns the wrapped value object; the
     * relation and equality methods use it to unwrap their arguments.
     */
    public static Object getValueObject(IObject obj) {
        Object ojbObj = obj.getAdapter(OjbObject.class);
        if (ojbObj != null && ojbObj instanceof OjbObject) {
            return ((OjbObject)ojbObj).vo;
        } else {
            throw new OmRuntimeException("Cannnot take/extract OjbObject: " + obj.toString());
        }
    }

    public Collection getDynamicSpaces() {
        return getObjectsByRelation("Spaces", "dsList");
    }

    /**
     * Only OjbObject.class is supported and every other type yields null; getValueObject and
     * getOjbObject rely on this to recognise a wrapper.
     */
    public Object getAdapter(Class type) {
        if (type == OjbObject.class) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Nothing is written unless debug logging is enabled on the given log.
     */
    public void dump(Log log) {
        if (log.isDebugEnabled()) {
            if (superObject == null) {
                log.error("superObject is null");
            } else {
                superObject.dump(log);
            }
        }
    }

	public boolean isValid() {
		return true;
	}

}
