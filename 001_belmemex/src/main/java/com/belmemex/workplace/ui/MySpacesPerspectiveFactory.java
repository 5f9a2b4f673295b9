package com.belmemex.workplace.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * My Spaces perspective, the first one shown: a single MySpacesView with the editor area hidden.
 * Workspaces opened from it are shown in the workplace perspective.
 */
public class MySpacesPerspectiveFactory implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		// Ratio 1.0 gives the view the whole area above the editor area, which is then hidden, so
		// the view fills the page.
		layout.addView(MySpacesView.ID, IPageLayout.TOP, 1.0f, editorArea);
		layout.setEditorAreaVisible(false);
	}
}
