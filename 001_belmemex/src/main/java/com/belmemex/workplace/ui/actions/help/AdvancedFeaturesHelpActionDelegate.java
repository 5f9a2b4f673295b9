/*
 * Opens the advanced-features help page: run takes the path stored under
 * help.workplace.advanced.features.path in the WorkplacePlugin preferences and asks the workbench
 * help system to display it. The constructor and each method report entry and normal exit to the
 * WorkplaceTracing aspect whenever WorkplaceTracing.ajc$if_15() returns true. run also passes any
 * thrown exception to the logging advice before rethrowing it. The descriptors for these advice
 * calls are created once per class load in the static block and shared across instances. dispose,
 * init and selectionChanged hold no logic besides tracing.
 */
package com.belmemex.workplace.ui.actions.help;

import com.belmemex.dbupdater.aj.WorkplaceTracing;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Action delegate for opening help document.
 */

public class AdvancedFeaturesHelpActionDelegate implements IWorkbenchWindowActionDelegate {

    /**
     * Static descriptors, one per traced member, assigned only in the static block and handed to
     * the advice for that member.
     */
    private static final JoinPoint.StaticPart CONSTRUCTOR_JOIN_POINT;
    private static final JoinPoint.StaticPart RUN_JOIN_POINT;
    private static final JoinPoint.StaticPart DISPOSE_JOIN_POINT;
    private static final JoinPoint.StaticPart INIT_JOIN_POINT;
    private static final JoinPoint.StaticPart SELECTION_CHANGED_JOIN_POINT;

    // join point descriptors passed to the tracing and logging aspects
    static {
        try {
            // Binding the factory needs this class to be found by name; if that or any descriptor
            // call fails, the catch below takes over.
            Factory factory = new Factory("AdvancedFeaturesHelpActionDelegate.java",
                    Class.forName("com.belmemex.workplace.ui.actions.help.AdvancedFeaturesHelpActionDelegate"));
            CONSTRUCTOR_JOIN_POINT = factory.makeSJP("constructor-execution",
                    factory.makeConstructorSig("1--com.belmemex.workplace.ui.actions.help.AdvancedFeaturesHelpActionDelegate----"),
                    18);
            RUN_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-run-com.belmemex.workplace.ui.actions.help.AdvancedFeaturesHelpActionDelegate-org.eclipse.jface.action.IAction:-anAction:--void-"),
                    20);
            DISPOSE_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-dispose-com.belmemex.workplace.ui.actions.help.AdvancedFeaturesHelpActionDelegate----void-"),
                    26);
            INIT_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-init-com.belmemex.workplace.ui.actions.help.AdvancedFeaturesHelpActionDelegate-org.eclipse.ui.IWorkbenchWindow:-aWindow:--void-"),
                    31);
            SELECTION_CHANGED_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-selectionChanged-com.belmemex.workplace.ui.actions.help.AdvancedFeaturesHelpActionDelegate-org.eclipse.jface.action.IAction:org.eclipse.jface.viewers.ISelection:-anAction:aSelection:--void-"),
                    36);
        } catch (Throwable thrown) {
            // Writing throw here tells the compiler the catch never falls through, which keeps the
            // final descriptors definitely assigned. The actual exception leaves the initializer
            // through rethrow, and one that is not an Error surfaces as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }
    
    public AdvancedFeaturesHelpActionDelegate() {
        // No construction work: the constructor reports entry and return to the aspect, testing
        // the guard before each.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$3$f267b177(CONSTRUCTOR_JOIN_POINT);
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$4$f267b177(CONSTRUCTOR_JOIN_POINT);
        }
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    
    public void run( final IAction anAction ) {
        // The before advice receives a join point built from RUN_JOIN_POINT, this object as this
        // and target, and the action.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(RUN_JOIN_POINT, this,
                    this, anAction));
        }
    	try {
		// The preference read and the help display share one try, so a failure in any of the three
		// calls is logged once by the catch below.
		final Preferences preferences = WorkplacePlugin.getDefault().getPluginPreferences();
		final String path = preferences.getString("help.workplace.advanced.features.path");
        
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(path);
    	} catch ( final Throwable ex ) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf()
                        .ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(ex, RUN_JOIN_POINT);
            }
            // The final catch parameter lets this rethrow keep the original exception type without
            // run declaring throws. The after-returning advice further down does not run on this
            // path.
            throw ex;
    	}
        // A void method has no result, so null is what the after-returning advice is given.
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue, RUN_JOIN_POINT);
        }
    }

    /**
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    
    public void dispose() {
        // dispose frees nothing; it exists for tracing only.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(DISPOSE_JOIN_POINT,
                    this, this));
        }
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue,
                    DISPOSE_JOIN_POINT);
        }
    }

    /** 
     *
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    
    public void init( final IWorkbenchWindow aWindow ) {
        // aWindow goes into the join point for tracing and is not stored.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(INIT_JOIN_POINT, this,
                    this, aWindow));
        }
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue, INIT_JOIN_POINT);
        }
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    
    public void selectionChanged( final IAction anAction, final ISelection aSelection ) {
        // Selection changes leave the action untouched; both arguments are recorded only for
        // tracing.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(
                    SELECTION_CHANGED_JOIN_POINT, this, this, anAction, aSelection));
        }
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue,
                    SELECTION_CHANGED_JOIN_POINT);
        }
    }

    /**
     * Because T is erased, the cast performs no check and the original Throwable, checked or not,
     * is thrown as is. No RuntimeException is ever returned; the type only lets the call appear
     * after throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
