package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Adapter implementation of {@link ITableLabelProvider}. Default images and
 * texts will be empty, all other methods do nothing.
 *
 */
public abstract class TableLabelProviderAdapter implements ITableLabelProvider, ITableColorProvider {

    @Override
    public Image getColumnImage(final Object element, final int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(final Object element, final int columnIndex) {
        return "";
    }

    @Override
    public void addListener(final ILabelProviderListener listener) {
        // do nothing, adapter implementation
    }

    @Override
    public void dispose() {
        // do nothing, adapter implementation
    }

    @Override
    public boolean isLabelProperty(final Object element, final String property) {
        return false;
    }

    @Override
    public void removeListener(final ILabelProviderListener listener) {
        // do nothing, adapter implementation
    }

    @Override
    public Color getBackground(final Object element, final int columnIndex) {
        // null makes the viewer use the default background.
        return null;
    }

    @Override
    public Color getForeground(final Object element, final int columnIndex) {
        // null makes the viewer use the default foreground.
        return null;
    }
}
