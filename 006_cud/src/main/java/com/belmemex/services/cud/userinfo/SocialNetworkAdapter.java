/*
 * Wraps a network SocialNetwork and answers messaging constraints from its two parallel lists,
 * keys and values. getConstraint finds a key's index in keys and reads the value at the same index
 * in values; the typed getters then parse that text as a long or a boolean. Limitation messages
 * come from a ResourceBundle named after this class, and the key is chosen by network id.
 */
package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.ISocialNetwork;
import com.belmemex.cud.client.network.SocialNetwork;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class SocialNetworkAdapter implements ISocialNetwork{

	private int id;
	private String name;
	private List<String> keys;
	private List<String> values;

	
	public SocialNetworkAdapter(){
		keys = new LinkedList<String>();
		values = new LinkedList<String>();
	}
	
	public SocialNetworkAdapter(SocialNetwork network) {
		keys = new LinkedList<String>();
		values = new LinkedList<String>();
		this.id = network.getId();
		this.name = network.getName();
		// The empty lists created just above are replaced by whatever the network returns, so keys
		// and values must line up index for index.
		this.keys = network.getKeys();
		this.values = network.getValues();
	}
	
	private String getConstraint( String key ) {
		// A missing key makes indexOf return -1, and get(-1) then throws
		// IndexOutOfBoundsException, so every typed getter below needs its key to be present.
		int index = keys.indexOf( key );
		return values.get( index );
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public long getMessageSubjectMaxLength(){
		// Long.parseLong throws NumberFormatException when the stored value isn't a decimal
		// integer.
		return Long.parseLong( getConstraint( "message.subject.maxlength" ) );
	}
	
	public long getMessageBodyMaxLength(){
		return Long.parseLong( getConstraint( "message.body.maxlength" ) );
	}
	
	public boolean isMessageBodySupportsHtml(){
		// Boolean.parseBoolean returns true only for "true" in any letter case; any other value,
		// or null, gives false.
		return Boolean.parseBoolean( getConstraint( "message.body.supports.html" ) );
	}
	
	public boolean isMessageDeliveryAllowsDuplicate(){
		return Boolean.parseBoolean( getConstraint( "message.delivery.gmail.directly" ) );
	}
	
	public boolean isMessageDeliveryGmailDirectly(){
		return Boolean.parseBoolean( getConstraint( "message.delivery.gmail.directly" ) );
	}
	
	public boolean isMessageDeliverySupportsBulk(){
		return Boolean.parseBoolean( getConstraint( "message.delivery.supports.bulk" ) );
	}
	
	public boolean isMessageSendingFree(){
		// Only id 6 gives false; every other id, including 0 from the empty constructor, counts as
		// free.
		boolean isFree = true;
		switch (this.id) {
		case 6: // XING
			isFree = false;
			break;
		default:
			break;
		}
		return isFree;
	}
	
	public boolean hasLimitation() {
		return true;
	}
	
	public String getLimitationMessage() {
		return getLimitationMessage( java.util.Locale.getDefault() );
	}

	public String getLimitationMessage( Locale locale ) {
		// getBundle throws MissingResourceException if no bundle matches the class name, and
		// getString throws the same exception for a missing key.
		ResourceBundle bundle = ResourceBundle.getBundle( getClass().getCanonicalName(), locale );
		String message = null;
		// Ids 6 and 4 have their own message keys; any other id falls back to the shared
		// limitation.message key.
		switch ( id ) {
		case 6: // XING
			message = bundle.getString( "limitation.message.xing" ); 
			break;
		case 4: // Facebook
			message = bundle.getString( "limitation.message.facebook" ); 
			break;
		default:
			message = bundle.getString( "limitation.message" ); 
			break;
		}
		return message;
	}

}
