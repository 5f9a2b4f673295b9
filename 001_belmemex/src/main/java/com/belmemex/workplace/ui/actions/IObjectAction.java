/*
 * Defines an object action as a delegate with an id, label, tooltip, description and image
 * descriptor, each exposed through a getter and setter pair, plus an enablement check that
 * receives the content provider and the current structured selection.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public interface IObjectAction extends IObjectActionDelegate {

    String  getId();
    void    setId(String id);
    String  getText();
    void    setText(String id);
    String  getToolTipText();
    void    setToolTipText(String toolTipText);
    String  getDescription();
    void    setDescription(String description);
    ImageDescriptor getImageDescriptor();
    void    setImageDescriptor(ImageDescriptor descriptor);
    boolean isEnabled(IObjectsContentProvider factory, IStructuredSelection selection);
}
