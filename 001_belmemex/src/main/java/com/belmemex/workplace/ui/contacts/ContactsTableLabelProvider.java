package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.impl.IContactStatusImageProvider;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * The Class ContactsTableLabelProvider.
 */
public class ContactsTableLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	/** The dialog controller. */
	private IContactStatusImageProvider controller;

	/** The Constant UNKNOWN_USER. */
	private static final String UNKNOWN_USER = "Former Contact";

	/**
	 * Instantiates a new contacts table label provider.
	 * 
	 * @param aDialogController
	 *            the a dialog controller
	 */
	public ContactsTableLabelProvider(IContactStatusImageProvider aDialogController) {
		// Stores the image provider; it may be null, in which case no status images are shown.
		super();
		this.controller=aDialogController;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang
	 * .Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		String fn = "";
		// Only column 1 has text; every other column and any non-UserVO element get an empty
		// string, never null.
		if (columnIndex == 1 && element instanceof UserVO) {
			fn = ((UserVO) element).getFullName();
			// A user with no full name is shown as "Former Contact".
			fn = (fn != null) ? fn : UNKNOWN_USER;
		} 
		return fn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang
	 * .Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		// Only column 0 shows an image, chosen by the user's status code.
		if (columnIndex == 0 && element instanceof UserVO) {
			int status = ((UserVO) element).getStatus();
			// With no provider there is no image; null leaves the cell without an icon.
			if(controller != null)
				return controller.getStatusImageByStatus(status);
		}
		return null;
	}

}
