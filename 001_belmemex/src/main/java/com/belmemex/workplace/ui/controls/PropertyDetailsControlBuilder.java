/*
 * Shows provider details in a table viewer instead of a text widget, with the composite from
 * buildControl as its parent. The first rebuild creates the table through a
 * TableViewerControlBuilder whose adjuster supplies a key/value property configurator. Every later
 * rebuild only passes the provider collection to that builder as new input, so the table is built
 * once.
 */
package com.belmemex.workplace.ui.controls;

import com.belmemex.workplace.ui.tableviewer.AbstractTableViewerAdjuster;
import com.belmemex.workplace.ui.tableviewer.IDetailsProvider;
import com.belmemex.workplace.ui.tableviewer.ITableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.ITableViewerControlBuilder;
import com.belmemex.workplace.ui.tableviewer.PropertyKeyValueObjectTableConfiguratorAdapter;
import com.belmemex.workplace.ui.tableviewer.TableViewerControlBuilder;

import java.util.Collection;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;

public class PropertyDetailsControlBuilder extends DetailsControlBuilder{
	
	private ITableViewerControlBuilder detailsViewerBuilder;

	@Override
	protected void rebuildDetailsArea(Composite parent, Collection<? extends IDetailsProvider> detailsProviders) {
		// There is no empty-collection message here; null or empty collections go straight to the
		// viewer as input.
		if (detailsViewerBuilder == null){
			detailsViewerBuilder = buildDetailsTableViewer(parent, detailsProviders);
		}else{
			detailsViewerBuilder.setInput(detailsProviders);
		}		
	}

	private ITableViewerControlBuilder buildDetailsTableViewer(Composite parent, Collection<? extends IDetailsProvider> detailsProviders) {
		ITableViewerControlBuilder controlBuilder = new TableViewerControlBuilder(new AbstractTableViewerAdjuster(){
			@Override
			public ITableViewerConfigurator getTableConfigurator(TableViewer tableViewer){
				return new PropertyKeyValueObjectTableConfiguratorAdapter(tableViewer);
			}
		});
		controlBuilder.buildControl(parent);
		return controlBuilder;
	}

}
