package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.template.workspace.IObjectCloner;
import com.belmemex.workplace.services.template.workspace.IWorkspaceTemplate;
import com.belmemex.workplace.services.template.workspace.IWorkspaceTemplateFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps a set of workspace templates and, under the iWorkspaceRefiner name, a set of cloners. Each
 * set is created on first access.
 */
public class WorkspaceTemplateFactory implements IWorkspaceTemplateFactory {

	public Collection iWorkspaceTemplate;
	public IWorkspaceTemplate createWorkspaceTemplate(
			IDynamicSpaceAdapter space) {
		
		return null;
	}
	/**
	 * Returns the live set, so changes made through it bypass the add checks.
	 */
	public Collection getIWorkspaceTemplate() {
	if (this.iWorkspaceTemplate == null) 
			this.iWorkspaceTemplate = new HashSet();
		
		return this.iWorkspaceTemplate;
	}
	
	/**
	 * Encapsulate in a this.iWorkspaceTemplate variable a collection that represent
	 * a role named iWorkspaceTemplate and return the iterator for this collection.
	 * 
	 * @return the iterator for iWorkspaceTemplate in <b>WorkspaceTemplateFactory</b>.
	 */
	public Iterator getIteratorIWorkspaceTemplate() {
		
		if (this.iWorkspaceTemplate == null) 
			this.iWorkspaceTemplate = new HashSet();
				
		return this.iWorkspaceTemplate.iterator();	
	}
	
	/**
	 * Replaces the contents of the iWorkspaceTemplate relation.
	 * 
	 * @param  iWorkspaceTemplate The iWorkspaceTemplate to set
	 */
	public void setIWorkspaceTemplate(Collection iWorkspaceTemplate) {
		
		// Remove all previous objects from relation
		removeAllIWorkspaceTemplate();
		
		// Because clearing comes first, passing the collection this object already holds leaves it
		// empty. A null argument throws after the clear.
		Iterator it = iWorkspaceTemplate.iterator();
			
		while (it.hasNext()) {
			
			// An element that is not an IWorkspaceTemplate throws ClassCastException and leaves
			// the elements added so far in place.
			IWorkspaceTemplate o = (IWorkspaceTemplate) it.next();
			
			addIWorkspaceTemplate(o);
		}
	}
	
	
	/**
	 * Adds the subject to the relation.
	 * 
	 * @param  subject The IWorkspaceTemplate to add in the IWorkspaceTemplate
	 */
	public void addIWorkspaceTemplate(IWorkspaceTemplate subject) {
		
		// Null subjects are ignored, and an equal subject already present is not added again.
		if (subject == null) 
			return;
			
		if (iWorkspaceTemplate == null) 
			this.iWorkspaceTemplate = new HashSet();
		
		if (!this.iWorkspaceTemplate.contains(subject)) 
			this.iWorkspaceTemplate.add(subject);
	}
		
	/**
	 * Remove a subject from the IWorkspaceTemplate relation.
	 * 
	 * @param  subject The IWorkspaceTemplate to remove in the IWorkspaceTemplate
	 */
	public void removeIWorkspaceTemplate(IWorkspaceTemplate subject) {
		
		if (subject == null) 
			return;
			
		if (this.iWorkspaceTemplate != null) {
			
			if (this.iWorkspaceTemplate.contains(subject)) 
				this.iWorkspaceTemplate.remove(subject);
		}
	}
	
	/**
	 * Remove all subjects in a IWorkspaceTemplate role.
	 */
	public void removeAllIWorkspaceTemplate() {
		
		if (this.iWorkspaceTemplate != null) 
			this.iWorkspaceTemplate.clear();
	}
	
	
	//--------------------------------------------------------------------------
	
	
	/**
	 * Encapsulate in a this.iWorkspaceRefiner variable a collection that represent
	 * a role named iWorkspaceRefiner and return the collection.
	 * 
	 * @return the collection for iWorkspaceRefiner in <b>WorkspaceTemplateFactory</b>.
	 */
	public Collection iWorkspaceRefiner;
	public Collection getIWorkspaceRefiner() {
	if (this.iWorkspaceRefiner == null) 
			this.iWorkspaceRefiner = new HashSet();
		
		return this.iWorkspaceRefiner;
	}
	
	/**
	 * Encapsulate in a this.iWorkspaceRefiner variable a collection that represent
	 * a role named iWorkspaceRefiner and return the iterator for this collection.
	 * 
	 * @return the iterator for iWorkspaceRefiner in <b>WorkspaceTemplateFactory</b>.
	 */
	public Iterator getIteratorIWorkspaceRefiner() {
		
		if (this.iWorkspaceRefiner == null) 
			this.iWorkspaceRefiner = new HashSet();
				
		return this.iWorkspaceRefiner.iterator();	
	}
	
	/**
	 * Replaces the contents of the iWorkspaceRefiner relation.
	 * 
	 * @param  iWorkspaceRefiner The iWorkspaceRefiner to set
	 */
	public void setIWorkspaceRefiner(Collection iWorkspaceRefiner) {
		
		// Remove all previous objects from relation
		removeAllIWorkspaceRefiner();
		
		// Same clear-then-add order as setIWorkspaceTemplate, but each element is cast to
		// IObjectCloner.
		Iterator it = iWorkspaceRefiner.iterator();
			
		while (it.hasNext()) {
			
			IObjectCloner o = (IObjectCloner) it.next();
			
			addIWorkspaceRefiner(o);
		}
	}
	
	
	/**
	 * Adds the subject to the relation.
	 * 
	 * @param  subject The IObjectCloner to add in the iWorkspaceRefiner
	 */
	public void addIWorkspaceRefiner(IObjectCloner subject) {
		
		// Null is ignored, and an equal cloner already present is not added again.
		if (subject == null) 
			return;
			
		if (iWorkspaceRefiner == null) 
			this.iWorkspaceRefiner = new HashSet();
		
		if (!this.iWorkspaceRefiner.contains(subject)) 
			this.iWorkspaceRefiner.add(subject);
	}
		
	/**
	 * Remove a subject from the iWorkspaceRefiner relation.
	 * 
	 * @param  subject The IObjectCloner to remove in the iWorkspaceRefiner
	 */
	public void removeIWorkspaceRefiner(IObjectCloner subject) {
		
		if (subject == null) 
			return;
			
		if (this.iWorkspaceRefiner != null) {
			
			if (this.iWorkspaceRefiner.contains(subject)) 
				this.iWorkspaceRefiner.remove(subject);
		}
	}
	
	/**
	 * Remove all subjects in a iWorkspaceRefiner role.
	 */
	public void removeAllIWorkspaceRefiner() {
		
		if (this.iWorkspaceRefiner != null) 
			this.iWorkspaceRefiner.clear();
	}
	
}
