/*
 * A serializable envelope of type, command code and byte payload, stamped at construction with a
 * time-based id. serialize turns it into Java-serialized bytes for sending, and deserialize
 * rebuilds it from an incoming query event, accepting only the message classes of this package,
 * their enums and byte arrays. Both methods report failure by returning null instead of throwing.
 */
package com.belmemex.p2prs.presenceCentrTL.Messaging;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.query.QueryEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is wrapper for sending messages.
 */
class Message implements Serializable{
	
	private static final long serialVersionUID = 3654L;
	
	private static final Log log = LogService.getLog(Message.class);
	/**
	 * Lock used while a unique ID is generated for each message
	 */
	private static String synchro_UID = new String("synchro");
	/**
	 * Epoch milliseconds taken from the clock in the constructor; the repository uses it as the
	 * key that responses are matched against.
	 */
	private long id = 0;
	/**
	 * To distinguish request from response
	 */
	enum MSG_TYPE {
		MSG_TYPE_QUERY,
		MSG_TYPE_RESPONSE
		}
	private MSG_TYPE type;
	/**
	 * Command code - something programm defined
	 */
	private int cmdCode;
	/**
	 * Can carry arbitrary more information
	 */
	private byte[] param;
	
	Message(MSG_TYPE type, int cmdCode, byte[] param){
		if (log.isDebugEnabled()) log.debug("Creating message");
		// Holding the shared lock, each construction waits in 10 ms steps until the clock reads
		// differently from its value on entry. Ids from one process are therefore taken one at a
		// time, and each construction blocks for at least 10 ms.
		synchronized (synchro_UID) {
			 // A GMT calendar still gives plain epoch milliseconds, so the zone does not change
			 // the id.
			 long lastId = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis(); 
			 do {
				 try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				 id = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
			} while (id == lastId);
		}
		this.type = type;
		this.cmdCode = cmdCode; 
		this.param = param;
		if (log.isDebugEnabled()) log.debug("Created message id="+id+", type="+type+",cmdCode="+cmdCode+",param"+(param==null?"null":"not null"));
	}
	
	byte[] serialize() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// Writes the whole object, including a CustomizedMessage subclass's fields, because
			// the runtime class is serialized.
			oos.writeObject(this);
			oos.close();
		} catch (IOException e) {
			log.error("!!!THIS SHOULD NOT HAPPEN Error during Message serialization", e);
			// Callers treat a null result as a send error.
			return null;
		}
		return bos.toByteArray();
	}
	
	/**
	 * Trying to restore sent message
	 */
	static Message deserialize(QueryEvent event) {
		if (event==null) return null;
		Object obj=null;
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(event.getQuery()) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String n = desc.getName();
					// Any class name outside this list, "java.lang.Enum" and "[B" (the JVM name
					// for byte[]) makes the stream throw before that class is loaded. The
					// exception is an IOException, so it ends in the null return below.
					if (!n.equals(Message.class.getName()) && !n.equals(MSG_TYPE.class.getName())
							&& !n.equals(CustomizedMessage.class.getName())
							&& !n.equals(CustomizedMessage.CM_MSG_TYPE.class.getName())
							&& !n.equals("java.lang.Enum") && !n.equals("[B")) {
						throw new InvalidClassException(n, "Unexpected class in message");
					}
					return super.resolveClass(desc);
				}
			};
			obj = ois.readObject();
		} catch (IOException e) {
			log.error("!!!THIS SHOULD NOT HAPPEN Error during Message deserialization", e);
			return null;
		} catch (ClassNotFoundException e) {
			log.error("!!!THIS SHOULD NOT HAPPEN Error during Message deserialization - ClassNotFoundException", e);
			return null;
		}
		// A failure to close is ignored because the object has already been read.
		try {
			ois.close();
		} catch (IOException e) {
		}
		// A stream holding some other allowed type, such as a bare enum constant, also gives null.
		if (obj instanceof Message) {
			return (Message)obj;
		} else return null;
	}
	
	public long getId() {
		return this.id;
	}

	public int getCmdCode() {
		return this.cmdCode;
	}

	public MSG_TYPE getType() {
		return this.type;
	}

	public byte[] getParam() {
		return this.param;
	}

	void setParam(byte[] param) {
		this.param = param;
	}

	void setType(MSG_TYPE type) {
		this.type = type;
	}
}
