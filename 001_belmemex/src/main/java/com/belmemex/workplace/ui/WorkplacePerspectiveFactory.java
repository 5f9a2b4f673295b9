/*
 * Builds this perspective's first layout: a discussions view split off below the editor area at
 * ratio 0.6, and a members view split off to its left at ratio 0.2.
 */
package com.belmemex.workplace.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class WorkplacePerspectiveFactory implements IPerspectiveFactory {

	public static String ID = "com.belmemex.workplace.ui.WorkplacePerspectiveFactory";
	
	public void createInitialLayout(IPageLayout layout) {
		layout.addView("iceberg_workplace_ui_DiscussionsView", IPageLayout.BOTTOM,
				0.6f, layout.getEditorArea());
		layout.addView("com.belmemex.workplace.ui.members.MembersView", IPageLayout.LEFT,
				0.2f, layout.getEditorArea());
	}

}
