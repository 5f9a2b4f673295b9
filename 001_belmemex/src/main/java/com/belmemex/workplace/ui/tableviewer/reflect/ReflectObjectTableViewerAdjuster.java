package com.belmemex.workplace.ui.tableviewer.reflect;

import com.belmemex.workplace.ui.tableviewer.AbstractTableViewerAdjuster;
import com.belmemex.workplace.ui.tableviewer.ITableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.ReflectObject;

import org.eclipse.jface.viewers.TableViewer;

/**
 * Implements the setting of up an associated viewer.
 */
public class ReflectObjectTableViewerAdjuster extends AbstractTableViewerAdjuster {

	/**
	 * base class which fields will be imported to table view
	 */
	private Class<? extends ReflectObject> baseClass;
	/**
	 * indicate, should table have header
	 */
	private boolean isHeaderVisible;

	/**
	 * The one-argument constructor shows the header.
	 */
	public ReflectObjectTableViewerAdjuster(Class<? extends ReflectObject> baseClass) {

		this(baseClass, true);
	}

	public ReflectObjectTableViewerAdjuster(Class<? extends ReflectObject> baseClass, boolean headerVisible) {

		this.baseClass = baseClass;
		this.isHeaderVisible = headerVisible;
	}

	/**
	 * Returns {@link ITableViewerConfigurator} specific for {@link ReflectObject} based model
	 */
	public ITableViewerConfigurator getTableConfigurator(TableViewer viewer) {

		// Each call creates a new configurator for the given viewer, so configurators are not
		// shared between viewers.
		return new ReflectObjectTableViewerConfigurator(viewer, baseClass);
	}

	/**
	 * Returns {@link isHeaderVisible} field value, supposed that header should be visible by default
	 */
	@Override
	public boolean isHeaderVisible() {

		return isHeaderVisible;
	}

}
