package com.belmemex.objectmanager;

/**
 * This class provide default implemenation for event listener interface.
 * User defined listener may directly extend this class, replacing only event processing methods.
 */
public class ObjectChangeListenerAdapter implements IObjectChangeListener {

/**
 * Both handlers ignore the event, so subclasses override only the one they need.
 */
public void processAfterChanged(ObjectAfterChangeEvent event) {
	//skip event
}

public void processBeforeChanging(ObjectBeforeChangeEvent event) {
	//skip event
}

}
