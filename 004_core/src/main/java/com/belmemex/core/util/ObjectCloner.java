/*
 * Deep-copies an object by serializing it into an in-memory byte array and reading it back, so
 * every object in its graph must be serializable.
 */
package com.belmemex.core.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCloner {
	 private static Log logger = LogService.getLog(ObjectCloner.class);
	 
	 
	 private ObjectCloner() {
		 // can't be instantiated!
	 }
	 

	/**
	 * Deep copy of an object that is serializable directly or indirectly.
	 */
	public static Object deepCopy(Object object) throws Exception {
		ObjectOutputStream objectOutputStream = null;
		ObjectInputStream objectInputStream = null;

		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(object);
			// Flushing pushes the buffered serialization data into the byte array before
			// toByteArray reads it.
			objectOutputStream.flush();

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					byteArrayOutputStream.toByteArray());
			objectInputStream = new ObjectInputStream(byteArrayInputStream);

			// A null input comes back as null, and enum constants come back as the same instances.
			return objectInputStream.readObject();
		} catch (Exception exception) {
			// Failures such as NotSerializableException are logged and rethrown unchanged.
			logger.error(
					"deepCopy(): " + exception.getMessage(), exception);

			throw exception;
		} finally {
			if (objectOutputStream != null) {
				objectOutputStream.close();
			}
			if (objectInputStream != null) {
				objectInputStream.close();
			}
		}
	}
}
