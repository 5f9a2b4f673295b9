/*
 * Replicable command that carries only the id of a dynamic space. prepare writes nothing and run
 * reads nothing from its stream. On the peer that runs it, the adapter is looked up through
 * SpacesService and deleted through its global space adapter, and an unknown id is only logged as
 * a warning.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.ObjectId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * DeleteDynamicSpaceCommand will be spread over all DS.
 */
public class DeleteDynamicSpaceCommand implements IReplicableCommand {

    private static final long serialVersionUID = 7283600645592841476L;

    private static final Log log = LogService.getLog(DeleteDynamicSpaceCommand.class);

    /**
     * Dynamic Space Id to be deleted.
     */
    private ObjectId dynamicSpaceId;

    /**
     * The id is read at construction, so the adapter passed in must already have a dynamic space.
     */
    public DeleteDynamicSpaceCommand(IDynamicSpaceAdapter dsAdapter) {
        this.dynamicSpaceId = dsAdapter.getDynamicSpace().getId();
    }

    public void prepare(ObjectOutputStream out) throws IOException {
    }

    public void run(ObjectInputStream in) throws IOException {
         // Lookup is by the id's string form.
         IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(dynamicSpaceId.toString());
        if(adapter!=null){
            adapter.getGlobalSpaceAdapter().deleteDS(adapter, false);
        } else {
            log.warn("Can not find DS Adapter by Id = " + dynamicSpaceId.toString());
        }
    }
}
