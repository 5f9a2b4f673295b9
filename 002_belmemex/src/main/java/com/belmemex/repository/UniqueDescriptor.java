/*
 * Gives a descriptor an identifier that is read from and written to the "id" attribute of an XML
 * element. When no usable identifier is present, a freshly generated hex identifier is used
 * instead. Equality and hashing depend on that identifier alone.
 */
package com.belmemex.repository;

import com.belmemex.repository.util.UUID;

import org.w3c.dom.Element;

public abstract class UniqueDescriptor extends FullNamedDescriptor {

    protected String id = UUID.generateUUIDHex();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected void load(Element root) throws RepositoryException {
        super.load(root);

        if(root.hasAttribute("id")) {
            setId(String.valueOf(root.getAttribute("id")));
            // An attribute that is present but empty still gets a new identifier, so load never
            // leaves an empty id.
            if(getId() == null || getId().equals("")) {
                setId(UUID.generateUUIDHex());
            }
        } else {
            setId(UUID.generateUUIDHex());
        }
    }

    protected void save(Element root) throws RepositoryException {
        super.save(root);
        root.setAttribute("id", getId());
    }

    public boolean equals(Object object) {
        if(object instanceof UniqueDescriptor) {
            if(((UniqueDescriptor)object).getId().equals(id)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public int hashCode() {
        return getId().hashCode();
    }

}
