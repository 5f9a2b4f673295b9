package com.belmemex.workplace.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A Go to Workspace entry is an OpenDynamicSpaceAction made for one space: asking whether it is
 * enabled (the menu asks while it builds its entries) leaves it on that space, whatever is
 * selected in My Spaces.
 */
public class OpenDynamicSpaceActionTest {

    @Test
    public void anEntryKeepsItsOwnSpace() {
        IDynamicSpaceAdapter alpha = (IDynamicSpaceAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDynamicSpaceAdapter.class }, (proxy, method, args) -> null);
        OpenDynamicSpaceAction entry = new OpenDynamicSpaceAction(alpha, "Alpha Project");

        assertTrue(entry.isEnabled());
        assertSame(alpha, entry.dsAdapter);
    }
}
