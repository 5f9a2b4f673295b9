package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * The Class DefaultTabBuilder.
 */
public class DefaultTabBuilder extends AbstractTabBuilder {

	/** The property getter. */
	protected IBundlePropertiesGetter propertyGetter;

	/** The listeners. */
	List<IActionAvailabilityListener> listeners;

	/**
	 * Instantiates a new default tab builder.
	 * 
	 * @param aLabel
	 *            the a label
	 * @param anImage
	 *            the an image
	 */
	public DefaultTabBuilder(String aLabel, Image anImage) {
		// Error texts come from the bundle named after IActionTabBuilder.
		super(aLabel, anImage);
		this.propertyGetter = new DefaultBundlePropertiesGetter(
				IActionTabBuilder.class.getName());
		this.listeners = new ArrayList<IActionAvailabilityListener>();
	}

	/**
	 * Checks if is action available.
	 * 
	 * @return true, if is action available
	 */
	public boolean isActionAvailable() {
		// By default the action is never available; subclasses with a real action override this
		// and performAction.
		return false;
	}

	/**
	 * Perform action.
	 * 
	 * @return true, if successful
	 */
	public boolean performAction() {
		return false;
	}

	/**
	 * Adds the action availability listener.
	 * 
	 * @param listner
	 *            the listner
	 */
	public void addActionAvailabilityListener(IActionAvailabilityListener listner) {
		// Listeners are kept in a list, so adding the same one twice notifies it twice.
		this.listeners.add(listner);
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.AbstractTabBuilder#createTabControl(org.eclipse.swt.widgets.Composite)
	 */
	Composite createTabControl(Composite parent) {
		// The tab's composite fills and grabs space in both directions.
		Composite customControl = new Composite(parent, SWT.NONE);
		customControl.setLayout(new GridLayout());
		GridData customControlData = GridDataFactory.fillDefaults().grab(true,
				true).create();
		customControl.setLayoutData(customControlData);
		return customControl;
	}

	/**
	 * Notify action availability listeners.
	 */
	public void notifyActionAvailabilityListeners() {
		if (this.listeners != null) {
			// Availability is read once, and every listener gets the same value with null data.
			boolean isAvailable = isActionAvailable();
			for (IActionAvailabilityListener listener : listeners) {
				listener.availabilityChanged(new DefaultActionAvailabilityEvent(
						isAvailable, null));
			}
		}
	}

	/**
	 * Gets the error title.
	 * 
	 * @return the error title
	 */
	public String getErrorTitle() {
		return propertyGetter
				.getBundleProperty("action.invite.failure.title");
	}

	/**
	 * Gets the error message.
	 * 
	 * @return the error message
	 */
	public String getErrorMessage() {
		return propertyGetter
				.getBundleProperty("action.invite.failure.message");
	}
}
