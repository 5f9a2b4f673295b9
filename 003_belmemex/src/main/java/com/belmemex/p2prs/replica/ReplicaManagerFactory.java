/*
 * Creates replica managers backed by ReplicaManagerImpl and reads or writes that class's static
 * sleep time.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.IReplicationService;

import java.sql.SQLException;

public class ReplicaManagerFactory {
    
    public static final IReplicaManager newReplicaManager(IReplicationService service) throws SQLException {
        return new ReplicaManagerImpl(service);
    }
    
    public static void setReplicaManagerSleepTime(long sleepTime) {
        // The sleep time is a static field, shared by all ReplicaManagerImpl instances rather than
        // set per manager.
        ReplicaManagerImpl.sleepTime = sleepTime;
    }
    
    public static long getReplicaManagerSleepTime() {
        return ReplicaManagerImpl.sleepTime;
    }
}
