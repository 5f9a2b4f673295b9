/*
 * Snapshots a global space's deployment package into a byte array at construction, then on run
 * finds the global space adapter by the stored id and registers an update-model notification
 * holding those bytes. prepare writes nothing, so run uses only fields set in the constructor.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.notification.NotificationServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DeployModelCommand implements IReplicableCommand {
	private static final long serialVersionUID = -6401063712398430336L;

	private static final Log log = LogService.getLog(DeployModelCommand.class);
	
	private byte modelBinary[];
	
	private ObjectId gsId;
	/**
	 * @param gsInfo
	 */
	public DeployModelCommand(GlobalSpaceInfo gsInfo) {
		if (gsInfo == null)
			throw new IllegalArgumentException();
		this.gsId = gsInfo.getId();
		try {

			InputStream is = gsInfo.getDeploymentPackage().getInputStream();
			if (is != null) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					LongBinaryItem.copy(is, bos);
					// If the package gives no input stream, modelBinary stays null and run passes
					// that null on.
					modelBinary = bos.toByteArray();
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {
			// IO failures become unchecked so the constructor declares no exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */

	public void prepare(ObjectOutputStream dos) throws IOException {
	}

	/**
	 * {@inheritDoc}
	 */

	public void run(ObjectInputStream dis) throws IOException {

		final IGlobalSpaceAdapter gs = SpacesService.getInstance()
				.getGlobalSpaceAdapterById(gsId);
		if (gs != null) {
			NotificationServer.getInstance()
					.registerNotification(new UpdateModelNotification(modelBinary, gs));
			
		} else
			log.warn("Can not find GS Adapter by Id = " + gsId.toString());

	}

}
