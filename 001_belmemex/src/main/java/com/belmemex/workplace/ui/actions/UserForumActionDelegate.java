/*
 * Opens the user forum in an external program: run reads the address stored under userforum.url
 * through UIPropertiesHelper and hands it to SWT Program.launch. The constructor and every method
 * report entry and normal exit to the WorkplaceTracing aspect, and each of these calls is guarded
 * by WorkplaceTracing.ajc$if_15(). run alone also sends a thrown exception to the logging advice
 * before rethrowing it. The join point descriptors are built once when the class loads and are
 * shared by every instance. selectionChanged, dispose and init do nothing beyond this tracing.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.dbupdater.aj.WorkplaceTracing;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action delegate for forum item
 * 
 */
public class UserForumActionDelegate implements IWorkbenchWindowActionDelegate {

	public static final String ID = "com.belmemex.workplace.ui.actions.UserForumActionDelegate"; //$NON-NLS-1$

    /**
     * One descriptor per traced member, filled in by the static block below and passed to that
     * member's advice calls so the aspect can tell which member fired.
     */
    private static final JoinPoint.StaticPart CONSTRUCTOR_JOIN_POINT;
    private static final JoinPoint.StaticPart RUN_JOIN_POINT;
    private static final JoinPoint.StaticPart SELECTION_CHANGED_JOIN_POINT;
    private static final JoinPoint.StaticPart DISPOSE_JOIN_POINT;
    private static final JoinPoint.StaticPart INIT_JOIN_POINT;

    // join point descriptors passed to the tracing and logging aspects
    static {
        try {
            // The factory is tied to this class, looked up by name; a lookup failure, like any
            // other failure here, goes to the catch below.
            Factory factory = new Factory("UserForumActionDelegate.java",
                    Class.forName("com.belmemex.workplace.ui.actions.UserForumActionDelegate"));
            // The constructor uses the constructor-execution kind and a constructor signature,
            // while the four methods use method-execution with method signatures. The strings and
            // numbers are passed on as they stand.
            CONSTRUCTOR_JOIN_POINT = factory.makeSJP("constructor-execution",
                    factory.makeConstructorSig("1--com.belmemex.workplace.ui.actions.UserForumActionDelegate----"), 16);
            RUN_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-run-com.belmemex.workplace.ui.actions.UserForumActionDelegate-org.eclipse.jface.action.IAction:-a:--void-"),
                    20);
            SELECTION_CHANGED_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-selectionChanged-com.belmemex.workplace.ui.actions.UserForumActionDelegate-org.eclipse.jface.action.IAction:org.eclipse.jface.viewers.ISelection:-action:selection:--void-"),
                    26);
            DISPOSE_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-dispose-com.belmemex.workplace.ui.actions.UserForumActionDelegate----void-"),
                    31);
            INIT_JOIN_POINT = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1-init-com.belmemex.workplace.ui.actions.UserForumActionDelegate-org.eclipse.ui.IWorkbenchWindow:-window:--void-"),
                    36);
        } catch (Throwable thrown) {
            // The throw keyword marks this path as never completing, so every final field above
            // counts as assigned. rethrow lets a checked Throwable out of the block, and the JVM
            // then wraps any non-Error in ExceptionInInitializerError, leaving the class unusable.
            throw rethrow(thrown);
        }
    }
    
    /**
     * The constructor.
     */
    public UserForumActionDelegate() {
        // The constructor only traces: entry, then normal return, each behind its own call to the
        // guard.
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
     * Method run.
     * @param action IAction
     */
    public void run( final IAction action ) {
        // Entry advice gets a join point holding this object as both this and target, plus the
        // action argument.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(RUN_JOIN_POINT, this,
                    this, action));
        }
    	try {
    		// The lookup and the launch both sit in the try, so a failure in either reaches the
    		// logging advice.
    		String link = UIPropertiesHelper.getProperty("userforum.url");
    		Program.launch(link);
    	} catch ( final Throwable ex ) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf()
                        .ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(ex, RUN_JOIN_POINT);
            }
            // Because ex is final and the try throws no checked exception, this rethrow compiles
            // without a throws clause and the caller gets the original exception. After-returning
            // advice is skipped on this path.
            throw ex;
    	}
        // run returns void, so null is the result given to the after-returning advice.
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue, RUN_JOIN_POINT);
        }
    }
  
  
    /**
     * Method selectionChanged.
     * @param action IAction
     * @param selection ISelection
     */
    public void selectionChanged( final IAction action, final ISelection selection ) {    
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(
                    SELECTION_CHANGED_JOIN_POINT, this, this, action, selection));
        }
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue,
                    SELECTION_CHANGED_JOIN_POINT);
        }
    }

    /**
     * Method dispose.
     */
    public void dispose() {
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
     * Method init.
     * @param window IWorkbenchWindow
     */
    public void init( final IWorkbenchWindow window ) {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(INIT_JOIN_POINT, this,
                    this, window));
        }
        Object returnValue = null;
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf()
                    .ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(returnValue, INIT_JOIN_POINT);
        }
    }

    /**
     * The cast to T is erased and checks nothing, so the Throwable is thrown unchanged even when
     * it is checked. The RuntimeException return type is never produced and only allows the form
     * throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
