package com.belmemex.workplace.ui.documents;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * A date exported as a timestamp ("yyyy-MM-dd HH:mm:ss.f") comes back with its hour of day, noon
 * included.
 */
public class XMLFileToBObjectConverterTest {

	@Test
	public void noonInTimestampFormatStaysNoon() throws Exception {
		Timestamp noon = Timestamp.valueOf("2024-03-05 12:30:00");

		Date read = dateFromString(noon.toString());

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(read);
		assertEquals(12, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(noon.getTime(), read.getTime());
	}

	private static Date dateFromString(String text) throws Exception {
		Method method = XMLFileToBObjectConverter.class.getDeclaredMethod("getDateFromString", String.class);
		method.setAccessible(true);
		return (Date) method.invoke(new XMLFileToBObjectConverter(null, null), text);
	}
}
