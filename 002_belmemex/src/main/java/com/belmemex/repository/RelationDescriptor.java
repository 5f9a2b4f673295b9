package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class describes the relation descriptor.
 */
public class RelationDescriptor extends UniqueDescriptor
{
    /**
     * The relation direction.
     */
    protected int direction = RelationDirection.UNI_DIRECTIONAL;

    /**
     * The reference to the repository descriptor.
     */
    private RepositoryDescriptor repositoryDescriptor;

    /**
     * The reference to the role A descriptor.
     */
    private RoleDescriptor roleA;

    /**
     * The reference to the role B descriptor.
     */
    private RoleDescriptor roleB;

    /**
     * The relation constructor.
     * @param repositoryDescriptor The reference to the repository descriptor.
     */
    public RelationDescriptor (RepositoryDescriptor repositoryDescriptor) {
    	// Both roles stay null until load or setRoleA/setRoleB; save and dispose call into them
    	// without null checks.
    	this.repositoryDescriptor = repositoryDescriptor;
    }

	/**
	 * Gets the reference on the repository descriptor.
	 * @return The reference to the repository descriptor.
	 */
	public RepositoryDescriptor getRepositoryDescriptor () {
		return this.repositoryDescriptor;
	}

	/**
	 * Gets the direction of the relation.
	 * @return The relation direction.
	 */
	public int getDirection () {
		return this.direction;
	}

	/**
	 * Gets the reference on role A of relation.
	 * @return the reference to the role A descriptor.
	 */
	public RoleDescriptor getRoleA () {
	    return this.roleA;
	}

	/**
	 * Gets the reference on role B of relation.
	 * @return the reference to the role B descriptor.
	 */
	public RoleDescriptor getRoleB () {
		return this.roleB;
	}

	/**
	 * Gets the tag name of the descriptor.
	 * @return The tag name of the descriptor.
	 */
	public String getTagName () {
		return "relation";
	}

	/**
	 * Gets the tag name to create the resource string.
	 * @return The tag name of the descriptor to create the resource string.
	 */
	protected String getStringResourceTagName () {
		return "relation";
	}

	/**
	 * Gets the full name of the relation. The relation name consists of the repositoryFullName + '.' + relationName.
	 * @return The full name of the relation.
	 */
	public String getFullName () {
		return this.getRepositoryDescriptor ().createFullName (this.getName ());
	}

	/**
	 * Checks the relations's name.
	 * @param name The relation's name to check.
	 * @throws RepositoryException General exception.
	 */
	public void checkName (String name) throws RepositoryException {
		// Keeping the current name always passes; otherwise the name must pass
		// JavaLexicalStructure.checkValid and be free among the repository's relations.
		if (this.getName () == null || !this.getName ().equals (name)) {
			JavaLexicalStructure.checkValid (name);
			if (this.getRepositoryDescriptor ().containsRelationDescriptor (name))
				throw RepositoryException.generate ("RELATION_EXIST", new String [] {name, this.getRepositoryDescriptor ().getName ()});
		}
	}

    /**
     * Checks the role's names in the relation.
     * @param baseRoleDescriptor The role to which the relation is joined.
     * @param adjacentRoleName The name of the adjacent role to which the relation is joined.
     * @return The validation result.
     */
	public boolean containsRoleDescriptor (RoleDescriptor baseRoleDescriptor, String adjacentRoleName) {
	    // With both roles named, adjacentRoleName is compared with role B when the base equals
	    // role A, otherwise with role A. With one named role, that role is compared whatever the
	    // base. No named role, or a null adjacentRoleName, gives false. Example: role A owner,
	    // role B item, base role A: item gives true, owner gives false.
	    boolean contains = false;
	    if (this.roleA != null && this.roleA.getName () != null) {
            if (this.roleB != null && this.roleB.getName () != null) {
                if (this.roleA.equals (baseRoleDescriptor)) {
                    contains = this.roleB.getName ().equals (adjacentRoleName);
                } else {
                    contains = this.roleA.getName ().equals (adjacentRoleName);
                }
            } else {
                contains = this.roleA.getName ().equals (adjacentRoleName);
            }
	    } else {
            if (this.roleB != null && this.roleB.getName () != null) {
                contains = this.roleB.getName ().equals (adjacentRoleName);
            }
	    }
	    return contains;
	}

    /**
     * Sets the direction of the relation.
     * @param direction The relation direction.
     */
	public void setDirection (int direction) {
	    // Any int is accepted; only UNI_DIRECTIONAL and BI_DIRECTIONAL have a caption in
	    // RelationDirection.
	    this.direction = direction;
		markModified (this);
	}

	/**
	 * Sets the caption of the descriptor.
	 * @param caption The caption of the descriptor.
	 * @throws RepositoryException General exception.
	 */
	public void setCaption (String caption) throws RepositoryException {
		super.setCaption (caption);
		markModified (this);
	}

	/**
	 * Sets the caption of the descriptor for some language.
	 * @param caption The caption of the descriptor.
	 * @param language The language for the caption.
	 * @throws RepositoryException General exception.
	 */
	public void setCaption (String caption, LanguageDescriptor language) throws RepositoryException {
		super.setCaption (caption, language);
		markModified (this);
	}

    /**
     * Sets the name of the relation.
     * @param name The relation's name.
     * @throws RepositoryException General exception.
     */
	public void setName (String name) throws RepositoryException {
		// Setting the same name again does nothing. The old name, read before super.setName, is
		// handed to the repository afterwards so the relation can be filed under its new name.
		if (this.getName () == null || !this.getName ().equals (name)) {
			JavaLexicalStructure.checkValid (name);
			if (this.getRepositoryDescriptor ().containsRelationDescriptor (name))
				throw RepositoryException.generate ("RELATION_EXIST", new String [] {name, this.getRepositoryDescriptor ().getName ()});
			String oldName = this.getName ();
			super.setName (name);
			if (oldName != null) this.getRepositoryDescriptor ().refreshRelationName (oldName);
			markModified (this);
		}
	}

    /**
     * Sets the reference on role A of relation.
     * @param roleDescriptor The reference to the role A descriptor.
     */
	public void setRoleA (RoleDescriptor roleDescriptor) {
	    // Unlike setDirection, this does not mark the relation modified.
	    this.roleA = roleDescriptor;
	}

    /**
     * Sets the reference on role B of relation.
     * @param roleDescriptor The reference to the role B descriptor.
     */
	public void setRoleB (RoleDescriptor roleDescriptor) {
		this.roleB = roleDescriptor;
	}

	/**
	 * The loading of the relation from the XML element.
	 * @param element The XML element with description of the relation.
	 * @throws RepositoryException General exception.
	 */
	protected void load (Element element) throws RepositoryException {
	    super.load (element);

		// The attribute is optional; without it the current value, by default UNI_DIRECTIONAL,
		// remains. A non-numeric value throws NumberFormatException. Going through setDirection
		// also marks the relation modified while loading.
		if (element.hasAttribute ("direction"))
			this.setDirection (Integer.parseInt (element.getAttribute ("direction")));

	    // getElementsByTagName searches all descendants and only the first match is used. A
	    // missing element still yields an empty role, so both roles are non-null after load.
	    NodeList elements = element.getElementsByTagName ("role-a");
	    if (elements.getLength () > 0) {
		    this.roleA = new RoleDescriptor (this);
		    this.roleA.load ((Element)elements.item (0));
	    } else {
	    	this.roleA = new RoleDescriptor (this);
	    }

	    elements = element.getElementsByTagName ("role-b");
	    if (elements.getLength () > 0) {
		    this.roleB = new RoleDescriptor (this);
		    this.roleB.load ((Element)elements.item (0));
	    } else {
	    	this.roleB = new RoleDescriptor (this);
	    }
	}

	/**
	 * The saving of the relation description to the XML element.
	 * @param element The XML element to save the description of the relation.
	 * @throws RepositoryException General exception.
	 */
	protected void save (Element element) throws RepositoryException {
	    super.save (element);

	    // The direction is always written, so a reload restores it from the attribute.
	    element.setAttribute ("direction", Integer.toString (this.getDirection ()));

	    // role-a is written before role-b; load finds each by tag name and does not rely on this
	    // order.
	    Element elementRoleA = element.getOwnerDocument ().createElement ("role-a");
		element.appendChild (elementRoleA);
		this.roleA.save (elementRoleA);

	    Element elementRoleB = element.getOwnerDocument ().createElement ("role-b");
	    element.appendChild (elementRoleB);
	    this.roleB.save (elementRoleB);
	}

	/**
	 * Disposes the loaded descriptors that are belonged to the relation descriptor.
	 */
    protected void dispose () {
    	// Both roles must already be set, by load or by the setters.
    	this.roleA.dispose ();
    	this.roleB.dispose ();
    	super.dispose ();
    }
}
