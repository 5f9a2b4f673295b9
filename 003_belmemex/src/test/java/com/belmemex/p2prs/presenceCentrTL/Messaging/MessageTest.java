/*
 * Round-trips Message and CustomizedMessage through serialize and Message.deserialize, which reads
 * from a QueryEvent built around the serialized bytes. The checks show that deserialize restores
 * the subclass with its customized type and answer id, along with the id, command code, type and
 * parameter length.
 */
package com.belmemex.p2prs.presenceCentrTL.Messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.query.QueryEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.junit.Test;

public class MessageTest {

	/**
	 * setAccessible lets the test call this constructor whatever its access; the domain is null
	 * and the peer name is fixed.
	 */
	private static QueryEvent event(byte[] data) throws Exception {
		Constructor<QueryEvent> c = QueryEvent.class.getDeclaredConstructor(IDomain.class, InputStream.class, String.class);
		c.setAccessible(true);
		return c.newInstance(null, new ByteArrayInputStream(data), "peer");
	}

	@Test
	public void plainMessageIsRestored() throws Exception {
		Message sent = new Message(Message.MSG_TYPE.MSG_TYPE_QUERY, 7, new byte[] {1, 2, 3});
		Message got = Message.deserialize(event(sent.serialize()));
		assertNotNull(got);
		assertEquals(sent.getId(), got.getId());
		assertEquals(7, got.getCmdCode());
		assertEquals(Message.MSG_TYPE.MSG_TYPE_QUERY, got.getType());
		assertEquals(3, got.getParam().length);
	}

	@Test
	public void customizedMessageIsRestored() throws Exception {
		CustomizedMessage sent = new CustomizedMessage(CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RDV_QUERY, 5, new byte[] {4}, 42L);
		// deserialize is declared to return Message, so the instanceof check is what shows the
		// subclass was rebuilt.
		Message got = Message.deserialize(event(sent.serialize()));
		assertTrue(got instanceof CustomizedMessage);
		assertEquals(CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RDV_QUERY, ((CustomizedMessage) got).getCustomizedType());
		assertEquals(42L, ((CustomizedMessage) got).getAnswerToMessageId());
		assertEquals(5, got.getCmdCode());
	}
}
