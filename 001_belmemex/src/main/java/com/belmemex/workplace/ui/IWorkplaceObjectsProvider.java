package com.belmemex.workplace.ui;

import com.belmemex.objectmanager.IObject;

import java.util.List;

/**
 * Provides the objects of all dynamic spaces of the workplace.
 */
public interface IWorkplaceObjectsProvider {

    /**
     * Returns the objects of every dynamic space of the workplace.
     * @return the objects of all spaces, empty if there are none
     */
    List<IObject> getObjectsFromAllDynamicSpaces();

}
