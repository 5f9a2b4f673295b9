package com.belmemex.workplace.ui.contacts;

import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * The Class DefaultTabFolderDecorator.
 */
public class DefaultTabFolderDecorator implements ITabFolderDecorator {

	/** The builders. */
	private List<ITabBuilder> builders;

	/** The folder. */
	private CTabFolder folder;

	/**
	 * Gets the builders.
	 * 
	 * @return the builders
	 */
	public List<ITabBuilder> getBuilders() {
		return builders;
	}

	/**
	 * Instantiates a new default tab folder decorator.
	 * 
	 * @param list
	 *            the list
	 */
	public DefaultTabFolderDecorator(List<ITabBuilder> list) {
		this.builders = list;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ITabFolderDecorator#decorateTabFolder(org.eclipse.swt.custom.CTabFolder)
	 */
	public Composite decorateTabFolder(CTabFolder tabFolder) {
		this.folder = tabFolder;
		if (this.builders != null) {
			for (ITabBuilder builder : builders) {
				CTabItem ti;
				// A builder that throws is reported and skipped, so the other tabs are still
				// built.
				try {
					ti = builder.buildTab(tabFolder);
					// The builder is stored on its tab item; getActiveTab reads it back from
					// there.
					ti.setData(builder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!builders.isEmpty()) {
				// Selects the first tab when any builders were given.
				tabFolder.setSelection(0);
			}
		}
		return tabFolder;
	}

	/**
	 * Gets the active tab.
	 * 
	 * @return the active tab
	 */
	public ITabBuilder getActiveTab() {
		// decorateTabFolder must run first, since it sets folder. A selected item without a
		// builder gives null.
		Object obj = folder.getSelection().getData();
		if (obj instanceof ITabBuilder) {
			return (ITabBuilder) obj;
		}
		return null;
	}
}
