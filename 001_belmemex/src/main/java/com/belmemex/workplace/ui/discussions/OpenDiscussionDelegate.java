/*
 * Opens the selected discussion in the DiscussionsView after the superclass has handled the
 * selection. It brings an existing view to the front or opens a new one, then queues the actual
 * open on the display thread with a DiscussionRunnable that also records an "Open" statistic.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.objectnavigator.AbstractUnreadMarkObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenDiscussionDelegate extends AbstractUnreadMarkObjectActionDelegate {

    private static final Log log = LogService.getLog(OpenDiscussionDelegate.class);

	public void run(IObjectsContentProvider provider,
			IStructuredSelection selection) {
        // The superclass runs first for every selection, even one that holds no BObject.
        super.run(provider, selection);
		Object obj = selection.getFirstElement();
		// Only the first selected element is opened; any others are ignored.
		if (obj != null && obj instanceof BObject) {

			DiscussionsView discussionsView = (DiscussionsView) PlatformUI
					.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(DiscussionsView.ID);
			if (discussionsView != null) {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				// An existing view is activated; otherwise showView creates it. If that fails, the
				// error is logged and nothing is opened.
				page.activate(discussionsView);
			} else {
				try {
					discussionsView = (DiscussionsView) PlatformUI
							.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().showView(DiscussionsView.ID);
				} catch (PartInitException e) {
                    log.error("run()", e);
                    return;
				}
			}
            
            // asyncExec defers the open to a later turn of the display's event loop instead of
            // running it inside this call.
            PlatformUI
            .getWorkbench().getDisplay().asyncExec(
                    new DiscussionRunnable(discussionsView, provider
                            .getDynamicSpaceAdapter(), (BObject) obj));
            
		}
	}
    
    /**
     * Carries the view, adapter and discussion captured in run to the deferred call.
     */
    protected class DiscussionRunnable implements Runnable {

        DiscussionsView discussionsView;

        IDynamicSpaceAdapter dynamicSpaceAdapter;

        BObject discussion;

        public DiscussionRunnable(DiscussionsView discussionsView,
                IDynamicSpaceAdapter dynamicSpaceAdapter, BObject discussion) {
            this.dynamicSpaceAdapter = dynamicSpaceAdapter;
            this.discussion = discussion;
            this.discussionsView = discussionsView;
        }

        public void run() {
            WPStatisticService.getInstance().operate("Open ", discussion.getClassDescriptor().getFullName());
            // Goes through the overload that creates the adapter's page if it does not exist yet.
            discussionsView.openDiscussion(dynamicSpaceAdapter, discussion);
        }
    }
}
