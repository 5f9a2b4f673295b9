/*
 * Holds a named string setting as description, name and value properties. User.getUserOption finds
 * an option by exact name, and User.setUserOption either updates the value and stores it or
 * creates, links and stores a new option.
 */
package com.belmemex.models.base;

import com.belmemex.objectmanager.IConnection;

public class UserOption extends AObject {

    private static final long serialVersionUID = -4990481510868940333L;

    public String getDescription() {
        return (String) getProperty("description");
    }

    public String getName() {
        return (String) getProperty("name");
    }

    public String getValue() {
        return (String) getProperty("value");
    }

    public void setDescription(String description) {
        setProperty("description", description);
    }

    public void setName(String name) {
        setProperty("name", name);
    }

    public void setValue(String value) {
        setProperty("value", value);
    }

    /**
     * Instances come from the connection, not a constructor.
     */
    public static UserOption newInstance(IConnection connection){
        return (UserOption) connection.newObjectInstance(UserOption.class);
    }
}
