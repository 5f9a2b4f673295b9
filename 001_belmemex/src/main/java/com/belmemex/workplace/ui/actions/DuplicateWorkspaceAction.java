/*
 * Copies the workspace behind its adapter and opens the copy. run() executes
 * DuplicateSpaceRunnable in a runnable context. That is either the context given to the
 * constructor, or a progress monitor dialog created on the first run and kept afterwards. The
 * runnable builds a WorkspaceFactory around the progress monitor, creates the duplicate and opens
 * it with OpenDynamicSpaceAction. getRunnable lets callers run the same work in a context of their
 * own.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.template.workspace.IWorkspaceFactory;
import com.belmemex.workplace.services.template.workspace.impl.WorkspaceFactory;
import com.belmemex.workplace.ui.OpenDynamicSpaceAction;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.PlatformUI;

/**
 * Action to duplicate existing Workspace.
 *
 *
 */

public class DuplicateWorkspaceAction extends Action {

	/**
	 * Resource key for the action's label.
	 */
	private final static String DUPLICATE_ACTION_NAME = "DuplicateDSAction.name";

	IDynamicSpaceAdapter dsAdapter;
	/**
	 * Replaced with a new factory each time a DuplicateSpaceRunnable runs, bound to that run's
	 * monitor.
	 */
	IWorkspaceFactory wsFactory;
	IRunnableContext context;

	public DuplicateWorkspaceAction(IDynamicSpaceAdapter dsAdapter, IRunnableContext context) {
		super(WorkplacePlugin.getResourceString(DUPLICATE_ACTION_NAME), JFaceResources.getImageRegistry().getDescriptor("IMG_TOOL_COPY"));
		this.dsAdapter = dsAdapter;
		this.context = context;
	}

	public IDynamicSpaceAdapter getDsAdapter() {
		return dsAdapter;
	}

	public void setDsAdapter(IDynamicSpaceAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
	}

	public void run() {
		IDynamicSpaceAdapter adapter = getDsAdapter();
		if (adapter != null) {

			// Created lazily and stored, so later runs reuse the same dialog context.
			if (this.context == null) {
				this.context = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			}

			try {
				// Runs without forking and without cancel support, so the duplication blocks the
				// caller until it finishes.
				this.context.run(false, false, new DuplicateSpaceRunnable(adapter));
			} catch (InvocationTargetException e) {
				// Failures thrown inside the runnable arrive wrapped in InvocationTargetException
				// and are reported; an interruption is only printed.
				WorkplacePlugin.handleException("Workspace duplication process has failed.", e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The adapter is captured now; a later setDsAdapter does not change a runnable that was
	 * already returned.
	 */
	public IRunnableWithProgress getRunnable() {
		return new DuplicateSpaceRunnable(this.dsAdapter);
	}

	private class DuplicateSpaceRunnable implements IRunnableWithProgress {

		IDynamicSpaceAdapter space;

		public DuplicateSpaceRunnable(IDynamicSpaceAdapter space) {
			this.space = space;
		}

		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

			// A null space makes the run do nothing, so no factory is created.
			if (space != null) {
				wsFactory = new WorkspaceFactory(monitor);
				IDynamicSpaceAdapter duplicated = wsFactory.createFromWorkspace(space);
				new OpenDynamicSpaceAction(duplicated, null).run();
			}

		}
	}

}
