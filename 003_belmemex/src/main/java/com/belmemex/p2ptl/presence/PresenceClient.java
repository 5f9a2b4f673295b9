package com.belmemex.p2ptl.presence;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.pipe.IMessageBuilder;
import com.belmemex.p2ptl.pipe.PipeClient;

import java.io.IOException;

import net.jxta.endpoint.ByteArrayMessageElement;
import net.jxta.endpoint.Message;

/**
 * Used to send a presence event, by sending a map of String objects with binary content.
 * You create the client, fill the message and send it. You do not have feedback if
 * the network recept or handled is, as in UDP protocol. If you need to reuse the presence
 * message, just call clear() and your content is deleted.
 * 
 */
public final class PresenceClient implements IMessageBuilder, IDestructive {

	// The pipe client
	private PipeClient pipeClient = null;
	// The domain
	private IDomain domain = null;
	// The message
	private Message message = new Message();

	/**
	 * Constructor
	 * 
	 * @param domain the peer domain
	 * @param pipeName the local pipe name
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public PresenceClient(IDomain domain, String pipeName) throws IOException, InterruptedException {
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(pipeName);
		this.domain = domain;
		this.pipeClient = new PipeClient(domain, pipeName, this);
	}

	/**
	 * Destructor. Frees the pipe client and the message
	 */
	public void destruct() {
		if (this.pipeClient != null) {
			this.pipeClient.destruct();
			this.pipeClient = null;
			this.message = null;
		}
	}

	/**
	 * Finalizer
	 */
	protected void finalize() {
		if (this.pipeClient != null) {
			Logger.warning(this, "Finalizer's called before destruct(), FIXIT of " + this);
		}
		this.destruct();
	}

	/**
	 * Sends the message through the pipe client, only if the domain is enabled.
	 * 
	 * @throws Exception in case sending fails
	 */
	public void announce() throws Exception {
		if (this.domain.isEnabled()) {
			if (this.pipeClient != null) {
				this.pipeClient.send();
			}
		}
	}

	/**
	 * Sends the message through the pipe client, regardless of the domain state.
	 * 
	 * @throws Exception in case sending fails
	 */		
	public void announce2() throws Exception {
		if (this.pipeClient != null) {
			this.pipeClient.send();
		}
	}

	/**
	 * Just reset the message. After you previously sent a message, you can use 
	 * append() to repopulate it.
	 * 
	 */
	public void clear() {
		this.message.clear();
	}

	/**
	 * @param key the key
	 * @param data data, max 2^31 length
	 * @param size the number of bytes
	 * 
	 * @return self
	 */
	public PresenceClient append(String key, byte data[], int size) {
		TLErrMessage.throwNullPointerException(key);
		TLErrMessage.throwNullPointerException(data);
		this.message.addMessageElement(new ByteArrayMessageElement(key, null, data, size, null));
		return this;
	}

	/**
	 * Copies the appended elements into the given message.
	 *  
	 */
	public synchronized void build(Message msg) {
		Message.ElementIterator i = this.message.getMessageElements();
		while (i.hasNext()) {
			msg.addMessageElement((ByteArrayMessageElement) i.next());
		}
	}
}
