/*
 * Turns an account id and peer id pair into Base64 text through Java serialization, and turns that
 * text back into an object. toString writes the object with an ObjectOutputStream and encodes the
 * bytes, and fromString decodes them and reads them with a stream that resolves only LocalStatus
 * class descriptors. fromString returns null when the text holds a null or an object of another
 * class. Any other decoding or reading failure reaches the caller as a RuntimeException.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class LocalStatus implements Serializable {

    /**
     * Text written by toString carries this number. If it differs from the reader's, reading fails
     * with an InvalidClassException that names LocalStatus, so fromString rethrows it instead of
     * returning null.
     */
    private static final long serialVersionUID = -8218068486920784409L;

    private static final Log log = LogService.getLog(LocalStatus.class);

    private String accountId;

    private String peerId;

    /**
     * The input is expected to be text produced by toString, whose round trip restores accountId
     * and peerId.
     */
    public static LocalStatus fromString(String serialized) {
	LocalStatus object = null;
	try {
	    byte[] bytes = Base64.base64ToByteArray(serialized);
	    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	    Object obj = new ObjectInputStream(bais) {
		protected Class<?> resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException {
		    // Any class descriptor other than LocalStatus aborts the read, and the text is
		    // answered as not a LocalStatus. String field values do not pass through
		    // resolveClass, so they are still accepted.
		    if (!LocalStatus.class.getName().equals(desc.getName())) {
			throw new InvalidClassException(desc.getName(),
				"unexpected class in LocalStatus data");
		    }
		    return super.resolveClass(desc);
		}
	    }.readObject();
	    // obj is null only when the stream encodes a null reference. A non-LocalStatus object
	    // cannot get this far because resolveClass rejects its class first.
	    if (obj instanceof LocalStatus) {
		object = (LocalStatus) obj;
	    } else {
		if (obj == null) {
		    log.warn("object is not an LocalStatus object is null!");
		} else {
		    log.warn("object is not an LocalStatus object is "
			    + obj.getClass().getName());
		}
		return null;
	    }
	    return object;
	} catch (InvalidClassException e) {
	    // e.classname holds the name passed in resolveClass, so a rejected foreign class returns
	    // null. A failure that names LocalStatus itself, such as a version mismatch, is wrapped
	    // and thrown.
	    if (!LocalStatus.class.getName().equals(e.classname)) {
		// the text holds another object, e.g. an AccountStatus
		return null;
	    }
	    throw new RuntimeException(e);
	} catch (Exception e1) {
	    // Bad Base64, truncated bytes and other read errors end up here.
	    throw new RuntimeException(e1);
	}
    }
    
    public String getAccountId() {
        return accountId;
    }
    
    public void setAccountId( String accountId ) {
	this.accountId = accountId;
    }

    public String getPeerId() {
	return peerId;
    }
    
    public void setPeerId( String peerId ) {
	this.peerId = peerId;
    }

    /**
     * Returns the serialized Base64 form, not readable text, so it can be passed straight to
     * fromString.
     */
    public String toString() {
	Exception error = null;
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    new ObjectOutputStream(baos).writeObject(this);
	    byte[] bytes = baos.toByteArray();
	    return Base64.byteArrayToBase64(bytes);
	} catch (Exception e) {
	    error = e;
	}
	// Reached only after the catch block has stored the failure.
	throw new RuntimeException(error);
    }


}
