/*
 * Rebuilds a dynamic space element from a saved memento by reading its "DS_ID" string and asking
 * the SpacesService singleton for the matching adapter.
 */
package com.belmemex.workplace.ui.elementFactories;

import com.belmemex.workplace.services.SpacesService;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Creates the DynamicSpace element
 *
 *
 */
public class DSFactory implements IElementFactory
{
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        return SpacesService.getInstance().getDynamicSpaceAdapterById(memento.getString("DS_ID"));
    }

}
