package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

import org.w3c.dom.Element;

/**
 * The RoleDescriptor class that describes relation roles in the metadata
 * storage.
 * 
 */
public class RoleDescriptor extends FullNamedDescriptor {

  /**
   * The relation descriptor, in which the current descriptor is included.
   */
  private RelationDescriptor relationDescriptor;
  /**
   * The role cardinality (side).
   */
  protected int cardinality = 1;
  /**
   * The descriptor of the base (source) class from which the role originates.
   */
  protected ClassDescriptor classDescriptor;
  /**
   * The sign that the role is automatically deleted when the object (source)
   * that has this role is deleted.
   */
  protected boolean autoDelete = false;

  /**
   * Base constructor.
   * 
   * @param relationDescriptor
   *            The ralation descriptor, in which the current descriptor is
   *            included.
   */
  public RoleDescriptor(RelationDescriptor relationDescriptor) {
    // Cardinality starts at 1 and auto-delete at false until set or loaded.
    this.relationDescriptor = relationDescriptor;
  }

  /**
   * Returns repository descriptor instance that belongs to current role.
   * 
   * @return The repository descriptor instance that belongs to current role.
   */
  public RepositoryDescriptor getRepositoryDescriptor() {
    // Needs a non-null relation, since the repository is reached only through it.
    return getRelationDescriptor().getRepositoryDescriptor();
  }

  /**
   * Returns the cardinality.
   * 
   * @return The cardinality.
   */
  public int getCardinality() {
    return this.cardinality;
  }

  /**
   * Returns the source class descriptor for the current role.
   * 
   * @return The return source class descriptor for the current role.
   */
  public ClassDescriptor getSourceClass() {
    return this.classDescriptor;
  }

  /**
   * Returns a descriptor of the relation, in which the current role included.
   * 
   * @return The descriptor of the relation, in which the current role included.
   */
  public RelationDescriptor getRelationDescriptor() {
    return this.relationDescriptor;
  }

  /**
   * Returns tag name of xml file part describing the role.
   * 
   * @return The tag name of xml file part describing the role.
   */
  public String getTagName() {
    return RepositoryConstants.TAG_ROLE;
  }

  /**
   * Returns the role string resource tag name.
   * 
   * @return The role string resource tag name.
   */
  protected String getStringResourceTagName() {
    return RepositoryConstants.TAG_ROLE;
  }

  /**
   * Returns the sign that the role is automatically deleted when the object
   * (source) that has this role is deleted.
   * 
   * @return The sign that the role is automatically deleted when the object
   *         (source) that has this role is deleted.
   */
  public boolean isAutoDelete() {
    return this.autoDelete;
  }

  /**
   * Checks new name.
   * 
   * @throws RepositoryException
   *             Thrown in case if there is an incorrect name.
   */
  public void checkName(String newName) throws RepositoryException {

    // if the name does not change
    if ((getName() != null) && getName().equals(newName))
      return;

    // Names follow the same lexical check as other descriptors.
    JavaLexicalStructure.checkValid(newName);

    // if such a role exists in the relation already
    if (getRelationDescriptor().containsRoleDescriptor(this, newName))
      throw RepositoryException.generate("ROLE_EXIST", new String[] { newName, getRelationDescriptor().getName() });
  }

  /**
   * Sets an attribute auto-delete.
   * 
   * @param autoDelete
   *            The sign that the role is automatically deleted when the object
   *            (source) that has this role is deleted.
   */
  public void setAutoDelete(boolean autoDelete) {
    this.autoDelete = autoDelete;
    markModified(this);
  }

  /**
   * Sets/changes the caption in default (system) language.
   * 
   * @param caption
   *            The role caption.
   */
  public void setCaption(String caption) throws RepositoryException {
    super.setCaption(caption);
    markModified(this);
  }

  /**
   * Sets/changes the caption in the specified language.
   * 
   * @param caption
   *            The role caption.
   * @param language
   *            The role language.
   */
  public void setCaption(String caption, LanguageDescriptor language) throws RepositoryException {
    super.setCaption(caption, language);
    markModified(this);
  }

  /**
   * Sets a new role name.
   * 
   * @param newName
   *            The new name.
   * @throws RepositoryException
   *             Thrown in case if the role name is incorrect.
   */
  public void setName(String newName) throws RepositoryException {

    // if the name does not change
    if ((getName() != null) && getName().equals(newName))
      return;

    JavaLexicalStructure.checkValid(newName);

    // if such a role exists in the relation already
    if (getRelationDescriptor().containsRoleDescriptor(this, newName))
      throw RepositoryException.generate("ROLE_EXIST", new String[] { newName, getRelationDescriptor().getName() });

    // Unlike reports, no files or source text are renamed here.
    super.setName(newName);
    markModified(this);
  }

  /**
   * Sets cardinality.
   * 
   * @param cardinality
   *            The role cardinality (side).
   * @throws RepositoryException
   *             Thrown in case when cardinality is incorrect.
   */

  public void setCardinality(int cardinality) throws RepositoryException {

    // RoleCardinality decides which values are valid. An invalid value throws and keeps the old
    // cardinality.
    if (RoleCardinality.isCorrectCardinalityNumber(cardinality)) {
      this.cardinality = cardinality;
      markModified(this);
    } else {
      throw RepositoryException.generate("INVALID_CARDINALITY");
    }
  }

  /**
   * Sets a source class.
   * 
   * @param sourceClass
   *            The role source class.
   * @throws RepositoryException
   *             thrown if the specified class is not in the repository.
   */
  public void setSourceClass(ClassDescriptor sourceClass) throws RepositoryException {

    // Membership is checked by full name. A null sourceClass throws NullPointerException before
    // the check.
    if (getRepositoryDescriptor().containsClassDescriptorAll(sourceClass.getFullName())) {
      this.classDescriptor = sourceClass;
      markModified(this);
    } else {
      throw RepositoryException.generate("CLASS_NOT_FOUND", new String[] { sourceClass.getName() });
    }
  }

  /**
   * Loads the role descriptor from the xml file part that describes role.
   * 
   * @param element
   *            The xml file part that describes role.
   */
  protected void load(Element element) throws RepositoryException {
    super.load(element);
    // A non-numeric attribute throws NumberFormatException rather than RepositoryException.
    // setCardinality and setAutoDelete mark the descriptor modified even during load.
    if (element.hasAttribute(RepositoryConstants.ATTR_CARDINALITY))
      setCardinality(Integer.parseInt(element.getAttribute(RepositoryConstants.ATTR_CARDINALITY)));

    // Lookup errors are ignored, which leaves classDescriptor unchanged, and unlike setSourceClass
    // nothing is marked modified.
    if (element.hasAttribute(RepositoryConstants.ATTR_CLASSNAME)) {
      try {
        this.classDescriptor = getRepositoryDescriptor().getClassDescriptorAll(String.valueOf(element.getAttribute(RepositoryConstants.ATTR_CLASSNAME)));
      } catch (Exception e) {
        // ignore
      }
    }

    // Only the exact value "true" enables auto-delete. An absent attribute or any other value
    // keeps the current setting.
    if (element.hasAttribute(RepositoryConstants.ATTR_AUTODELETE) && element.getAttribute(RepositoryConstants.ATTR_AUTODELETE).equals(RepositoryConstants.VALUE_TRUE))
      setAutoDelete(true);
  }

  /**
   * Saves the role descriptor in the xml file part that describes role.
   * 
   * @param element
   *            The xml file part that describes role.
   */

  protected void save(Element element) throws RepositoryException {
    super.save(element);
    // A source class must be set, otherwise getSourceClass().getFullName() throws
    // NullPointerException.
    element.setAttribute(RepositoryConstants.ATTR_CLASSNAME, getSourceClass().getFullName());
    element.setAttribute(RepositoryConstants.ATTR_CARDINALITY, Integer.toString(getCardinality()));
    // Written only when true; load treats an absent attribute as false.
    if (this.autoDelete)
      element.setAttribute(RepositoryConstants.ATTR_AUTODELETE, RepositoryConstants.VALUE_TRUE);
  }
}
