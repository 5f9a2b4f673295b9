package com.belmemex.objectmanager;

import com.belmemex.models.base.BObject;

import java.util.Date;

/**
 * Factory that creates and returns instance of objects validator.
 *
 */
public class ObjectValidatorFactory {
	/**
	 * One validator instance is shared by every task.
	 */
	private static TaskAttributesValidator taskAttrValidator =
		new TaskAttributesValidator();
	public static final String TASK_FORM = "EditTaskForm";

	/**
	 * Create instance of  IObjectValidator; returns null if there is
	 * no validator for the object.
	 */
	public static IObjectValidator createValidator(IObject obj){
		// Tasks are matched by a class name ending in '.Task' within the BObject hierarchy,
		// whatever the package.
		if(obj instanceof BObject &&
				obj.getClass().getName().endsWith(".Task")) {
			return taskAttrValidator;
		}
		return null;
	}
	
	static class TaskAttributesValidator implements IObjectValidator{


		/** 
		 * TaskAttributesValidator#Serial Version Id
		 */
		private static final long serialVersionUID = 3850791553020852513L;

		public synchronized boolean isValid(IObject vo) {
			Date startDate = (Date)vo.getProperty("startDate");
			Date dueDate = (Date)vo.getProperty("dueDate");
			// A missing start or due date is not an error, and equal dates pass.
			if(startDate != null && dueDate != null && startDate.after(dueDate)) {
				return false;
			}
			return true;
		}

		public ValidationResult validate(IObject vo) {
			return null;
		}
		
	}
	
}
