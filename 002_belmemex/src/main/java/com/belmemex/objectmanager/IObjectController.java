package com.belmemex.objectmanager;

import com.belmemex.repository.runtime.IAttributeDescriptor;

/**
 * Controller, which checks validity and permissions of object changes
 */
public interface IObjectController {
/**
 * Check whether attribute value is valid
 * @param descriptor attribute descriptor
 * @param value attribute value
 */
ValidationResult isAttributeValid(IAttributeDescriptor descriptor, Object value);

/**
 * Check whether editing of object is allowed
 * @param object object to check
 */
public ValidationResult isEditingAllowed(IObject object);
/**
 * Checks the whole object, unlike isAttributeValid, which checks one attribute value.
 */
ValidationResult isObjectValid(IObject object);

/**
 * Checks whether source may be linked to target through the given relation and role IDs.
 */
ValidationResult isRelationAllowed( IObject source, IObject target, String relationId, String roleId);

/**
 * Get object validator 
 * @return IObjectValidator
 */
IObjectValidator getObjectValidator();

}
