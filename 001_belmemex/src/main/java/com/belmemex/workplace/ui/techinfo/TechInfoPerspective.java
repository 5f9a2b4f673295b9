package com.belmemex.workplace.ui.techinfo;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Opens with the system service view docked to the left and the peer and super-peer views stacked
 * in one folder to its right.
 */
public class TechInfoPerspective implements IPerspectiveFactory {

    public static final String ID = "com.belmemex.workplace.ui.techinfo.TechInfoPerspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.addView("com.belmemex.workplace.ui.techinfo.SystemServiceTechInfoView", IPageLayout.LEFT, 
                0.25f, layout.getEditorArea());
        // The editor area keeps the smallest share (0.05) and, being hidden, gives it up too, so the
        // folder takes all the space right of the system services and the two peer views share it as tabs.
        IFolderLayout folder = layout.createFolder("folder", IPageLayout.RIGHT, 0.05f, layout.getEditorArea());
        folder.addView("com.belmemex.workplace.ui.techinfo.PeersTechInfoView");
        folder.addView("com.belmemex.workplace.ui.techinfo.SuperPeerTechInfoView");
        // With the editor area hidden, only the three tech-info views are shown.
        layout.setEditorAreaVisible(false);
    }
}
