/*
 * Extends the event-manager contract with registering and unregistering replica handlers, and with
 * a replica-state update that can fail with SQLException.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.dispatch.IEventManager;

import java.sql.SQLException;

public interface IReplicaManager extends IEventManager {

    public void register(IReplicaHandler handler);
    
    public void unregister(IReplicaHandler handler);
    
    public void updateReplicaState(ReplicaInfo ri, boolean state) throws SQLException;
}
