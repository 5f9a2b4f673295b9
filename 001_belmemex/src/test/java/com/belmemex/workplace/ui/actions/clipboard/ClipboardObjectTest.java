/*
 * Checks that a ClipboardObject built on an object whose connection answers every call with null
 * reports an empty source dynamic space id instead of failing. The object under test is an
 * anonymous BObject whose connection and class descriptor are both proxies made by stub.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import static org.junit.Assert.assertEquals;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * An object whose connection has no dynamic space gives an empty source space id.
 */
public class ClipboardObjectTest {

	@Test
	public void noDynamicSpaceGivesEmptySourceId() {
		BObject object = new BObject() {
			@Override
			public IConnection getConnection() {
				return stub(IConnection.class, null);
			}

			@Override
			public IClassDescriptor getClassDescriptor() {
				return stub(IClassDescriptor.class, "Document");
			}
		};

		assertEquals("", new ClipboardObject(object, null).getSourceDynamicSpaceId());
	}

	/**
	 * Builds a JDK dynamic proxy for the one interface that answers every method call with the
	 * same result, so the stubbed connection returns null for any call and the descriptor returns
	 * "Document".
	 */
	private static <T> T stub(Class<T> type, final Object result) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return result;
					}
				}));
	}
}
