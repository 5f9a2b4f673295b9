/*
 * Duplicates a dynamic space. It collects the objects of every copyable class and creates a new
 * space named after the source with a suffix. It then clones each object into that space, rebuilds
 * relations, remaps embedded ids and user names, and deletes temporary files. The old-to-new
 * object map is shared state: cloning fills it and the relation and refinement steps read it, so
 * those steps must follow cloning. One reusable cloner serves every object, and this class reports
 * progress as the monitor holder.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.template.workspace.IObjectRefiner;
import com.belmemex.workplace.services.template.workspace.IReusableObjectCloner;
import com.belmemex.workplace.services.template.workspace.IWorkspaceFactory;
import com.belmemex.workplace.services.template.workspace.IWorkspaceTemplate;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

public class WorkspaceFactory
		implements IWorkspaceFactory, IProgressMonitorHolder {
	
	public WorkspaceFactory(IProgressMonitor monitor){
		this.monitor = monitor;
		clonerFactory = new ObjectClonerFactory();
		
	}
	
	

	public IDynamicSpaceAdapter createFromTemplate(
			IWorkspaceTemplate srcTemplate){
		return null;
	}

	public IDynamicSpaceAdapter createFromWorkspace(
			IDynamicSpaceAdapter srcSpace) {
		
		IDynamicSpaceAdapter newAdapter = null;
		
		// A null source skips all work and returns null.
		if (srcSpace != null) {
			
			monitor.setTaskName(WorkplacePlugin
					.getResourceString("DuplicateDSAction.process.start.label"));
			
			DynamicSpace dynamicSpace = srcSpace.getDynamicSpace();
			List<String> classnames = new WorkspaceObjectsCopyClassProvider(
					dynamicSpace.getConnection()).getClassList();
			
			List<IObject> objects = queryObjectsToCopy(classnames, dynamicSpace);
			
			// Work units are one per object for cloning, one per object for relations, and one
			// each after space creation and refinement, so 5 objects give 12.
			monitor.beginTask(WorkplacePlugin
					.getResourceString("DuplicateDSAction.process.label"),
					objects.size() * 2 + 2);

			IGlobalSpaceAdapter globalSpaceAdapter= srcSpace
					.getGlobalSpaceAdapter();
			newAdapter = globalSpaceAdapter.createDynamicSpace(srcSpace
					.getName()
					+ " "
					+ WorkplacePlugin
							.getResourceString("DuplicateDSAction.suffix"),
					srcSpace.getDynamicSpace().getDescription());

			
			updateMonitor(1);
			monitor.subTask(WorkplacePlugin
				.getResourceString("DuplicateDSAction.process.subtask.objects.label"));
			// Every clone is created and stored before relations are built, since relation
			// building looks up each related object's duplicate in this map.
			oldToNewObjects.putAll(getAllObjectsDuplicates(objects,
					newAdapter.getConnection()));

			monitor.subTask(WorkplacePlugin
				.getResourceString("DuplicateDSAction.process.subtask.relations.label"));
			new OldSpaceToNewSpaceObjectsRelationMaker(this,
				oldToNewObjects).makeRelations();
			
			// Ids are remapped only once the map is complete, so text referring to any copied
			// object can be rewritten.
			updateAllObjectsProperties();
			updateMonitor(1);

			monitor.subTask(WorkplacePlugin
					.getResourceString("DuplicateDSAction.process.subtask.cleanup.label"));
			// Temporary binary files are deleted only at the end, after every clone has been
			// stored; the cloner is null when no object was copied.
			if (objectCloner != null)
				objectCloner.flushGarbageFiles();
			monitor.done();

		}
		
		return newAdapter;
		}

	public IObject duplicateObject(IConnection connection, IObject srcObject) {
		
		// The first call creates the cloner with this connection. Later calls only swap its
		// source, so the connection from the first call stays in use.
		if (objectCloner == null){
			objectCloner = clonerFactory.getCloner(srcObject, connection);
		} else {
			objectCloner.setSourceObject(srcObject);
		}
		return objectCloner.getClonedObject();
	}
	
	public void updateMonitor(final int worked){
		if (monitor != null)
			Display.getCurrent().syncExec(new Runnable() {
				public void run() {
						monitor.worked(worked);
				}
			});
	}
	
	public IProgressMonitor getMonitor() {
		return monitor;
	}

	private void updateAllObjectsProperties(){
		Collection<IObject> newObjects = oldToNewObjects.values();
		Set<Map.Entry<IObject, IObject>>  entrySet = oldToNewObjects.entrySet();
		// Maps each original id string to its duplicate's id string for the refiner.
		Map<String, String> oldToNewObjectsIds = new HashMap<String, String>();
		
		for (Iterator<Map.Entry<IObject, IObject>> iter = entrySet.iterator(); iter
				.hasNext();){
			
			Map.Entry<IObject, IObject> entry = iter.next();
			IObject oldEntry = entry.getKey();
			IObject newEntry = entry.getValue();
			oldToNewObjectsIds.put(oldEntry.getId().toString(),
					newEntry.getId().toString());
			
		}
		IObjectRefiner refiner = new ObjectRefiner(oldToNewObjectsIds);
		for (IObject dstObject: newObjects){
			// Only objects the refiner changed are stored again.
			if (refiner.refineObject(dstObject)){
				dstObject.store();
			}
		}
		
	}
	
	private Map<IObject, IObject> getAllObjectsDuplicates(
			Collection<IObject> srcObjects, IConnection connection) {
		Map<IObject, IObject> ret = new HashMap<IObject, IObject>();
		 
		for (Object oo: srcObjects){
			if (!(oo instanceof IObject))
				continue;
			IObject src = (IObject)oo;
			IObject dst = duplicateObject(connection, src);
			ret.put(src, dst);
			// Each duplicate is stored right after cloning and counts one progress unit.
			dst.store();
			updateMonitor(1);
		}
		return ret;
	}
	
	private List<IObject> queryObjectsToCopy(List<String> classList, DynamicSpace ds){
		List<IObject> all = new ArrayList<IObject>();
		Collection<?> objects;
		
		for (String s: classList){
			objects = ds.getDynamicSpaceObjectsByFullClassName(s);
			if (objects != null){
				for (Object oo : objects){
					if (oo instanceof IObject){
						IObject obj = (IObject)oo;
						all.add(obj);
					}
						
				}
			}
		}
		// Sorting by creation time clones older objects first, with id order as the fallback.
		Collections.sort(all, comparator);	
		return all;
	}
	
	Comparator<IObject> comparator = new ObjectCreatedTimeComparator();
	private Map<IObject, IObject> oldToNewObjects = 
		Collections.synchronizedMap(new HashMap<IObject, IObject>());
	private IProgressMonitor monitor;
	private ObjectClonerFactory clonerFactory;
	private IReusableObjectCloner objectCloner;


	
}
