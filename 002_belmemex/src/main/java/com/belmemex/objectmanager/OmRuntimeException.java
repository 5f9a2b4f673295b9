package com.belmemex.objectmanager;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Represents business logic exceptions created  by the Object Manager 
 * and not involved with the persistence exceptions thrown by the Broker 
 */
public class OmRuntimeException extends RuntimeException{
	
	
	/**
	 * Loaded from 'messages' in this package when the class initializes. If the bundle is absent,
	 * the class fails to load.
	 */
	private static ResourceBundle bundle =
		ResourceBundle.getBundle(OmRuntimeException.class.getPackage().getName()+".messages");
	
	
	/**
	 * Allows to create the OmRuntimeException only with message 
	 * and without reference at the cause.
	 * @param message message that describes exception explicitly
	 */
	public OmRuntimeException(String message) {
		super(message);
	}

	/**
	 * Allows to create the OmRuntimeException with reference at the cause.
	 * @param message message that describes exception explicitly.
	 * @param cause cause of the OmRuntimeException exception, i.e. original exception that was thrown.
	 */
	public OmRuntimeException(String message, Exception cause) {
		super(message, cause);
	}
	
	/**
	 * Allows to create an exception using bundle key and passing the cause. Arguments 
	 * is optional and it suppose to have references at the arguments in the message.
	 * @param key key in the resource bundle which has parametrized text.
	 * @param cause reference at the causing exception or an error 
	 *    which lead to current exception.
	 * @param args arguments referenced using {} in the text.
	 */
	public OmRuntimeException(String key, Exception cause, Object args[]) {
		this(getMessageByKey(key, args), cause);
	}
	
	/**
	 * Falls back to the key itself when the bundle has no entry for it. Arguments are substituted
	 * only when args is non-null; otherwise the bundle text is returned unformatted.
	 */
	private static String getMessageByKey(String key, Object args[]){
		String resultMessage = key;
		try{
		resultMessage = bundle.getString(key);
		if(args != null){
			resultMessage = MessageFormat.format(resultMessage, args);
		}
		} catch(MissingResourceException mre){
		  //nothing, use default value given as function parameter
		}
		return resultMessage;
	}
}
