/*
 * Holds one named layout entry of name, order and width, with a width of 100 when none is given,
 * and reports each constructor and accessor call to the WorkplaceTracing aspect. A static block
 * builds one AspectJ static join point per constructor and accessor when the class loads. Each of
 * these members checks the same WorkplaceTracing guard before every advice call. The order is
 * before advice, then the body, then after-returning advice; if the body throws, after-throwing
 * advice runs and the same throwable is rethrown. The fields are plain mutable state, and no
 * values are checked.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.dbupdater.aj.WorkplaceTracing;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class TableLayoutItem {
    private String name;
    private int order;
    private int width;
    /**
     * Each static part pairs a join point kind with an encoded signature (modifiers, declaring
     * type, parameter types and names, return type). It is shared by all instances and is handed
     * to the advice to identify which member ran.
     */
    private static final JoinPoint.StaticPart nameOrderConstructorJoinPoint;
    private static final JoinPoint.StaticPart nameOrderWidthConstructorJoinPoint;
    private static final JoinPoint.StaticPart getNameJoinPoint;
    private static final JoinPoint.StaticPart setNameJoinPoint;
    private static final JoinPoint.StaticPart getOrderJoinPoint;
    private static final JoinPoint.StaticPart setOrderJoinPoint;
    private static final JoinPoint.StaticPart getWidthJoinPoint;
    private static final JoinPoint.StaticPart setWidthJoinPoint;

    static {
        try {
            // The factory must exist before any makeSJP call. If Class.forName or any later step
            // throws, the catch rethrows it unchecked through sneakyThrow, so class initialization
            // fails instead of leaving the final fields unassigned.
            Factory factory = new Factory("TableLayoutItem.java", Class.forName("com.belmemex.workplace.ui.objectnavigator.TableLayoutItem"));
            nameOrderConstructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1--com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-java.lang.String:int:-name:order:--"), 20);
            nameOrderWidthConstructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1--com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-java.lang.String:int:int:-name:order:width:--"), 25);
            getNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1-getName-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem----java.lang.String-"), 34);
            setNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1-setName-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-java.lang.String:-name:--void-"), 41);
            getOrderJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1-getOrder-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem----int-"), 48);
            setOrderJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1-setOrder-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-int:-order:--void-"), 55);
            getWidthJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1-getWidth-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem----int-"), 62);
            setWidthJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1-setWidth-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-int:-width:--void-"), 69);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public TableLayoutItem(String name, int order) {
        // Delegates with width 100, so the three-argument constructor's before and after-returning
        // advice run first. This constructor's own before advice therefore runs only after the
        // fields are set, and it has no after-throwing branch.
        this(name, order, 100);
        // The guard is called separately before each advice call, so the before and after advice
        // of one invocation do not rest on a single check.
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$3$f267b177(nameOrderConstructorJoinPoint);
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$4$f267b177(nameOrderConstructorJoinPoint);
        }
    }

    public TableLayoutItem(String name, int order, int width) {
        if (WorkplaceTracing.ajc$if_15()) {
            // Constructor advice gets only the static part, with no instance or arguments, unlike
            // the accessors below.
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$3$f267b177(nameOrderWidthConstructorJoinPoint);
        }
        try {
            this.name = name;
            this.order = order;
            this.width = width;
        } catch (Throwable e) {
            // The LogManagement after-throwing advice sees the throwable together with the static
            // part, then the same object is rethrown, so callers get the original exception.
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, nameOrderWidthConstructorJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$4$f267b177(nameOrderWidthConstructorJoinPoint);
        }
    }

    public String getName() {
        if (WorkplaceTracing.ajc$if_15()) {
            // Accessor before advice gets a full join point from Factory.makeJP, with this as both
            // the executing object and the target, so the advice can read the instance. A new join
            // point object is built on every guarded call.
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(getNameJoinPoint, this, this));
        }
        String string;
        try {
            string = this.name;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, getNameJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            // After-returning advice receives the value about to be returned, here the current
            // name, which may be null.
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(string, getNameJoinPoint);
        }
        return string;
    }

    public void setName(String name) {
        if (WorkplaceTracing.ajc$if_15()) {
            // The incoming name goes in as the join point argument while the field still holds the
            // old value.
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(setNameJoinPoint, this, this, name));
        }
        try {
            this.name = name;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, setNameJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            // Setters are void, so after-returning advice is given null as the result.
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, setNameJoinPoint);
        }
    }

    public int getOrder() {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(getOrderJoinPoint, this, this));
        }
        int n;
        try {
            n = this.order;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, getOrderJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            // Conversions.intObject boxes the int so the advice gets an object; for example, order
            // 3 is reported as Integer 3.
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(Conversions.intObject(n), getOrderJoinPoint);
        }
        return n;
    }

    public void setOrder(int order) {
        if (WorkplaceTracing.ajc$if_15()) {
            // The argument is boxed the same way before the field changes, so the advice sees the
            // new value alongside the old state.
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(setOrderJoinPoint, this, this, Conversions.intObject(order)));
        }
        try {
            this.order = order;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, setOrderJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, setOrderJoinPoint);
        }
    }

    public int getWidth() {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(getWidthJoinPoint, this, this));
        }
        int n;
        try {
            n = this.width;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, getWidthJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(Conversions.intObject(n), getWidthJoinPoint);
        }
        return n;
    }

    public void setWidth(int width) {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(setWidthJoinPoint, this, this, Conversions.intObject(width)));
        }
        try {
            // Any int is stored as is, including zero or negative widths.
            this.width = width;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, setWidthJoinPoint);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, setWidthJoinPoint);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is cast at run time and the original
        // throwable propagates. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e), which Java treats as an exit from that path.
        throw (T) thrown;
    }
}
