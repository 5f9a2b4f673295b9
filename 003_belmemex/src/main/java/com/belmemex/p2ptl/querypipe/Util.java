/*
 * Converts between objects and Java serialization bytes for messages passed over query pipes, with
 * every read checked against the PEER_CLASSES filter.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.p2ptl.query.QueryEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Util {
	/** Admits only the JDK's and this program's own classes, as data from peers or files holds. */
	public static final ObjectInputFilter PEER_CLASSES = ObjectInputFilter.Config.createFilter("java.**;com.belmemex.**;!*");

	private Util() {
		super();
	}
	
	public static Object deserialize(QueryEvent p_queryEvent)
			throws IOException, ClassNotFoundException {
		// A null event yields null; otherwise its query stream is read by the stream overload.
		return (p_queryEvent == null) ? null : deserialize(p_queryEvent
				.getQuery());
	}
	
	public static Object deserialize(InputStream p_istream) throws IOException,
			ClassNotFoundException {
		if (p_istream == null)
			return null;

		// deserialize
		ObjectInputStream ostream = new ObjectInputStream(p_istream);
		// Set before readObject, so a class outside the allowed packages makes readObject throw
		// InvalidClassException instead of being built.
		ostream.setObjectInputFilter(PEER_CLASSES);
		Object obj = ostream.readObject();
		ostream.close();

		return obj;
	}
	
	public static Object deserialize(byte[] p_bmsg)
			throws IOException, ClassNotFoundException {

		// deserialize
		ByteArrayInputStream ibyte = new ByteArrayInputStream(p_bmsg, 0, p_bmsg.length);
		ObjectInputStream ostream = new ObjectInputStream(ibyte);
		ostream.setObjectInputFilter(PEER_CLASSES);
		Object obj = ostream.readObject();
		ostream.close();

		return obj;
	}
	
	public static byte[] serialize(Object p_data) throws IOException {
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		ObjectOutputStream ostream = new ObjectOutputStream(bstream);
		ostream.writeObject(p_data);
		// Closing flushes the stream's buffered bytes into bstream, so toByteArray must come after
		// it.
		ostream.close();
		return bstream.toByteArray();
	}

	public static int bytesNumber(byte[] p_bytes) {
		// Null counts as zero, which lets log lines report sizes without a check.
		return (p_bytes == null) ? 0 : p_bytes.length;
	}
}
