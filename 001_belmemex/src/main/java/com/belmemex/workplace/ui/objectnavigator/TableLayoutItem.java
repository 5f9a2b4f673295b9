package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.dbupdater.aj.WorkplaceTracing;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Mutable holder for one table column's name, display order and width. Nothing is validated: a
 * null name, a negative width or an order shared with another item are all stored as given.
 */
public class TableLayoutItem {
    private String name;
    private int order;
    private int width;
    /**
     * There is one static descriptor for each constructor and method, created once at class load
     * and reused on every call.
     */
    private static final JoinPoint.StaticPart ajc$tjp_0;
    private static final JoinPoint.StaticPart ajc$tjp_1;
    private static final JoinPoint.StaticPart ajc$tjp_2;
    private static final JoinPoint.StaticPart ajc$tjp_3;
    private static final JoinPoint.StaticPart ajc$tjp_4;
    private static final JoinPoint.StaticPart ajc$tjp_5;
    private static final JoinPoint.StaticPart ajc$tjp_6;
    private static final JoinPoint.StaticPart ajc$tjp_7;

    static {
        try {
            Factory factory = new Factory("TableLayoutItem.java", Class.forName("com.belmemex.workplace.ui.objectnavigator.TableLayoutItem"));
            ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1--com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-java.lang.String:int:-name:order:--"), 20);
            ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1--com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-java.lang.String:int:int:-name:order:width:--"), 25);
            ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1-getName-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem----java.lang.String-"), 34);
            ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1-setName-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-java.lang.String:-name:--void-"), 41);
            ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1-getOrder-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem----int-"), 48);
            ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1-setOrder-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-int:-order:--void-"), 55);
            ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1-getWidth-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem----int-"), 62);
            ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1-setWidth-com.belmemex.workplace.ui.objectnavigator.TableLayoutItem-int:-width:--void-"), 69);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public TableLayoutItem(String name, int order) {
        // With no width given, 100 is used. Tracing for this constructor starts only after the
        // delegated constructor finishes, so its trace events come first. A failure inside the
        // delegated constructor is logged only under that constructor's join point.
        this(name, order, 100);
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$3$f267b177(ajc$tjp_0);
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$4$f267b177(ajc$tjp_0);
        }
    }

    /**
     * Values are stored exactly as passed, with no range or null checks.
     */
    public TableLayoutItem(String name, int order, int width) {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$3$f267b177(ajc$tjp_1);
        }
        try {
            this.name = name;
            this.order = order;
            this.width = width;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_1);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$4$f267b177(ajc$tjp_1);
        }
    }

    public String getName() {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(ajc$tjp_2, this, this));
        }
        String string;
        try {
            string = this.name;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_2);
            }
            // A plain field read should not throw, but any throwable is still logged under this
            // method's join point and rethrown unchanged.
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(string, ajc$tjp_2);
        }
        return string;
    }

    public void setName(String name) {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(ajc$tjp_3, this, this, name));
        }
        try {
            this.name = name;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_3);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, ajc$tjp_3);
        }
    }

    public int getOrder() {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(ajc$tjp_4, this, this));
        }
        int n;
        try {
            n = this.order;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_4);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(Conversions.intObject(n), ajc$tjp_4);
        }
        return n;
    }

    public void setOrder(int order) {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(ajc$tjp_5, this, this, Conversions.intObject(order)));
        }
        try {
            this.order = order;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_5);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, ajc$tjp_5);
        }
    }

    public int getWidth() {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(ajc$tjp_6, this, this));
        }
        int n;
        try {
            n = this.width;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_6);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(Conversions.intObject(n), ajc$tjp_6);
        }
        return n;
    }

    public void setWidth(int width) {
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(Factory.makeJP(ajc$tjp_7, this, this, Conversions.intObject(width)));
        }
        try {
            this.width = width;
        } catch (Throwable e) {
            if (WorkplaceTracing.ajc$if_15()) {
                WorkplaceTracing.aspectOf().ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(e, ajc$tjp_7);
            }
            throw e;
        }
        if (WorkplaceTracing.ajc$if_15()) {
            WorkplaceTracing.aspectOf().ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(null, ajc$tjp_7);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable leaves as is. Nothing is ever returned.
        throw (T) thrown;
    }
}
