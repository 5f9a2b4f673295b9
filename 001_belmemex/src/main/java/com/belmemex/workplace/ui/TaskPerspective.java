/*
 * Builds the task perspective, in which the tasks overview view fills the whole page and the
 * editor area is hidden.
 */
package com.belmemex.workplace.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class TaskPerspective implements IPerspectiveFactory {

	public static final String ID = "com.belmemex.workplace.ui.TaskPerspective"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
		// All three helpers are empty, so the perspective adds no fast views or shortcuts.
		addFastViews(layout);
		addViewShortcuts(layout);
		addPerspectiveShortcuts(layout);
		
		layout.addView("com.belmemex.workplace.ui.TasksOverview", IPageLayout.TOP, 1.0f, editorArea);
		layout.setEditorAreaVisible(false);
	}

	private void addFastViews(IPageLayout layout) {
	}

	private void addViewShortcuts(IPageLayout layout) {
	}

	private void addPerspectiveShortcuts(IPageLayout layout) {
	}
}
