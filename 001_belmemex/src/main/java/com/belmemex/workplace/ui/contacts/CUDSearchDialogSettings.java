/*
 * Supplies the texts and icons of the user search dialog from three sources. Labels and some
 * column headers are plugin resource strings, and the arrow icons come from UI property keys
 * resolved through ImageFactory. The remaining column headers are captions from the connection's
 * resource factory, keyed by Account field names.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IStringResourceFactory;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.resource.ImageDescriptor;

public class CUDSearchDialogSettings implements ICUDSearchDialogSettings {
	/**
	 * Static and reassigned by every constructor call, so all instances share the factory of the
	 * most recently created one. The caption methods need at least one instance to have been
	 * built.
	 */
	private static IStringResourceFactory resourceFactory;

	public CUDSearchDialogSettings() {
		resourceFactory = Personal.getConnection().getResourceFactory();
	}

	public String getAdvancedSearchText() {
		return WorkplacePlugin.getResourceString("SearchUserDialog.advanced.show");
	}

	public ImageDescriptor getDownArrowImage() {
		return ImageFactory.getImageDescriptor(UIPropertiesHelper
				.getProperty("search.advanced.arrow.down"));
	}

	public ImageDescriptor getRightArrowImage() {
		return ImageFactory.getImageDescriptor(UIPropertiesHelper
				.getProperty("search.advanced.arrow.right"));
	}

	public String getSearchButtonText() {
		return WorkplacePlugin.getResourceString("SearchUsersDialog.search.label");
	}

	public String getSearchLabelText() {
		// The leading newline puts an empty line above the label text.
		return "\n" + WorkplacePlugin.getResourceString("SearchUsersDialog.searchDataPanel.label");
	}

	public String getFullNameColumnHeaderText() {
		return resourceFactory.getCaption(Account.class, "fullName");
	}

	public String getCityNameColumnHeaderText() {
		return resourceFactory.getCaption(Account.class, "city");
	}

	public String getCompanyNameColumnHeaderText() {
		return resourceFactory.getCaption(Account.class, "company");
	}

	public String getTitleNameColumnHeaderText() {
		return resourceFactory.getCaption(Account.class, "title");
	}

	public String getBelmemexNameColumnHeaderText() {
		return WorkplacePlugin.getResourceString("SearchUsersDialog.column.BelmemexName");
	}

	public String getCountryColumnHeaderText() {
		return WorkplacePlugin.getResourceString("SearchUsersDialog.column.country");
	}

	public String getSearchNumberLabelText() {
		return WorkplacePlugin.getResourceString("SearchUserDialog.number.label");
	}
}
