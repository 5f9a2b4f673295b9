/*
 * Supplies fixed English texts for the search dialog's labels, button, advanced-search toggle and
 * result table column headers. Each getter returns a constant, so every dialog that uses these
 * settings shows the same wording whatever the locale.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * The Class DefaultCUDSearchDialogSettings.
 */
public class DefaultCUDSearchDialogSettings implements
		ICUDSearchDialogSettings {

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getBelmemexNameColumnHeaderText()
	 */
	public String getBelmemexNameColumnHeaderText() {
		return "Belmemex Name";
	}
	
	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getAdvancedSearchText()
	 */
	public String getAdvancedSearchText() {
		return "Advanced Search";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getDownArrowImage()
	 */
	public ImageDescriptor getDownArrowImage() {
		// No down-arrow image is supplied, so a caller must cope with a null descriptor, for
		// example by showing text only.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getRightArrowImage()
	 */
	public ImageDescriptor getRightArrowImage() {
		// Also null, so neither arrow state of the advanced-search toggle has an image by default.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getSearchButtonText()
	 */
	public String getSearchButtonText() {
		return "Search";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getSearchLabelText()
	 */
	public String getSearchLabelText() {
		// The search label and the search button both read "Search", because the two getters
		// return the same constant text.
		return "Search";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getFullNameColumnHeaderText()
	 */
	public String getFullNameColumnHeaderText() {
		return "Full Name";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getCityNameColumnHeaderText()
	 */
	public String getCityNameColumnHeaderText() {
		return "City";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getCompanyNameColumnHeaderText()
	 */
	public String getCompanyNameColumnHeaderText() {
		return "Company";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getTitleNameColumnHeaderText()
	 */
	public String getTitleNameColumnHeaderText() {
		return "Title";
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.ICUDSearchDialogSettings#getCountryColumnHeaderText()
	 */
	public String getCountryColumnHeaderText() {
		return "Country";
	}

    /**
     * A constant like the others, so the total-users label text is also fixed.
     */
    public String getSearchNumberLabelText() {
        return "Total Users";
    }
}
