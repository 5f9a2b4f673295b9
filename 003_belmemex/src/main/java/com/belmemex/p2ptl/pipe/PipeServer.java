/*
 * Opens an input pipe whose received messages go to an IMessageParser, and advertises it so a
 * PipeClient can find it. Creation derives a group-scoped hashed name, reuses a discovered
 * advertisement with that name or builds a new one, publishes it locally, opens the input pipe
 * with this object as listener, then publishes it remotely. When the domain has no rendezvous
 * connection yet, the server registers itself with the domain, and handle() republishes once
 * SUPER_CONNECT arrives.
 */
package com.belmemex.p2ptl.pipe;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.IOException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.endpoint.Message;
import net.jxta.id.IDFactory;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.PipeID;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;

/**
 * A pipe server passing received messages to an <code>IMessageParser</code>.
 *
 * @see PipeClient
 */
public final class PipeServer implements PipeMsgListener, IRendezVousListener,
        IDestructive {

    private IDomain domain = null;
    private InputPipe pipeIn = null;
    private PipeService pipeSvc = null;
    private IMessageParser parser = null;
    /**
     * Type strings for setType; the three-argument constructor uses JxtaPropagate instead.
     */
    public static final String UNICAST_TYPE = "JxtaUnicast";
    public static final String UNICAST_SECURE_TYPE = "JxtaUnicastSecure";

    public PipeServer (IDomain domain, String pipeName, String type,
            IMessageParser parser) throws IOException {
        create (domain, pipeName, type, parser);
    }

    public PipeServer (IDomain domain, String pipeName,
            IMessageParser parser) throws IOException {
        create (domain, pipeName, "JxtaPropagate", parser);
    }

    private void create (IDomain domain, String pipeName, String type, IMessageParser parser)
            throws IOException {
        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(pipeName);
        // Each null argument throws NullPointerException before any field is set.
        TLErrMessage.throwNullPointerException(type);
        TLErrMessage.throwNullPointerException(parser);

        this.domain = domain;
        this.parser = parser;
        this.pipeSvc = this.domain.getPeerGroup().getPipeService();

        String serverName = buildServerName (this.domain, pipeName);

        PipeAdvertisement pipeAdv = null;
        /* Reuse an already discovered pipe advertisement, otherwise create a new one */
        if ((pipeAdv = DiscoveryUtils.discoverPipe (serverName, this.domain)) == null) {
            pipeAdv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
                    PipeAdvertisement.getAdvertisementType());

            PipeID pipeID = null;
            // A propagate pipe's ID is seeded from the group ID and the hashed name, so every peer
            // building this name in the same group gets the same pipe ID; other types get a random
            // one.
            if (type.equals ("JxtaPropagate")) {
                pipeID = newPropagationPipeID (this.domain, serverName.getBytes ());
            } else {
                /* Other pipe types get a new random pipe ID */
                pipeID = IDFactory.newPipeID(
                        this.domain.getPeerGroup().getPeerGroupID ());
            }
            pipeAdv.setPipeID (pipeID);
            pipeAdv.setName (serverName);
            pipeAdv.setType (type);
        }

        /* Publish the advertisement locally before the pipe's allocation */
        try {
            this.domain.getPeerGroup().getDiscoveryService ().publish(pipeAdv);
        } catch (IOException ex) {
            // A failed local publish is only logged; the input pipe is still created.
            Logger.error (this, ex);
        }

        this.pipeIn = this.pipeSvc.createInputPipe(pipeAdv, this);

        if (!this.domain.isConnectedToRendezVous()) {
            Logger.warning (this, "ADV's published off-line within: "
                    + this.domain.getName ());
            Logger.normal (this, "Republishing's enqueued for: " + serverName);
            // Registering queues this server for handle(), which republishes after the rendezvous
            // connection comes up.
            this.domain.register(this);
        }

        /* Get that pipe registered remotelly */
        this.domain.getPeerGroup().getDiscoveryService ().remotePublish (pipeAdv);
    }

    public void destruct () {
        try {
            // domain serves as the live flag: once cleared, repeated calls, including the one from
            // finalize, do nothing.
            if (domain != null) {
                domain.unregister(this);
                if (pipeIn != null) pipeIn.close();

                pipeIn = null;
                domain = null;
                parser = null;
                pipeSvc = null;
            }
        } catch (Exception ex) {
            // Exceptions during cleanup are logged, so destruct never throws.
            Logger.warning ("destruct()", ex);
        }
    }

    @Override
    protected void finalize () throws Throwable {
        if (domain != null) {
            Logger.warning (this, "Finalizer's called before destruct(), "
                    + "FIXIT of " + this);
        }
        destruct();
        super.finalize();
    }

    private static PipeID newPropagationPipeID (IDomain domain, byte[] pipeName) {
        return IDFactory.newPipeID(domain.getPeerGroup().getPeerGroupID(), pipeName);
    }

    /**
     * Example: pipe name "chat" in group "G" hashes the bytes of "chatG" with MD5 and returns the
     * hex form; package visibility lets PipeClient derive the identical name.
     */
    static String buildServerName (IDomain domain, String serverName) {
        StringBuffer sb = new StringBuffer (serverName);
        /* Scope the name to the peer group */
        sb.append (domain.getPeerGroup().getPeerGroupName());
        /* Hash via MD5... */
        serverName = SecurityUtils.toHexString(
                SecurityUtils.md5Hash(sb.toString().getBytes()));
        Logger.trace (PipeServer.class, "Pipe name's built: " + serverName);

        return serverName;
    }

    /**
     * @see net.jxta.pipe.PipeMsgListener#pipeMsgEvent(net.jxta.pipe.PipeMsgEvent)
     */
    @Override
    public void pipeMsgEvent(PipeMsgEvent event) {
        try {
            Message msg = event.getMessage();
            // Null messages and messages with no elements are dropped before reaching the parser.
            if (msg == null) return;
            if (!msg.getMessageElements ().hasNext ()) return;

            parser.parse(msg);
        } catch (Exception ex) {
            // Parser exceptions are logged and swallowed, so they never reach the pipe service
            // invoking this listener.
            Logger.error (this, ex);
        }
    }

    /**
     * Re-publish the adv (afer peer's come on-lin) for a discovery req
     * originated by TL itself - the other TL instance at a remotepeer
     */
    public void handle(RendezVousEvent event) {
        /* Status 0: connected to the rendezvous */
        if (event.getStatus () == RendezVousEvent.SUPER_CONNECT) {
            // Republishes the open input pipe's advertisement, then unregisters so later connect
            // events don't republish again; other statuses are ignored.
            domain.getPeerGroup ().getDiscoveryService ().remotePublish (
                    pipeIn.getAdvertisement());
            domain.unregister(this);
            Logger.normal (this, "ADV's republished for: " +
                    pipeIn.getAdvertisement().getName());
        }
    }
}
