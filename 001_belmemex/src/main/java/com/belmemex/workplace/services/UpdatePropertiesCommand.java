/*
 * Captures the identifier, name, description and owner full name of a global space when
 * constructed and, when run, reapplies them to the global space found by that identifier. The
 * stream arguments are not used: prepare writes nothing and run reads nothing, so the captured
 * fields carry all the data.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.repository.ObjectId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UpdatePropertiesCommand implements IReplicableCommand {
	private static final long serialVersionUID = -1766095773973434991L;

	private static final Log log = LogService.getLog(UpdatePropertiesCommand.class);
	
	// fields data
	private ObjectId globalSpaceId;
	private String name;
	private String description;
	private String ownerFullName;
	
	/**
	 * Reads the four values once; a null gsInfo throws NullPointerException.
	 */
	public UpdatePropertiesCommand(GlobalSpaceInfo gsInfo) {
		this.globalSpaceId 	= gsInfo.getId();
		this.name 			= gsInfo.getName();
		this.description 	= gsInfo.getDescription();
		this.ownerFullName 	= gsInfo.getOwnerFullName();
	}
	
	@Override
	public void prepare(ObjectOutputStream stream) throws IOException {
		// nothing to prepare
	}

	@Override
	public void run(ObjectInputStream stream) throws IOException {
    	IGlobalSpaceAdapter gsAdapter = SpacesService.getInstance().getGlobalSpaceAdapterById(this.globalSpaceId);
    	if(gsAdapter != null) {
    		// Arguments go in the order owner, name, description, which differs from the field
    		// order; when no adapter matches, the command only logs a warning.
    		gsAdapter.setGlobalSpaceProperties(this.ownerFullName, this.name, this.description, false);
    	} else {
			log.warn("Can not find GS Adapter by Id = " + //$NON-NLS-1$
					this.globalSpaceId.toString());
    	}
	}
}
