/*
 * Util.serialize turns an object into bytes and Util.deserialize reads it back, from a byte array
 * or from an InputStream. The tests expect java.util collections and FetchData messages to come
 * back and javax.print's Copies to be refused with InvalidClassException, for both kinds of input.
 */
package com.belmemex.p2ptl.querypipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belmemex.p2prs.fetch.message.FetchData;

import java.io.ByteArrayInputStream;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.print.attribute.standard.Copies;

import org.junit.Test;

public class UtilTest {

	@Test
	public void bytesCarryingRealMessagesReadBack() throws Exception {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		assertEquals(list, Util.deserialize(Util.serialize(list)));
		// The constructor arguments come back through the getters: this test reads the byte
		// payload, the stream test reads block number 2.
		FetchData data = (FetchData) Util.deserialize(Util.serialize(new FetchData(1, 2, new byte[] { 3, 4 })));
		assertArrayEquals(new byte[] { 3, 4 }, data.getData());
	}

	@Test(expected = InvalidClassException.class)
	public void bytesCarryingAClassOutsideJavaAndBelmemexAreRefused() throws Exception {
		Util.deserialize(Util.serialize(new Copies(2)));
	}

	@Test
	public void streamCarryingARealMessageReadsBack() throws Exception {
		FetchData data = (FetchData) Util.deserialize(new ByteArrayInputStream(Util.serialize(new FetchData(1, 2, new byte[] { 3 }))));
		assertEquals(2, data.getBlockNbr());
	}

	@Test(expected = InvalidClassException.class)
	public void streamCarryingAClassOutsideJavaAndBelmemexIsRefused() throws Exception {
		Util.deserialize(new ByteArrayInputStream(Util.serialize(new Copies(2))));
	}
}
