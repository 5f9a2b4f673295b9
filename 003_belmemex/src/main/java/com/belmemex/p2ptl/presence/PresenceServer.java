package com.belmemex.p2ptl.presence;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.pipe.IMessageParser;
import com.belmemex.p2ptl.pipe.PipeServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import net.jxta.endpoint.ByteArrayMessageElement;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;

/**
 * The presence server allows you to register handlers that are called when a message is received on its pipe.
 */
public final class PresenceServer implements IMessageParser, IDestructive {

    // List of handlers
    private Vector handlers = new Vector();
    // The pipe server
    private PipeServer pipeServer = null;
    // The domain
    private IDomain domain = null;
    // The whole data copy is done
    private boolean copy = false;

    /**
     * Constructor. Prepares the pipe server to receive messages on the given pipe.
     *  
     * @param domain the peer domain
     * @param pipeName the local pipe name to wait on
     * @param copy used when each data in a new byte array, to exclude leakage
     * 
     * @throws IOException in case we have explicit IO errors
     */
    public PresenceServer(IDomain domain, String pipeName, boolean copy) throws IOException {
        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(pipeName);
        this.copy = copy;
        this.domain = domain;
        this.pipeServer = new PipeServer(domain, pipeName, this);
    }

    /**
     * Destructor. Frees handlers and pipe server
     */
    public synchronized void destruct() {
        if (this.handlers != null) {
            if (this.handlers.size() > 0) {
                Logger.warning(this, "There are handlers still not unregistered: " + this.handlers.size());
            }
            this.handlers.removeAllElements();
            this.pipeServer.destruct();
            this.pipeServer = null;
            this.handlers = null;
        }
    }
    
    /**
     * Finalizer
     */
    protected void finalize() throws Throwable {
        if (this.handlers != null) {
            Logger.warning(this, "Finalizer's called before destruct(), FIXIT of " + this);
        }
        this.destruct();
        super.finalize();
    }

    /**
     * Register a presence handler. Registrations are cumulative. 
     * 
     * @param presenceHandler the presence handler
     * @return true if registered handler, false otherwise
     */
    public synchronized boolean register(IPresenceHandler presenceHandler) {
        TLErrMessage.throwNullPointerException(presenceHandler);
        return this.handlers.add(presenceHandler);
    }

    /**
     * Unregister a presence handler. You must unregister only a registered handler.
     * 
     * @param presenceHandler the presence handler
     * @return true if unregistered handler, false otherwise
     */
    public synchronized boolean unregister(IPresenceHandler presenceHandler) {
        TLErrMessage.throwNullPointerException(presenceHandler);
        return this.handlers.remove(presenceHandler);
    }

    /**
     * Collects the byte array elements of the message into a map and passes it to all the handlers.
     * Exceptions thrown by handlers are logged and skipped.
     * 
     * @param message the message
     */
    public synchronized void parse(Message message) {
        if ((message != null) && (this.handlers != null) && this.domain.isEnabled()) {
            Message.ElementIterator j = message.getMessageElements();
            MessageElement msge = null;
            ByteArrayMessageElement baMsge = null;
            HashMap data = new HashMap(message.getMessageNumber());
            while (j.hasNext()) {
                try {
                    msge = j.next();
                    // We send from client ByteArray messages only
                    if (msge instanceof ByteArrayMessageElement) {
                        baMsge = (ByteArrayMessageElement) msge;
                        data.put(baMsge.getElementName(), baMsge.getBytes(this.copy));
                    }
                } catch (Exception e) {
                    // Do not add it
                    Logger.warning(this, e);
                }
            }
            // Process the request only if the message is not empty
            if (!data.isEmpty()) {
                PresenceEvent presenceEvent = null;
                for (int k=0; k< this.handlers.size(); k++) {
                    try {
                        // Create the presence event; all handlers share the same data map
                        presenceEvent = new PresenceEvent(this.domain, data);
                        // Notify handler
                        ((IPresenceHandler) this.handlers.get(k)).handle(presenceEvent);
                    } catch (Exception e) {
                        Logger.warning(this, e);
                    }
                }
            }
        }
    }
}
