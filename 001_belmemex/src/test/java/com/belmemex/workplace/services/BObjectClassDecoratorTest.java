/*
 * Checks that a DATETIME attribute's change-log text at 12:30 comes back in the form
 * BelmemexDateFormatter gives for the same moment, using a proxy for the attribute descriptor.
 */
package com.belmemex.workplace.services;

import static org.junit.Assert.assertEquals;

import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.Test;

/**
 * Readable change-log values of date attributes.
 */
public class BObjectClassDecoratorTest {

	/**
	 * The change log stores dates as Timestamp.toString(), in 24-hour form; noon must stay noon.
	 */
	@Test
	public void timestampTextAtNoonKeepsNoon() {
		// Only getType and getName answer; every other descriptor method returns null.
		IAttributeDescriptor desc = (IAttributeDescriptor) Proxy.newProxyInstance(
				IAttributeDescriptor.class.getClassLoader(), new Class[] { IAttributeDescriptor.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getType")) {
							return TypeDescriptor.DATETIME;
						}
						if (method.getName().equals("getName")) {
							return "dueDate";
						}
						return null;
					}
				});
		Calendar cal = Calendar.getInstance();
		// clear also zeroes the milliseconds, matching the text's .0 fraction.
		cal.clear();
		cal.set(2024, Calendar.MARCH, 5, 12, 30, 0);

		String shown = new BObjectClassDecorator().getReadableStringProperty(desc, "2024-03-05 12:30:00.0", null);

		// The expected value is built with HOUR_OF_DAY 12, so the decorator must read the text's
		// 12 as noon.
		assertEquals(BelmemexDateFormatter.getFormattedDate(cal.getTime()), shown);
	}
}
