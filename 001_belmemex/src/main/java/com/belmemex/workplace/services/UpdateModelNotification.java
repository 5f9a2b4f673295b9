package com.belmemex.workplace.services;

import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.ui.WorkplacePlugin;

/**
 * Local notification that a new model package arrived for a global space. It carries the model
 * bytes and the global space id; {@link UpdateModelNotificationService} deploys the model once the
 * user opens the notification.
 */
public class UpdateModelNotification extends LocalNotification {

	private static final long serialVersionUID = 4076180512347769934L;

	/**
	 * The model package.
	 */
	private byte[] modelBinary;

	/**
	 * Id of the global space to update. The adapter itself is not kept, because notifications are
	 * serialized into the personal database.
	 */
	private ObjectId globalSpaceId;

	/**
	 * Creates the notification.
	 * 
	 * @param modelBinary
	 *            the model package
	 * @param gsAdapter
	 *            the global space to update
	 */
	public UpdateModelNotification(byte[] modelBinary, IGlobalSpaceAdapter gsAdapter) {
		super(UpdateModelNotificationService.ID);
		this.modelBinary = modelBinary;
		this.globalSpaceId = gsAdapter.getGlobalSpaceInfo().getId();
		setMessage(WorkplacePlugin.getResourceString("UpdateModelNotification.message", //$NON-NLS-1$
				new String[] { gsAdapter.getGlobalSpaceInfo().getName() }));
	}

	/**
	 * Returns the model package.
	 * 
	 * @return the model bytes
	 */
	public byte[] getModelBinary() {
		return modelBinary;
	}

	/**
	 * Returns the id of the global space to update.
	 * 
	 * @return the global space id
	 */
	public ObjectId getGlobalSpaceId() {
		return globalSpaceId;
	}
}
