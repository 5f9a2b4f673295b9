/*
 * Calls handlers on a small form through UIEventRunner, by name and with typed arguments. The
 * tests check what comes back when the name is empty or null, when the handler throws, and when no
 * such method exists.
 */
package com.belmemex.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belmemex.forms.events.ApplyEvent;

import org.junit.Test;

/**
 * Form event handlers (onSave, beforeShow, onApply...) are public methods of the form class that
 * UIEventRunner calls by name.
 */
public class UIEventRunnerTest {

    /**
     * Each handler leaves a trace in a field, or throws, so every test can see which call ran.
     */
    public static class TestForm extends UIForm {
        String calls = "";
        Object applied;

        public void onSave() {
            calls += "onSave;";
        }

        public void onApply(ApplyEvent e) {
            applied = e.getSource();
        }

        public void refuse() throws UIFormException {
            throw new UIFormException("refused");
        }

        public void crash() {
            throw new IllegalStateException("crash");
        }
    }

    @Test
    public void callsTheNamedHandler() throws UIFormException {
        TestForm form = new TestForm();
        UIEventRunner.run(form, "onSave");
        // a form without that handler set has an empty or no event name
        UIEventRunner.run(form, "");
        UIEventRunner.run(form, null);
        // Only the named call left a trace: an empty or null name calls nothing and throws
        // nothing.
        assertEquals("onSave;", form.calls);

        Object source = new Object();
        // The overload with parameter types finds onApply(ApplyEvent) and passes the given event
        // through.
        UIEventRunner.run(form, "onApply", new Class[] { ApplyEvent.class },
                new Object[] { new ApplyEvent(source) });
        assertSame(source, form.applied);
    }

    @Test
    public void handlerFailuresBecomeUIFormExceptions() {
        TestForm form = new TestForm();
        try {
            // A UIFormException from the handler reaches the caller with its own message.
            UIEventRunner.run(form, "refuse");
            fail();
        } catch (UIFormException e) {
            assertEquals("refused", e.getMessage());
        }
        try {
            // Any other exception is wrapped, with the handler's own exception as the cause, not a
            // reflection wrapper.
            UIEventRunner.run(form, "crash");
            fail();
        } catch (UIFormException e) {
            assertEquals(IllegalStateException.class, e.getCause().getClass());
        }
        try {
            // A name with no matching public method fails with NoSuchMethodException as the cause.
            UIEventRunner.run(form, "noSuchHandler");
            fail();
        } catch (UIFormException e) {
            assertEquals(NoSuchMethodException.class, e.getCause().getClass());
        }
    }
}
