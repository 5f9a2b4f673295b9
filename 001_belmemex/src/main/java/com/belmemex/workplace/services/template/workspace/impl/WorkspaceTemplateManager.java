/*
 * Keeps workspace templates in a hash set held in the public field iWorkspaceTemplate, which the
 * getter, the iterator method and the add method create on first use. Additions ignore null and
 * duplicates. Removals ignore null and values that are absent. The setter rebuilds the set by
 * clearing it and then re-adding each element through the same add method, so its rules apply to
 * bulk replacement as well.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.workplace.services.template.workspace.IWorkspaceTemplate;
import com.belmemex.workplace.services.template.workspace.IWorkspaceTemplateManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The manager to handle the workspace templates at the running environment.
 *  
 */
public class WorkspaceTemplateManager implements IWorkspaceTemplateManager {
	private Collection<IWorkspaceTemplate> templates;
	private static IWorkspaceTemplateManager instance;
    /**
     * Stays null until a getter, the iterator method or an add creates it as a HashSet; remove and
     * clear leave it null if it was never created, and being public it can also be replaced from
     * outside.
     */
    public Collection iWorkspaceTemplate;
	
	public static IWorkspaceTemplateManager getInstance() {
        return null;
	}
	
	public void removeTemplate(IWorkspaceTemplate template) {
        
	}
	
	public Collection<IWorkspaceTemplate> getAvailableTemplates() {
        return null;
	}
	
	public Boolean addTemplate(IWorkspaceTemplate template) {
        return null;
	}

	public IWorkspaceTemplate getTemplate(Object key) {
        return null;
	}

    public Collection getIWorkspaceTemplate() {
        if (iWorkspaceTemplate == null) {
            iWorkspaceTemplate = new HashSet();
        }
        return iWorkspaceTemplate;
    }

    public Iterator getIteratorIWorkspaceTemplate() {
        if (iWorkspaceTemplate == null) {
            iWorkspaceTemplate = new HashSet();
        }
        return iWorkspaceTemplate.iterator();
    }

    
    /**
     * Clears first and then adds each element one by one, so null elements are dropped and equal
     * elements collapse to one; each element must be an IWorkspaceTemplate or the cast throws
     * ClassCastException, and a null value fails at iterator().
     */
    public void setIWorkspaceTemplate(Collection value) {
        removeAllIWorkspaceTemplate();
        Iterator it = value.iterator();
        while (it.hasNext()) {
            IWorkspaceTemplate template = (IWorkspaceTemplate) it.next();
            addIWorkspaceTemplate(template);
        }
    }

    public void addIWorkspaceTemplate(IWorkspaceTemplate value) {
        if (value == null) {
            return;
        }
        if (iWorkspaceTemplate == null) {
            iWorkspaceTemplate = new HashSet();
        }
        // Equality here follows the templates' equals and hashCode, as HashSet uses them.
        if (!iWorkspaceTemplate.contains(value)) {
            iWorkspaceTemplate.add(value);
        }
    }

    /**
     * Does nothing for null, for a set never created, or for a value not contained.
     */
    public void removeIWorkspaceTemplate(IWorkspaceTemplate value) {
        if (value == null) {
            return;
        }
        if (iWorkspaceTemplate != null) {
            if (iWorkspaceTemplate.contains(value)) {
                iWorkspaceTemplate.remove(value);
            }
        }
    }

    public void removeAllIWorkspaceTemplate() {
        if (iWorkspaceTemplate != null) {
            iWorkspaceTemplate.clear();
        }
    }
}
