package com.belmemex.workplace.ui.actions;

import org.eclipse.jface.action.Action;

/**
 * Base class of the object navigator actions. The id, labels and image come from Action;
 * subclasses supply run and isEnabled for a content provider and a selection.
 */
public abstract class ObjectAction extends Action implements IObjectAction {

    public ObjectAction() {
        super();
    }

}
