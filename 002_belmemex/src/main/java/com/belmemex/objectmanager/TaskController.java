/*
 * Validates and guards edits to Task objects: it checks single attribute values against the
 * controlled task and its TaskDependency predecessors, validates a whole object by checking each
 * attribute in turn, decides whether the current account may edit a task, and rejects dependency
 * links that would close a cycle. The task and validator given to the constructor are the only
 * state. Each check returns a ValidationResult, with a message key naming the failed rule.
 */
package com.belmemex.objectmanager;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.User;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.util.Collection;
import java.util.Date;

/**
 * Special controller for Task domain object
 */
public class TaskController implements IObjectController {

	/**
	 * Relation, role, attribute and enum-value names used in the property and relation lookups
	 * below.
	 */
	private static final String PREDECESSOR = "predecessor";
	private static final String TASK_DEPENDENCY = "TaskDependency";
	private static final String ASSIGNED_TO = "assignedTo";
	private static final String CLOSED = "closed";
	private static final String STATUS = "status";
	private static final String DEPENDENT = "dependent";

	/**
	 * The task whose other dates are compared with a proposed value; isObjectValid passes its
	 * argument's values, but the comparisons still read this field.
	 */
	private IObject object;
	private IObjectValidator validator;
	
	public TaskController(IObject object, IObjectValidator validator){
		this.object = object;
		this.validator = validator;
	}
	
	public IObjectValidator getObjectValidator() {
		return validator;
	}

	public ValidationResult isAttributeValid(IAttributeDescriptor attrDescr,
			Object value) {
		// A null descriptor or value falls through to the attribute.is.null key, so in
		// isObjectValid any attribute with a null value fails the whole object.
		if(attrDescr!=null && value!=null){
			String attrName = attrDescr.getName();
			// Checked in order: over 255 characters, then any '&' or '$', then blank after
			// trimming; "   " passes the first two and fails the third.
			if("subject".equals(attrName)){
				if(value.toString().length() > 255)
					return new ValidationResult("taskobject.subject.exided.length");
				else if(value.toString().indexOf('&') >=0 || 
						value.toString().indexOf('$')>=0)
					return new ValidationResult("taskobject.subject.incorrect.symbol");
				else if(value.toString().trim().length()==0)
					return new ValidationResult("taskobject.subject.is.empty");
			}
			// If the task has no dueDate, the start is accepted without checking predecessors.
			// Otherwise it must not fall after dueDate nor before any predecessor's dueDate: a
			// predecessor due on the 10th rejects a start on the 9th.
			if("startDate".equals(attrName)){
				Date dueDate = (Date)object.getProperty("dueDate");
				if(dueDate==null) return new ValidationResult();
				if(value instanceof Date &&  value != null){
					if(((Date)value).after(dueDate))
						return new ValidationResult("taskobject.date.incorrect.sequence");
					else{
						Collection predecessors = object.getObjectsByRelation(
								TASK_DEPENDENCY, PREDECESSOR);
						if(predecessors!=null){
							for(Object rObject:predecessors){
								if(rObject instanceof BObject){
									Date dateValue = (Date)((BObject)rObject).getProperty("dueDate");
									if(dateValue != null && ((Date)value).before(dateValue)){
										return new ValidationResult(
											"taskobject.date.incorrect.related.sequence");
									}
								}
							}
						}
					}
				}
			}
			// Compared only with the task's own startDate; before is strict, so a due date equal
			// to the start passes.
			if("dueDate".equals(attrName)){
				Date startDate = (Date)object.getProperty("startDate");
				if(startDate==null) return new ValidationResult();
				if(value instanceof Date &&  value != null && 
						((Date)value).before(startDate))
					return new ValidationResult("taskobject.date.incorrect.sequence");
			}
			// Same rules as startDate, using the startTime and dueTime properties of the task and
			// its predecessors.
			if("startTime".equals(attrName)){
				Date dueTime = (Date)object.getProperty("dueTime");
				if(dueTime==null) return new ValidationResult();
				if(value instanceof Date &&  value != null){
					if(((Date)value).after(dueTime))
						return new ValidationResult("taskobject.date.incorrect.sequence");
					else{
						Collection predecessors = object.getObjectsByRelation(
								TASK_DEPENDENCY, PREDECESSOR);
						if(predecessors!=null){
							for(Object rObject:predecessors){
								if(rObject instanceof BObject){
									Date dateValue = (Date)((BObject)rObject).getProperty("dueTime");
									if(dateValue != null && ((Date)value).before(dateValue)){
										return new ValidationResult(
											"taskobject.date.incorrect.related.sequence");
									}
								}
							}
						}
					}
				}
			}
			// Mirrors the dueDate check, against the task's startTime.
			if("dueTime".equals(attrName)){
				Date startDate = (Date)object.getProperty("startTime");
				if(startDate==null) return new ValidationResult();
				if(value instanceof Date &&  value != null && 
					((Date)value).before(startDate))
					return new ValidationResult("taskobject.date.incorrect.sequence");
			}
			return new ValidationResult();
		}
		return new ValidationResult("taskobject.attribute.is.null");
	}

	/**
	 * Stops at the first failing attribute, in the order the class descriptor lists them.
	 */
	public ValidationResult isObjectValid(IObject object) {
	if(object==null) return new ValidationResult("taskobject.is.null");
		IAttributeDescriptor[] attrDescriptors = 
			object.getClassDescriptor().getAttributes();
		for(IAttributeDescriptor attr:attrDescriptors){
			ValidationResult vrAttr = this.isAttributeValid(attr, 
					object.getProperty(attr.getName()));
			if(!vrAttr.isOk()){
				return vrAttr;
			}
		}
		return new ValidationResult();
	}
	
	
	/**
	 * A closed status rejects even the creator; then the creator, a manager-group member, or a
	 * matching or "-1" assignee is allowed, and any other case, including a non-BObject, gets
	 * unrecognized.object.type.
	 */
	public ValidationResult isEditingAllowed(IObject object) {
		if(object==null) return new ValidationResult("taskobject.is.null");
		if(object instanceof BObject){
			BObject bOb = (BObject)object;
			Object status = object.getProperty(STATUS);
			if(status!=null){
				// The status property is cast to IEnumValue and compared by name.
				if(CLOSED.equals(((IEnumValue)status).getName()))
					return new ValidationResult("taskobject.is.already.closed");
			}
			// The current account's id, compared against the creator, manager users and assignee.
			String accountId = Personal.getAccount().getAccountId();
			//Creator is always allowed to change task.
			if(bOb.getCreatedBy()!=null && 
					accountId.equals(bOb.getCreatedBy().getAccountId())) 
				return new ValidationResult();
			
			
			//Members of the manager user group are allowed to change task.
			for(Object u:bOb.getConnection().getDynamicSpace().getManagerUserGroup().getUsers()){
				if(u instanceof User && ((User)u).getAccountId().equals(accountId))
					return new ValidationResult();
				
			}
			String assignedTo = (String)object.getProperty(ASSIGNED_TO);
			// && binds tighter than ||: allowed when assignedTo equals the account id, or when it
			// is non-null and "-1".
			if(accountId.equals(assignedTo)|| assignedTo!=null && 
					assignedTo.equals("-1")){
				return new ValidationResult();
			}
			
		}
		return new ValidationResult("taskobject.unrecognized.object.type");
	}

	public ValidationResult isRelationAllowed(IObject object, IObject relatedObject,
			String relationName, String roleName) {
		if(object==null || relatedObject==null) {
			return new ValidationResult("taskobject.is.null");
		}
		if(relationName==null || roleName ==null){
			return new ValidationResult("taskobject.is.null");
		}
		// When the role is dependent, the link is refused if relatedObject is reachable from
		// object via dependent links; otherwise the direction is reversed.
		boolean isPredecessor = false;
		if(DEPENDENT.equals(roleName))
			isPredecessor = lookUpCyclicDependcy(object, relatedObject);
		else 
			isPredecessor = lookUpCyclicDependcy(relatedObject, 
					object);
		if(isPredecessor){
			return new ValidationResult("taskobject.connection.isnot.allowed");
		}
		return new ValidationResult();
		
	}
	
	/**
	 * Depth-first walk over TaskDependency 'dependent' links; true when target is start or reachable
	 * from it. Relies on the stored links being acyclic, which isRelationAllowed keeps.
	 */
	private boolean lookUpCyclicDependcy(IObject start, IObject target){
		// Equality counts as reachable, so linking a task to itself is refused.
		if(start.equals(target)) return true;
		else{
			Collection deps = start.getObjectsByRelation(
					TASK_DEPENDENCY, DEPENDENT);
			// A null relation collection ends this branch with false.
			if(deps != null){
				for(Object o:deps){
					if(o instanceof IObject &&
							lookUpCyclicDependcy((IObject)o, target)) return true;
				}
			} 
			else return false;
		}
		return false;
	}
}
