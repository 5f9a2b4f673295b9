/*
 * Replicable command that copies a whole dynamic space to another peer. On the sending side
 * prepare writes a FetchInfo header and then dumps the space's connection onto the stream. On the
 * receiving side run reads the header back, finds the local global space with the same id and
 * builds the dynamic space from the rest of the stream. Both sides must keep this header-then-dump
 * order.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.objectmanager.ojb.DamagedObjectsException;
import com.belmemex.workplace.services.fetch.FetchInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class InstallDynamicSpaceCommand implements IReplicableCommand {

	private static final long serialVersionUID = 3241420443704920890L;

	private final static Log log = LogService.getLog(InstallDynamicSpaceCommand.class);
	
	/**
	 * Being transient, the adapter is not serialized and is null in a deserialized copy, so run
	 * works only from the stream.
	 */
	private final transient IDynamicSpaceAdapter adapter;
	
	public InstallDynamicSpaceCommand(IDynamicSpaceAdapter adapter) {
		if (adapter == null) {
			throw new IllegalArgumentException();
		}
		this.adapter = adapter;
	}

	public void prepare(ObjectOutputStream outStream) throws IOException {
		outStream.writeObject(new FetchInfo(adapter.getDynamicSpace(), adapter.getGlobalSpaceAdapter().getGlobalSpaceInfo()));
		try {
			adapter.getConnection().dump(outStream);
		}
		catch (DamagedObjectsException e) {
			if (log.isDebugEnabled()) {
				log.error("Could not prepare space:\n" + e);				
			} else {
				e.printStackTrace();
			}
			// Damaged objects are turned into an IOException so the caller of prepare sees one
			// failure type.
			throw new IOException("Could not prepare space", e);
		}
	}

	public void run(ObjectInputStream inStream) throws IOException {
		try {
			// This cast must match the FetchInfo written first by prepare.
			FetchInfo fetchInfo = (FetchInfo)inStream.readObject();
			if(log.isDebugEnabled()){
				log.debug("DynamicSpace = " + fetchInfo.getName());
				log.debug("DomainId = "+ fetchInfo.getDomainId());				
			}
			
			IGlobalSpaceAdapter globalSpaceAdapter = SpacesService.getInstance().getGlobalSpaceAdapterById(fetchInfo.getGlobalSpaceId());
			if(globalSpaceAdapter != null){
				globalSpaceAdapter.createDynamicSpace(fetchInfo.getName(),fetchInfo.getDescription(), 
					fetchInfo.getDomainId(), inStream);			
			}
			else{
				// The packet is dropped and the rest of the stream is left unread.
				log.warn("Can not find global space to apply incoming fetch packet");
			}
			
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
