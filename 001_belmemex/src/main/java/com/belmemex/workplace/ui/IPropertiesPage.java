package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Defines functionality a properties page for a space must implement.
 */
public interface IPropertiesPage {
    
    /**
     * Is called after creation of the properties page.
     * @param spaceAdapter the space adapter the properties relates to
     */
    void init(IDynamicSpaceAdapter spaceAdapter);
    
    /** 
     * Is called to create the embedded area of the properties page.
     * @param parent parent composite
     * @return composite of the page area
     */
    Control createPageArea(Composite parent);

    /**
     * Is called when the selection changes.
     * @param selection the new selection
     */
    void setSelection(IStructuredSelection selection);
    
    /** Disposes the properties page */
    void dispose();
    
}
