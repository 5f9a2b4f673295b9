/*
 * Builds one tab of a CTabFolder: buildTab creates the tab item with its label and icon, wraps a
 * grid-laid composite around whatever the subclass's createTabControl adds, and makes that
 * composite the tab's control. The built item is kept in tabItem for subclasses in this package.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractTabBuilder implements IActionTabBuilder {

	private static final int ICON_WIDTH_GAP = 10;

	private String name;
	private Image image;
	/**
	 * Set by buildTab; it stays null until the tab has been built.
	 */
	CTabItem tabItem;

	AbstractTabBuilder(String name, Image image) {
		this.name = name;
		this.image = image;
	}

	public CTabItem buildTab(CTabFolder tabFolder) {
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText(name);
		item.setImage(image);
		tabItem = item;
		Composite tabComposite = new Composite(tabFolder, SWT.NONE);
		GridLayout tabCompositeLayout = new GridLayout();
		tabCompositeLayout.marginWidth = 20;
		tabComposite.setLayout(tabCompositeLayout);
		tabComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.create());
		createTabControl(tabComposite);
		item.setControl(tabComposite);

		return item;
	}

	public void refresh() {
	}

	abstract Composite createTabControl(Composite tabComposite);
}
