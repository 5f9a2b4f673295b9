package com.belmemex.p2ptl.query;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DeInputStream;
import com.belmemex.p2ptl.security.EnOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Class to apply encription/decription to streams|byte[]
 *
 */
public class Criptor {

	// Buffer default for anything we process
	private final static int BUFF_SIZE = 65536;
    // decryptCipher
	private Cipher decryptCipher = null; 
    // encryptCipher
	private Cipher encryptCipher = null;     	
	// Key for encoding 
	protected SecretKey key = null;

	/**
	 * Constructor
	 */
	private Criptor() {
		super();
	}	
	
	/**
	 * Constructor
	 * 
	 * @param key the key
	 */
	public Criptor(String key) {
		super();
		initCiphers(key);
	}
	
	/**
	 * Initialize objects
	 * 
	 * @param password the password for final encript/decript routine
	 */
	private void initCiphers(String password) {
		// Placeholder for the built-in 32 byte key material
		byte keyBytes[] = new byte[32];		    	
		// Make a small hash from password 
		for (int i=0; i<password.length()&&i<keyBytes.length; i++) {
			keyBytes[i] = (byte) (keyBytes[i] & password.charAt(i));
		}
	    try {
	    	// Prepare the parameter to the SecretKeyFactory
		    DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
		    // Create the key
		    key = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
		    decryptCipher = newCipher(Cipher.DECRYPT_MODE);
		    encryptCipher = newCipher(Cipher.ENCRYPT_MODE);
	    } catch (Exception e) {
	    	Logger.error(this, e);
	    	throw new RuntimeException(e.getMessage());
	    }
	}	
	
	/**
	 * Get a encryted request. The input stream takes precedence over the
	 * byte array stream, which takes precedence over the raw byte array.
	 * 
	 * @param raw the request to encrypt as byte array stream
	 * @param rawIn the request to encrypt as input stream
	 * @param rawQuery the request to encrypt as byte array
	 * @param copy true to copy input stream to a byte array
	 * 
	 * @return the encryted request; on errors, the bytes encrypted so far
	 */
	public byte[] encryptQuery(ByteArrayOutputStream raw, InputStream rawIn, byte[]rawQuery, boolean copy) {
		if (raw == null && rawIn == null && rawQuery == null) {
			TLErrMessage.throwNullPointerException();
		}
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream(BUFF_SIZE); 
		EnOutputStream encOutputStream;
		try {
			encOutputStream = new EnOutputStream(encrypted, this.encryptCipher, copy, false);
			if(rawIn != null){
				int bytesRead = -1;
	            byte[] buff = new byte[BUFF_SIZE];
	            while ((bytesRead = rawIn.read(buff, 0, BUFF_SIZE)) != -1) {
	            	encOutputStream.write(buff, 0, bytesRead);
	            }				
			}else if(raw != null){
			    final byte[] buff = raw.toByteArray();
			    encOutputStream.write(buff);
			}else{
				encOutputStream.write(rawQuery);				
			}
			encOutputStream.close();
		} catch (Exception e) {
			Logger.error(this, e);
		}
        return encrypted.toByteArray();
	}

	/**
	 * Get a decrypted request
	 * 
	 * @param in the request to decrypt
	 * @param copy true to copy input stream to a byte array
	 * 
	 * @return the decrypted request, or null if the decrypting stream could not be created
	 */
	public InputStream decryptQuery(InputStream in, boolean copy) {
		TLErrMessage.throwNullPointerException(in);
		DeInputStream deIn = null;
		try {
			deIn = new DeInputStream(in, decryptCipher, copy);
		} catch (Exception e) {
			Logger.error(this, e);
		}
		return deIn;
	}	
	
	/**
	 * Get a decrypted request
	 * 
	 * @param encrypted the request to decrypt
	 * @param copy true to copy input stream to a byte array
	 * 
	 * @return the decrypted request, or null if the decrypting stream could not be created
	 */
	public InputStream decryptQuery(byte[] encrypted, boolean copy) {
		return decryptQuery(new ByteArrayInputStream(encrypted), copy);
	}

	/**
	 * New cipher instance
	 */
	private Cipher newCipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("DES");
		c.init(mode, this.key);
		return c;
	}	
}
