/*
 * Collects task objects from dynamic spaces for the workplace UI, either from one space or from
 * every space SpacesService lists. The task class name is read once into TASK_CLASS_DESCRIPTOR
 * when the class loads and is used to query each space. Objects that ConflictBinHelper reports as
 * conflict-bin entries are left out unless the instance was built with includeConflictObjects set.
 */
package com.belmemex.workplace.ui.task;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.IDynamicSpaceObjectsProvider;
import com.belmemex.workplace.ui.IWorkplaceObjectsProvider;
import com.belmemex.workplace.ui.conflictbin.ConflictBinHelper;
import com.belmemex.workplace.util.SampleObjectPropertiesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides the task objects of the dynamic spaces.
 *
 */
public class TaskObjectsProvider implements IDynamicSpaceObjectsProvider, IWorkplaceObjectsProvider {

	public final static String TASK_CLASS_DESCRIPTOR = 
			SampleObjectPropertiesHelper.getProperty("class", "SampleTask");
	
	private boolean includeConflictObjects = false;
	
	public TaskObjectsProvider() {};
	
	public TaskObjectsProvider(boolean includeConflictObjects) {
		this.includeConflictObjects = includeConflictObjects;
	};
	
	@SuppressWarnings("unchecked")
	public List<IObject> getDynamicSpaceObjects(DynamicSpace dynamicSpace) {
		List<IObject> resultObjects = new ArrayList<IObject>();
		
		// A null space yields an empty list, never null, so the aggregate loop can add results
		// without checks.
		if (dynamicSpace != null) {
			Collection<BObject> objects = 
					dynamicSpace.getDynamicSpaceObjectsByFullClassName(TASK_CLASS_DESCRIPTOR);
			
			if (objects != null) {
				for (Object tmpObj : objects) {
					// Entries that are not BObject instances are skipped without notice.
					if (tmpObj instanceof BObject) {
						BObject bObj = (BObject)tmpObj;
						if (!includeConflictObjects && ConflictBinHelper.isConflictBinObject(bObj))
							continue;
						
						resultObjects.add(bObj);
					}
				}
			}
		}
		
		return resultObjects;
	}

	public List<IObject> getObjectsFromAllDynamicSpaces() {
		List<IObject> resultObjects = new ArrayList<IObject>();
		
		for (IDynamicSpaceAdapter dynamicSpace : SpacesService.getInstance().getAllDynamicSpaces()) {
			// The loop variable's static type is IDynamicSpaceAdapter, so this call resolves to
			// the private overload, which unwraps the adapter first.
			resultObjects.addAll(getDynamicSpaceObjects(dynamicSpace));
		}
		
		return resultObjects;
	}

	public String getRetrievedClassDescriptorName() {
		return TaskObjectsProvider.TASK_CLASS_DESCRIPTOR;
	}

	private List<IObject> getDynamicSpaceObjects(IDynamicSpaceAdapter iDynamicSpaceAdapter) {
		return getDynamicSpaceObjects(iDynamicSpaceAdapter.getDynamicSpace());
	}

}
