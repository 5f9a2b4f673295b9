/*
 * Copies relations from each original object onto its duplicate, pointing each link at the
 * duplicate of the related object. It then stores the duplicate and reports one unit of progress.
 * It relies on the old-to-new map already holding every duplicate, so it must run after all
 * objects are cloned.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OldSpaceToNewSpaceObjectsRelationMaker implements
		IRelationMaker {

	public OldSpaceToNewSpaceObjectsRelationMaker(IProgressMonitorHolder updater,
			Map<IObject, IObject> guard){
	
		monitorHolder = updater;
		oldToNewObjects = guard;
	}

	
	public void makeRelations() {
		Set<Map.Entry<IObject, IObject>>  entrySet = oldToNewObjects.entrySet();
		
		for (Iterator<Map.Entry<IObject, IObject>> iter = entrySet.iterator(); iter
				.hasNext();) {
			
			Map.Entry<IObject, IObject> entry = iter.next();
			IObject oldEntry = entry.getKey();
			IObject newEntry = entry.getValue();
			
			IClassDescriptor classDescriptor = oldEntry.getClassDescriptor();
			
			for (IRoleDescriptor rd : classDescriptor.getOppositeRoles()){
				
				// Roles whose connected side is not visible in its class are not copied.
				if (!rd.getConnectedRole().isVisibleInClass())
					continue;
				
				// cardinalities 2 and 3 are the to-many roles
				if (rd.getCardinality() == 2 || 
						rd.getCardinality() == 3){
					// The duplicate's to-many relation is cleared first, so it ends up mirroring
					// the original rather than adding to existing links.
					newEntry.removeAllObjectsByRelation(rd);
					for (Object o1 : oldEntry.getObjectsByRelation(rd)){
						if (!(o1 instanceof IObject)) continue;
						IObject o2 = (IObject) o1;
						// A related object with no duplicate in the map gives null here, and
						// createRelation skips it.
						o2 = oldToNewObjects.get(o2);
						createRelation(newEntry, rd, o2);
					}
				} else {
					
					
					IObject o2 = oldEntry.getObjectByRelation(rd);
					if (o2 == null)
						continue;
					o2 = oldToNewObjects.get(o2);
					createRelation(newEntry, rd, o2);
					
				}
			}
			newEntry.store();
			if (monitorHolder != null)
				monitorHolder.updateMonitor(1);
	}}
	
	private void createRelation(IObject owner,
			IRoleDescriptor rd, IObject object) {
		
		if (object == null)
			return;
		
		if (rd.getCardinality() == 2 || 
				rd.getCardinality() == 3){
			
			owner.addObjectByRelation(rd, object);
		}else{
			// A to-one link is set only when empty, so one already present is not replaced.
			if (owner.getObjectByRelation(rd) == null)
				owner.setObjectByRelation(rd, object);
		}
	}

	IProgressMonitorHolder monitorHolder;
	Map<IObject, IObject> oldToNewObjects;

}
