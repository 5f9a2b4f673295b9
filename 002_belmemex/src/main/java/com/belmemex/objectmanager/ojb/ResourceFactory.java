/*
 * Looks up localized text through the connection's repository descriptor, always in the
 * connection's current language descriptor: resource strings by key, and captions of classes and
 * their attributes. Overloads taking a Java class resolve its class descriptor first, and those
 * taking a descriptor use it directly.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IStringResourceFactory;
import com.belmemex.repository.runtime.IClassDescriptor;

/**
 * A implementation of StringResourceFactory
 * interface
 *
 */
public class ResourceFactory implements IStringResourceFactory {

    private IConnection     connection;

    ResourceFactory(IConnection connect) {
        connection = connect;
    }

    /**
     * The language is read from the connection on every call, so if the connection's language
     * changes, the next lookup follows it.
     */
    public String getString (String key) {
        return connection.getRepositoryDescriptor().getResourceString(key, connection.getLanguageDescriptor());
    }

    public String getCaption(Class theClass, String attrName) {
        return connection.getRepositoryDescriptor().
            getClassDescriptor(theClass).getAttributeDescriptor(attrName)
            .getCaption(connection.getLanguageDescriptor());
    }

    public String getCaption (IClassDescriptor theClass, String attrName) {
        return theClass.getAttributeDescriptor(attrName)
           .getCaption(connection.getLanguageDescriptor());
    }

    public String getCaption (Class theClass) {
        return connection.getRepositoryDescriptor().
            getClassDescriptor(theClass)
            .getCaption(connection.getLanguageDescriptor());
    }

    public String getCaption (IClassDescriptor theClass) {
        return theClass.getCaption(connection.getLanguageDescriptor());
    }
}
