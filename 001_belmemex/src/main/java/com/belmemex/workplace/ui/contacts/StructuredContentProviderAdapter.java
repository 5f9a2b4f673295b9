package com.belmemex.workplace.ui.contacts;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Adapter implementation of {@link IStructuredContentProvider}. By default the
 * elements are those of an array or collection input, all other methods do nothing.
 *
 */
public abstract class StructuredContentProviderAdapter implements IStructuredContentProvider {

    @Override
    public Object[] getElements(final Object inputElement) {
        // An array input is shown as it is, a collection by its elements; any other input
        // gives an empty table.
        if (inputElement instanceof Object[]) {
            return (Object[]) inputElement;
        }
        if (inputElement instanceof Collection<?>) {
            return ((Collection<?>) inputElement).toArray();
        }
        return new Object[0];
    }

    @Override
    public void dispose() {
        // do nothing, adapter implementation
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // do nothing, adapter implementation
    }
}
