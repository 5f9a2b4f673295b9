/*
 * Exercises XMLFileToBObjectConverter three ways: parsing a timestamp string through its private
 * getDateFromString, reading back a bean file that XMLEncoder wrote, and handling a hand-written
 * decoder file that must come back as null. The timestamp test checks both the hour of day and the
 * exact milliseconds. Each test writes its files into a TemporaryFolder that JUnit creates before
 * the test and deletes after it.
 */
package com.belmemex.workplace.ui.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A date exported as a timestamp ("yyyy-MM-dd HH:mm:ss.f") comes back with its hour of day, noon
 * included. A bean file as the export writes it is read back, and one naming another class is
 * refused.
 */
public class XMLFileToBObjectConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void noonInTimestampFormatStaysNoon() throws Exception {
		// Timestamp.valueOf reads the text in the local time zone, and toString gives back
		// "2024-03-05 12:30:00.0", which is the text the converter has to parse.
		Timestamp noon = Timestamp.valueOf("2024-03-05 12:30:00");

		Date read = dateFromString(noon.toString());

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(read);
		assertEquals(12, calendar.get(Calendar.HOUR_OF_DAY));
		// Equal milliseconds show that the date, minutes and seconds came through too, not just
		// the hour.
		assertEquals(noon.getTime(), read.getTime());
	}

	@Test
	public void exportedBeanFileIsReadBack() throws Exception {
		Map<String, Object> captions = new HashMap<String, Object>();
		captions.put("Title", "Fix bug");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("title", "Fix bug");
		// A null entry is stored on purpose: the last assertion compares the whole map, so the
		// null value has to survive the round trip.
		values.put("due", null);
		File file = folder.newFile("Task_Fix bug.xml");
		XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file));
		encoder.writeObject(new IObjectReflectionBean("type", "Task", "Fix bug", "alice", "1.0",
				"com.belmemex.models.Task", "model", "vendor", "2.0", captions, values));
		encoder.close();

		IObjectReflectionBean read = XMLFileToBObjectConverter.extractObjectInfoFromXMLFile(file);

		assertEquals("com.belmemex.models.Task", read.getClassDescriptorFullName());
		assertEquals("alice", read.getCreatedBy());
		// getAttributes returns the captions map, which is keyed "Title", while getRealAttributes
		// returns the values map, which is keyed "title".
		assertEquals("Fix bug", read.getAttributes().get("Title"));
		assertEquals(values, read.getRealAttributes());
	}

	@Test
	public void beanFileNamingAnotherClassIsRefused() throws Exception {
		File file = folder.newFile("Task_Other.xml");
		// The file names the bean class itself, but its realAttributes map receives a
		// java.util.Date that the decoder builds while it reads, and the converter is expected to
		// answer with null instead of a bean.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<java version=\"17\" class=\"java.beans.XMLDecoder\">\n"
				+ " <object class=\"" + IObjectReflectionBean.class.getName() + "\">\n"
				+ "  <void property=\"realAttributes\">\n"
				+ "   <object class=\"java.util.HashMap\">\n"
				+ "    <void method=\"put\">\n"
				+ "     <string>due</string>\n"
				+ "     <object class=\"java.util.Date\"/>\n"
				+ "    </void>\n"
				+ "   </object>\n"
				+ "  </void>\n"
				+ " </object>\n"
				+ "</java>\n").getBytes(StandardCharsets.UTF_8));

		assertNull(XMLFileToBObjectConverter.extractObjectInfoFromXMLFile(file));
	}

	private static Date dateFromString(String text) throws Exception {
		// The parser is private, so it is reached by reflection with setAccessible; the converter
		// is built with two null arguments only to serve as the receiver of the call.
		Method method = XMLFileToBObjectConverter.class.getDeclaredMethod("getDateFromString", String.class);
		method.setAccessible(true);
		return (Date) method.invoke(new XMLFileToBObjectConverter(null, null), text);
	}
}
