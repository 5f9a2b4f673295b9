/*
 * Turns a fetch-done notification into a user prompt. The adapter is looked up by the
 * notification's domain id and the user is asked, in a yes/no box, whether to open the space; the
 * space opens only on yes. Nothing is shown when no adapter matches.
 */
package com.belmemex.workplace.services.fetch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.OpenDynamicSpaceAction;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.YesNoBox;

import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

public class FetchDoneNotifiationWorker extends BackgroundWorker {

   private static final Log log = LogService.getLog(FetchDoneNotifiationWorker.class);
   private FetchDoneNotification result = null;

   public FetchDoneNotifiationWorker() {
      super();
   }

   public FetchDoneNotifiationWorker(final FetchDoneNotification result) {
      super();
      this.result = result;
   }

   public Object doAsynchron() {

      // SWT dialogs must run on the display thread. asyncExec returns at once, so doAsynchron
      // returns null before the user answers.
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

         public void run() {
            IDynamicSpaceAdapter dynamicSpaceAdapter = SpacesService.getInstance()
                  .getDynamicSpaceAdapterById(result.getDomainId().toString());
            if (dynamicSpaceAdapter != null) {
               String dsName = dynamicSpaceAdapter.getDynamicSpace().getName();
               YesNoBox box = new YesNoBox();
               box.setTitle(WorkplacePlugin.getResourceString("Invitation.arrived.title")); //$NON-NLS-1$
               box.setMessage(WorkplacePlugin.getResourceString("Invitation.arrived.message", //$NON-NLS-1$
                     new String[] { dsName }));
               // only open the space when the user answered yes
               if (box.open() != SWT.YES)
                  return;

               // The action is built and run right here on the display thread, after the box has
               // closed.
               OpenDynamicSpaceAction openDynamicSpaceAction = new OpenDynamicSpaceAction(dynamicSpaceAdapter, null);
               openDynamicSpaceAction.run();
            }
         }
      });
      return null;
   }

}
