/*
 * Replicable command that carries only the id of a global space. prepare writes nothing, and run
 * looks up the matching global space adapter through SpacesService and deletes it, or logs a
 * warning when no adapter has that id.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.repository.ObjectId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * DeleteGlobalSpaceCommand will be spread over all DS.
 */
public class DeleteGlobalSpaceCommand implements IReplicableCommand {

    private static final long serialVersionUID = 3921029770523916703L;

    private static final Log log = LogService.getLog(DeleteGlobalSpaceCommand.class);

    /**
     * Global Space Id to be deleted.
     */
    private ObjectId globalSpaceId;

    /**
     * The id is taken from the GlobalSpaceInfo at construction, and the info object itself is not
     * kept.
     */
    public DeleteGlobalSpaceCommand(GlobalSpaceInfo globalSpaceInfo) {
        this.globalSpaceId = globalSpaceInfo.getId();
    }

    public void prepare(ObjectOutputStream out) throws IOException {
    }

    public void run(ObjectInputStream in) throws IOException {
        // Unlike the dynamic space command, the lookup here takes the ObjectId itself rather than
        // its string form.
        IGlobalSpaceAdapter adapter = SpacesService.getInstance().getGlobalSpaceAdapterById(globalSpaceId);
        if(adapter!=null){
            adapter.delete(false);
        } else {
            log.warn("Can not find GS Adapter by Id = " + globalSpaceId.toString());
        }
    }
}
