/*
 * Reads and writes fields of value objects by reflection, finding each field by name on the
 * object's class or a superclass. The id, isChanged and isPersistent fields and plain attributes
 * are read and written by field name. A relation role maps to a field named role name + "By" +
 * relation name, which holds either one object or a Collection; single-valued sides also get a
 * matching "__id" field. The public relation methods check the role, change the target's side,
 * then mirror the change on the partner's connected role through the "Internally" helpers and flag
 * the target as changed. The code treats cardinality codes 0 and 1 as single-valued and 2 and 3 as
 * many-valued.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.FolderVO;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class VOManipulator {

	/**
	 * Field names read and written reflectively; if a class lacks one, the accessors throw
	 * OmRuntimeException.
	 */
	private static String ID_FIELD = "id";
	private static String CHANGED_FIELD = "isChanged";
	private static String PERSISTENT_FIELD = "isPersistent";

	public static ObjectId getId(Object target) {
		assertNotNull(target);

		return (ObjectId) getProperty(ID_FIELD, target);
	}

	public static boolean isPersistent(Object target) {
		assertNotNull(target);

		// Field.get boxes a primitive boolean, so the cast works whether the field is declared
		// boolean or Boolean.
		return ((Boolean) getProperty(PERSISTENT_FIELD, target)).booleanValue();
	}

	public static boolean isChanged(Object target) {
		assertNotNull(target);

		return ((Boolean) getProperty(CHANGED_FIELD, target)).booleanValue();
	}

	public static void setChanged(Object target, boolean changed) {
		assertNotNull(target);

		// Field.set unboxes the Boolean when the field is a primitive boolean.
		setProperty(CHANGED_FIELD, target, new Boolean(changed));
	}

	public static void setPersistent(Object target, boolean persistent) {
		assertNotNull(target);

		setProperty(PERSISTENT_FIELD, target, new Boolean(persistent));
	}

	/**
	 * Writes only the id field and, unlike the attribute setter, does not flag the object as
	 * changed.
	 */
	public static void setId(Object target, ObjectId id) {
		assertNotNull(target);

		setProperty(ID_FIELD, target, id);
	}

	public static boolean isInDynamicSpace(IRepositoryDescriptor rd, Object target, Object dynamicSpace) {
		assertNotNull(target);

		// The space membership is the role opposite "Spaces"."dsList" on AObject's class
		// descriptor, and it is looked up again on every call.
		IRoleDescriptor dynamicSpaceRole = rd.getClassDescriptor(AObject.class).getOppositeRole("Spaces", "dsList");
		// If the field is unset, this returns an empty set, so the method answers false.
		Collection folderObjects = getObjectsByRelation(dynamicSpaceRole, target);
		for (Iterator iterator = folderObjects.iterator(); iterator.hasNext();) {
			if (dynamicSpace.equals(iterator.next()))
				return true;
		}
		return false;
	}

	public static void addToDynamicSpace(IRepositoryDescriptor rd, Object target, Object dynamicSpace) {
		assertNotNull(target);

		IRoleDescriptor dynamicSpaceRole = rd.getClassDescriptor(AObject.class).getOppositeRole("Spaces", "dsList");
		// Going through addObjectByRelation also links the target into the space's side and flags
		// the target changed when the set grew.
		addObjectByRelation(dynamicSpaceRole, target, dynamicSpace);
	}

	public static void removeFromDynamicSpace(IRepositoryDescriptor rd, Object target, Object dynamicSpace) {
		assertNotNull(target);

		IRoleDescriptor dynamicSpaceRole = rd.getClassDescriptor(AObject.class).getOppositeRole("Spaces", "dsList");
		removeObjectByRelation(dynamicSpaceRole, target, dynamicSpace);
	}

	private static Object getProperty(String fieldName, Object target) {
		assertNotNull(target);

		try {
			return getClassField(fieldName, target.getClass()).get(target);
		} catch (Exception e) {
			// Any failure in the field lookup or the read is wrapped in an OmRuntimeException that
			// names the field.
			throw createGetValueException(fieldName, e);
		}
	}

	public static Object getProperty(IAttributeDescriptor attributeDescriptor, Object target) {
		assertNotNull(target);

		// The attribute descriptor's name is used directly as the Java field name.
		String fieldName = attributeDescriptor.getName();

		return getProperty(fieldName, target);
	}

	private static void setProperty(String fieldName, Object target, Object value) {
		assertNotNull(target);

		try {
			getClassField(fieldName, target.getClass()).set(target, value);
		} catch (Exception e) {
			// A missing field or a value of the wrong type for the field both end up here.
			throw createSetValueException(fieldName, e);
		}
	}

	public static void setProperty(IAttributeDescriptor attributeDescriptor, Object target, Object value) {
		assertNotNull(target);

		String fieldName = attributeDescriptor.getName();

		setProperty(fieldName, target, value);
		// Unlike the private overload, a successful attribute write always marks the target as
		// changed.
		setChanged(target, true);
	}

	public static Object getObjectByRelation(IRoleDescriptor roleDescriptor, Object target) {
		assertNotNull(target);

		String relationName = roleDescriptor.getRelationDescriptor().getName();
		String fieldName = roleDescriptor.getName();
		if (roleDescriptor == null)
			throw new IllegalArgumentException(relationName + "." + fieldName + " not found");
		// Rejects roles whose connected role is not visible in the class, and many-valued roles (2
		// or 3), which getObjectsByRelation handles instead.
		if (!roleDescriptor.getConnectedRole().isVisibleInClass())
			throw new IllegalArgumentException(relationName + "." + fieldName + " is not visible");
		if (roleDescriptor.getCardinality() == 3 || roleDescriptor.getCardinality() == 2)
			throw new IllegalArgumentException(relationName + "." + fieldName + " has incompatible cardinality");

		try {
			// When the other end is single-valued and this role is role A,
			// setObjectByRelationInternally keeps the value in a one-element collection. In that
			// case the value returned is the first element, or null if the collection is empty or
			// unset.
			if (roleDescriptor.getConnectedRole().getCardinality() == 0 ||
					roleDescriptor.getConnectedRole().getCardinality() == 1) {
				if (roleDescriptor.getRelationDescriptor().getRoleA().equals(roleDescriptor)) {
					Collection colObjects = (Collection) getClassField(fieldName + "By" + relationName, target.getClass()).get(target);
					return colObjects == null || colObjects.size() <= 0 ? null : colObjects.iterator().next();
				}
			}
			// In every other case the field holds the related object itself.
			return getClassField(fieldName + "By" + relationName, target.getClass()).get(target);
		} catch (Exception e) {
			throw new OmRuntimeException("Exception while getting object by relation", e);
		}
	}

	public static void setObjectByRelation(IRoleDescriptor roleDescriptor, Object target, Object value) {
		assertNotNull(target);

		String relationName = roleDescriptor.getRelationDescriptor().getName();
		String fieldName = roleDescriptor.getName();
		IRoleDescriptor connectedRole = roleDescriptor.getConnectedRole();
		if (roleDescriptor == null)
			throw new IllegalArgumentException(relationName + "." + fieldName + " not found");
		if (!connectedRole.isVisibleInClass())
			throw new IllegalArgumentException(relationName + "." + fieldName + " is not visible");
		if (roleDescriptor.getCardinality() == 3 || roleDescriptor.getCardinality() == 2)
			throw new IllegalArgumentException(relationName + "." + fieldName + " has incompatible cardinality");
		// With a new value, the target is first detached from its previous partner's side. The
		// value is then stored on the target, and the target is linked into the value's side, as a
		// set member when that side is many-valued or as its single field otherwise.
		if (value != null) {
			Object previous = getObjectByRelation(roleDescriptor, target);
			// No detaching is done when the previous partner equals the new value.
			if (previous != null && !previous.equals(value)) {
				if (connectedRole.getCardinality() == 3 || connectedRole.getCardinality() == 2)
					removeObjectByRelationInternally(connectedRole, previous, target);
				else
					setObjectByRelationInternally(connectedRole, previous, null);
			}
			setObjectByRelationInternally(roleDescriptor, target, value);
			if (connectedRole.getCardinality() == 3 || connectedRole.getCardinality() == 2)
				addObjectByRelationInteranlly(connectedRole, value, target, false);
			else
				setObjectByRelationInternally(connectedRole, value, target);
		} else {
			// Remove connection if the new object is null
			Object oldVal = getObjectByRelation(roleDescriptor, target);
			// oldVal is read before this clear so that the old partner's reference back to the
			// target can be removed afterwards.
			setObjectByRelationInternally(roleDescriptor, target, null);
			if (oldVal != null) {
				if (connectedRole.getCardinality() == 3 || connectedRole.getCardinality() == 2)
					removeObjectByRelationInternally(connectedRole, oldVal, target);
				else
					setObjectByRelationInternally(connectedRole, oldVal, null);
			}
		}
		// Set unconditionally, even when the same partner was set again.
		setChanged(target, true);
	}

	/**
	 * Changes only the target's side and skips the validation done by the public methods.
	 */
	public static void setObjectByRelationInternally(IRoleDescriptor roleDescriptor, Object target, Object value) {
		assertNotNull(target);

		String relationName = roleDescriptor.getRelationDescriptor().getName();
		String fieldName = roleDescriptor.getName();

		try {
			// Takes the plain-field path unless the connected role is single-valued and this role
			// is role A.
			if ((roleDescriptor.getConnectedRole().getCardinality() != 0 &&
					roleDescriptor.getConnectedRole().getCardinality() != 1) ||
					!roleDescriptor.getRelationDescriptor().getRoleA().equals(roleDescriptor)) {
				// The object field is written only when the connected role is visible, but the
				// "__id" field is always written, with getId(value) or null.
				if (roleDescriptor.getConnectedRole().isVisibleInClass()) {

					getClassField(fieldName + "By" + relationName, target.getClass()).set(target, value);
				}
				getClassField(fieldName + "By" + relationName + "__id", target.getClass()).set(target,
						value != null ? getId(value) : null);
			} else if (value != null) {
				// Many-To-One relationship - remove the old value connect the new one to the collection
				addObjectByRelationInteranlly(roleDescriptor, target, value, true);
			} else {
				// A null value makes removeObjectByRelationInternally empty the whole collection.
				removeObjectByRelationInternally(roleDescriptor, target, null);
			}
		} catch (Exception e) {
			throw new OmRuntimeException("Exception while setting object by relation", e);
		}
	}

	public static Collection getObjectsByRelation(IRoleDescriptor roleDescriptor, Object target) {
		assertNotNull(target);

		String fieldName = roleDescriptor.getName();
		String relationName = roleDescriptor.getRelationDescriptor().getName();
		IRoleDescriptor connectedRole = roleDescriptor.getConnectedRole();
		if (roleDescriptor == null)
			throw new IllegalArgumentException(roleDescriptor.getRelationDescriptor().getName() + "."
					+ roleDescriptor.getName() + " not found");
		if (!connectedRole.isVisibleInClass())
			throw new IllegalArgumentException(roleDescriptor.getRelationDescriptor().getName() + "."
					+ roleDescriptor.getName() + " is not visible");
		// Single-valued roles are rejected here; use getObjectByRelation for those.
		if (roleDescriptor.getCardinality() == 0 || roleDescriptor.getCardinality() == 1)
			throw new IllegalArgumentException(roleDescriptor.getRelationDescriptor().getName() + "."
					+ roleDescriptor.getName() + " has incompatible cardinality");
		try {
			Collection res = (Collection) getClassField(fieldName + "By" + relationName, target.getClass()).get(target);
			// An unset field yields a new empty HashSet that is not stored on the target, so
			// adding to it has no effect. A non-null result is the target's own collection, so
			// changing it directly bypasses the partner-side bookkeeping.
			if (res == null) {
				res = new HashSet();
			}

			return res;
		} catch (Exception e) {
			throw new OmRuntimeException("Exception while getting object by relation", e);
		}
	}

	public static void removeObjectByRelation(IRoleDescriptor roleDescriptor, Object target, Object value) {
		assertNotNull(target);

		String fieldName = roleDescriptor.getName();
		String relationName = roleDescriptor.getRelationDescriptor().getName();
		IRoleDescriptor connectedRole = roleDescriptor.getConnectedRole();
		if (roleDescriptor == null)
			throw new IllegalArgumentException(relationName + "." + fieldName + " not found");
		if (!connectedRole.isVisibleInClass())
			throw new IllegalArgumentException(relationName + "." + fieldName + " is not visible");
		if (roleDescriptor.getCardinality() == 0 || roleDescriptor.getCardinality() == 1)
			throw new IllegalArgumentException(relationName + "." + fieldName + " has incompatible cardinality");

		// The partner is updated only if value was actually in the target's collection: its single
		// field is cleared, or the target is removed from its collection.
		boolean changed = removeObjectByRelationInternally(roleDescriptor, target, value);
		if (changed) {
			if (connectedRole.getCardinality() == 0 ||
					connectedRole.getCardinality() == 1)
				setObjectByRelationInternally(connectedRole, value, null);
			else
				removeObjectByRelationInternally(connectedRole, value, target);
		}

		boolean objectChanged = isChanged(target);
		// A removal that changed nothing never clears a changed flag that was already set.
		setChanged(target, changed ? true : objectChanged);
	}

	public static void removeAllObjectsByRelation(IRoleDescriptor roleDescriptor, Object target) {
		assertNotNull(target);

		// Iterates over a copy because each removal takes the element out of the live collection.
		List objects = new ArrayList(getObjectsByRelation(roleDescriptor, target));
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			VOManipulator.removeObjectByRelation(roleDescriptor, target, iterator.next());
		}
	}

	private static boolean removeObjectByRelationInternally(IRoleDescriptor roleDescriptor, Object target, Object value) {
		assertNotNull(target);

		// A FolderVO's "objects" role of "ObjectsInFolder" is never edited here. The call still
		// reports true, so callers go on to update the partner's side.
		if ((target instanceof FolderVO) && roleDescriptor.getName().equals("objects") &&
				roleDescriptor.getRelationDescriptor().getName().equals("ObjectsInFolder"))
			return true;

		String fieldName = roleDescriptor.getName();
		String relationName = roleDescriptor.getRelationDescriptor().getName();
		IRoleDescriptor connectedRole = roleDescriptor.getConnectedRole();
		// When the connected role is not visible, returns false without touching the target.
		if (!connectedRole.isVisibleInClass())
			return false;
		try {
			Collection res = (Collection) getClassField(fieldName + "By" + relationName, target.getClass()).get(target);
			boolean changed = false;
			if (res != null) {
				// A null value clears everything: a set of 3 is emptied and true is returned,
				// while an empty or unset collection gives false.
				if (value != null) {
					changed = res.remove(value);
				} else {
					int size = res.size();
					res.clear();
					changed = size != 0;
				}
			}
			return changed;
		} catch (Exception e) {
			throw new OmRuntimeException("Exception while removing object by relation", e);
		}
	}

	public static void addObjectByRelation(IRoleDescriptor roleDescriptor, Object target, Object value) {
		assertNotNull(target);

		String fieldName = roleDescriptor.getName();
		String relationName = roleDescriptor.getRelationDescriptor().getName();
		IRoleDescriptor connectedRole = roleDescriptor.getConnectedRole();
		if (roleDescriptor == null)
			throw new IllegalArgumentException(relationName + "." + fieldName + " not found");
		if (!connectedRole.isVisibleInClass())
			throw new IllegalArgumentException(relationName + "." + fieldName + " is not visible");
		if (roleDescriptor.getCardinality() == 0 || roleDescriptor.getCardinality() == 1)
			throw new IllegalArgumentException(relationName + "." + fieldName + " has incompatible cardinality");

		// Only a new addition is mirrored: the target goes into value's single field or into
		// value's collection.
		boolean changed = addObjectByRelationInteranlly(roleDescriptor, target, value, false);
		if (changed) {
			if (connectedRole.getCardinality() == 0 ||
					connectedRole.getCardinality() == 1)
				setObjectByRelationInternally(connectedRole, value, target);
			else
				addObjectByRelationInteranlly(connectedRole, value, target, false);
		}

		boolean objectChanged = isChanged(target);
		setChanged(target, changed ? true : objectChanged);
	}

	public static boolean addObjectByRelationInteranlly(IRoleDescriptor roleDescriptor, Object target, Object value, boolean force) {
		assertNotNull(target);

		// Same FolderVO short-circuit as in removeObjectByRelationInternally, reporting true
		// without adding.
		if ((target instanceof FolderVO) && roleDescriptor.getName().equals("objects") &&
				roleDescriptor.getRelationDescriptor().getName().equals("ObjectsInFolder"))
			return true;

		String fieldName = roleDescriptor.getName();
		String relationName = roleDescriptor.getRelationDescriptor().getName();
		IRoleDescriptor connectedRole = roleDescriptor.getConnectedRole();
		if (!connectedRole.isVisibleInClass())
			return false;
		try {
			Field coll = getClassField(fieldName + "By" + relationName, target.getClass());

			Collection res = (Collection) coll.get(target);

			// Creates and stores the collection on first use, as a OneToManyHashSet when the other
			// end is single-valued and a ManyToManyHashSet otherwise.
			if (res == null) {
				if (connectedRole.getCardinality() == 0 ||
						connectedRole.getCardinality() == 1) {
					res = new OneToManyHashSet();
				} else {
					res = new ManyToManyHashSet();
				}

				coll.set(target, res);
			}

			// force empties the collection first so it holds only value;
			// setObjectByRelationInternally uses this for the one-element collection of role A.
			if (force) {
				res.clear();
			}

			// The result of the collection's add decides whether callers mirror the link on the
			// partner.
			return res.add(value);
		} catch (Exception e) {
			throw new OmRuntimeException("Exception while adding object by relation", e);
		}
	}

	/**
	 * Searches the declared fields of any visibility on clazz, then on each superclass in turn.
	 * The NoSuchFieldException raised at Object is rethrown to the caller.
	 */
	private static Field getClassField(String name, Class clazz) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			if (!clazz.equals(Object.class)) {
				return getClassField(name, clazz.getSuperclass());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Finds the class descriptor through the target's id. For each role whose connected role is
	 * visible, it removes the target from every partner's side and leaves the target's own fields
	 * as they are.
	 */
	static void breakAllRelations(IRepositoryDescriptor rd, Object target) {
		assertNotNull(target);
		IRoleDescriptor[] oppositeRoles = rd.getClassDescriptor(VOManipulator.getId(target)).getOppositeRoles();
		for (int i = 0; i < oppositeRoles.length; i++) {
			if (oppositeRoles[i].getConnectedRole().isVisibleInClass()) {
				if (oppositeRoles[i].getCardinality() != 0 &&
						oppositeRoles[i].getCardinality() != 1) {
					Collection coll = getObjectsByRelation(oppositeRoles[i], target);
					for (Iterator iterator = coll.iterator(); iterator.hasNext();) {
						Object value = iterator.next();
						if (value != null) {
							detachObjects(oppositeRoles[i].getConnectedRole(), value, target);
						}
					}
				} else {
					Object value = getObjectByRelation(oppositeRoles[i], target);
					if (value != null) {
						detachObjects(oppositeRoles[i].getConnectedRole(), value, target);
					}
				}
			}
		}
	}

	/**
	 * Changes only connectedObject: a many-valued descriptor removes objectToDetach from its
	 * collection, and a single-valued one has its field set to null.
	 */
	private static void detachObjects(IRoleDescriptor descriptor, Object connectedObject, Object objectToDetach) {
		if (descriptor.getConnectedRole().isVisibleInClass()) {
			if (descriptor.getCardinality() != 0 &&
					descriptor.getCardinality() != 1) {
				removeObjectByRelationInternally(descriptor, connectedObject, objectToDetach);
			} else {
				setObjectByRelationInternally(descriptor, connectedObject, null);
			}
		}
	}

	private static RuntimeException createSetValueException(String fieldName, Exception e) {
		// The message key is passed with the field name as its only argument.
		return new OmRuntimeException("valueobject.setvalue.exception", e, new Object[] { fieldName });
	}

	private static RuntimeException createGetValueException(String fieldName, Exception e) {
		return new OmRuntimeException("valueobject.getvalue.exception", e, new Object[] { fieldName });
	}

	/**
	 * Guards every entry point so that a null target fails with IllegalArgumentException before
	 * any reflection is done.
	 */
	private static void assertNotNull(Object target) {
		if (target == null)
			throw new IllegalArgumentException("Object can not be null");
	}
}
