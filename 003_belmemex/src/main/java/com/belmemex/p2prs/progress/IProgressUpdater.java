/*
 * Contract for registering and unregistering IProgressRoutine objects and feeding them byte counts
 * per replica type, measured against a total, with a flush flag.
 */
package com.belmemex.p2prs.progress;

import java.util.HashMap;

public interface IProgressUpdater
{
   public IProgressRoutine register( IProgressRoutine progressRoutine );
   
   public IProgressRoutine unregister( IProgressRoutine progressRoutine );
   
   public void updateProgressInfo( String replicaType, long numBytes, long totalBytes, boolean flush );
   
   public HashMap getProgressRoutines();
}
