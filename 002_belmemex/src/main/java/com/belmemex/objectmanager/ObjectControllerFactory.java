package com.belmemex.objectmanager;

import com.belmemex.models.base.BObject;

/**
 * Creates object controllers.
 */
public class ObjectControllerFactory {
    private static ObjectControllerFactory instance = null;

    /**
     * Private, so instances come only from getInstance().
     */
    private ObjectControllerFactory() {
    }

    /**
     * Method returns single instance of object controller factory.
     * @return unique instance of ObjectControllerFactory.
     */
    public static ObjectControllerFactory getInstance() {
        // The instance is created lazily on the first call.
        if (instance == null) {
            instance = new ObjectControllerFactory();
        }
        return instance;
    }

    /**
     * Method returns object controller for the specified entity.
     * @return controller initialized by specified entity, or null if there is none.
     */
    public IObjectController getObjectController(IObject object) {
    	IObjectController controller = null;
    	if (object instanceof BObject){
		    String clsName = object.getClass().getName();		
	        // Only BObject instances whose runtime class name ends in ".Task" get a controller;
	        // all others get null. "x.Task" matches, "x.SubTask" does not.
	        if (clsName.endsWith(".Task"))
	    		controller = new TaskController(object,ObjectValidatorFactory.createValidator(object));
    	}
        return controller;
    }
}
