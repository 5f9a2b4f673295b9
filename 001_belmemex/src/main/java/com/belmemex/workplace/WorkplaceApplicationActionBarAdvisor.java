/*
 * Builds the workbench window's menu bar and cool bar through a WorkplaceActionBuilder that is
 * kept in the window configurer's data under the key "ActionBuilder". A full fill creates the
 * builder, stores it and makes all actions. A proxy fill reuses the stored builder if there is
 * one. isApplicationMenu reads the stored builder, so it relies on a full fill having run first.
 */
package com.belmemex.workplace;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

public class WorkplaceApplicationActionBarAdvisor extends ActionBarAdvisor {

    private static final String ACTION_BUILDER ="ActionBuilder";
    
    public WorkplaceApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    public boolean isApplicationMenu(String menuID) {
        // The builder is read back from window data, so this needs fillActionBars to have stored
        // it in a non-proxy fill.
        WorkplaceActionBuilder actionBuilder = (WorkplaceActionBuilder) getActionBarConfigurer()
                .getWindowConfigurer().getData(ACTION_BUILDER);
        return actionBuilder.isContainerMenu(menuID);
    }

    public void fillActionBars(int flags) {
        IActionBarConfigurer actionBarConfigurer = getActionBarConfigurer();
        IWorkbenchWindow window = actionBarConfigurer.getWindowConfigurer()
                .getWindow();
        IWorkbenchWindowConfigurer windowConfigurer = actionBarConfigurer.getWindowConfigurer()
                .getWorkbenchConfigurer().getWindowConfigurer(window);
        WorkplaceActionBuilder builder = (WorkplaceActionBuilder) windowConfigurer.getData(ACTION_BUILDER);
        // A proxy fill can run before any full fill; then a fresh builder is made here but never
        // stored.
        if ((builder == null)) {
            builder = new WorkplaceActionBuilder(window);
        }
        // Proxy fill: only populate the requested bars.
        if ((flags & FILL_PROXY) != 0) {
            if ((flags & FILL_MENU_BAR) != 0) {
                builder.populateMenuBar(actionBarConfigurer);
            }
            if ((flags & FILL_COOL_BAR) != 0) {
                builder.populateCoolBar(actionBarConfigurer);
            }
        } else {
            // Only the full fill stores the builder, so later proxy fills and isApplicationMenu
            // share this same instance.
            windowConfigurer.setData(ACTION_BUILDER, builder);
            builder.makeAndPopulateActions(actionBarConfigurer.getWindowConfigurer()
                    .getWorkbenchConfigurer(), actionBarConfigurer);
        }
    }
}
