/*
 * Opens a JXTA server socket on a pipe advertisement named by a unique server name, and makes that
 * advertisement findable by other peers. The constructor reuses an advertisement already
 * discovered under the name, or else creates one with a new pipe id. It then publishes the
 * advertisement locally, opens the JxtaServerSocket and publishes remotely. When the domain is not
 * connected to a rendezvous, the instance registers itself as a listener, and handle() republishes
 * on the first SUPER_CONNECT event. accept() blocks for a connection and wraps each one in a
 * TLSocket. finalize() unregisters the listener and closes the socket if it is still open.
 */
package com.belmemex.p2ptl.socket;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.net.SocketException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

/**
 * Server socket bound to a published JXTA pipe advertisement.
 *
 */
public final class TLServerSocket implements IRendezVousListener    {
    
    private static Log log = LogService.getLog( TLServerSocket.class);
    //
    private IDomain domain = null;
    //
    private JxtaServerSocket socket = null;
    //
    public static final int DEFAULT_BACKLOG = 50;
    /**
     * Defines a unicast server type.
     */
    public static final String UNICAST_TYPE = "JxtaUnicast";
    /**
     * Defines a secure unicast type.
     */
    public static final String UNICAST_SECURE_TYPE = "JxtaUnicastSecure";
    //
    public TLServerSocket( IDomain domain, String uniqueServerName, String socketType) throws IOException, SocketException    {
        // These null checks run only when debug logging is enabled. Otherwise a null argument
        // passes here and fails later, when it is used.
        if( log.isDebugEnabled())   {
            TLErrMessage.throwNullPointerException( domain);
            TLErrMessage.throwNullPointerException( uniqueServerName);
            TLErrMessage.throwNullPointerException( socketType);
        }//F
        //
        this.domain = domain;

        // Reusing an advertisement found under this name keeps a pipe id that other peers may
        // already have discovered.
        PipeAdvertisement pipeAdvertisement = DiscoveryUtils.discoverPipe( uniqueServerName, domain);
        //
        if( pipeAdvertisement == null)  {
            // A new advertisement carries this peer's id as its description, a fresh pipe id
            // within the peer group, the unique name, and the requested socket type.
            pipeAdvertisement = (PipeAdvertisement) AdvertisementFactory.newAdvertisement( PipeAdvertisement.getAdvertisementType());
            pipeAdvertisement.setDescription( domain.getPeerGroup().getPeerID().toString());
            pipeAdvertisement.setPipeID( IDFactory.newPipeID( domain.getPeerGroup().getPeerGroupID()));
            pipeAdvertisement.setName( uniqueServerName);
            pipeAdvertisement.setType( socketType);
        }//F
        //
        //
        try {
            // A failed local publish is only logged, and construction goes on to open the socket.
            domain.getPeerGroup().getDiscoveryService().publish( pipeAdvertisement);
        } catch (IOException e) {
            log.error( "TLServerSocket()", e);
        }
        //Open a local JxtaServerSocket
        socket = new JxtaServerSocket( domain.getPeerGroup(), pipeAdvertisement, DEFAULT_BACKLOG, 0);
        //When disconnected or off-line try to republish advertisements for this service!
        if( !domain.isConnectedToRendezVous())    {
            // While offline, the remote publish below may not reach the network. Registering as a
            // rendezvous listener lets handle() publish once more after a connection is made.
            log.warn( "ADV's published off-line within: " + domain.getName());
            log.info( "Republishing's enqueued for: " + uniqueServerName);
            //
            domain.register( this);
        }//F
        //
        domain.getPeerGroup().getDiscoveryService().remotePublish(pipeAdvertisement);
        //
        if(log.isDebugEnabled()){
            log.debug( "server socket created:" + socket.getPipeAdv().getName() + " localport:" + socket.getLocalPort() );
        }//F
    }//T
    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable  {
        // Unregistering comes first, so the domain stops calling back into an object that is being
        // finalized.
        domain.unregister( this);
        //
        if( socket.isClosed() == false)    {
            if( log.isDebugEnabled())    {
                log.warn("Server socket must be closed: " + this);
            }//F
            //
            try {
                // An open socket is closed here, and any close error is logged instead of thrown
                // out of finalize.
                this.close();
            } catch (IOException e) {
                log.error( "finalize()", e);
            }
        }//F
        //
        super.finalize();
    }//T
    /**
     * Create a NEW TLSocket
     * @return TLSocket the accepted socket
     * @exception IOException if an I/O error occurs when waiting for a connection.
     */
    public TLSocket accept() throws IOException {
        // This blocks until a client connects. Each accepted connection gets its own TLSocket
        // through the package-private constructor, which applies no timeout adaptation and no sync
        // sleep.
        return new TLSocket( acceptSocket( socket));
    }//T
    /**
     * Closes the local JxtaServerSocket
     * @exception IOException on close failure
     */
    public void close() throws IOException {
        socket.close();
    }//T
    /**
     * Returns the state of the socket.
     */
    public boolean isClosed() {
        return socket.isClosed();
    }//T
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()  {
        // When there is no socket or no advertisement, the text "no pipe available" is returned in
        // place of the advertisement.
        return (socket != null && socket.getPipeAdv() != null ? socket.getPipeAdv().toString() : "no pipe available");
    }//T
    /**
     * @see com.belmemex.p2ptl.domain.IRendezVousListener#handle(RendezVousEvent)
     */
    public void handle( RendezVousEvent event)    {
        // Only SUPER_CONNECT triggers a republish, and any other status keeps the registration.
        // The republish uses the advertisement held by the open server socket, and unregistering
        // afterwards makes it happen once per registration.
        if( event.getStatus() == RendezVousEvent.SUPER_CONNECT ) {
            domain.getPeerGroup().getDiscoveryService().remotePublish( socket.getPipeAdv());
            //
            domain.unregister( this);
            //
            log.info( "ADV's republished for: " + socket.getPipeAdv().getName());
        }//F
    }//T
    /**
     * Accepts a JxtaSocket on the given server socket.
     */
    public JxtaSocket acceptSocket(JxtaServerSocket ss) throws IOException {
        // The result of accept() is cast to JxtaSocket and handed back unwrapped. accept() wraps
        // it in a TLSocket.
        if( log.isDebugEnabled()) {
            log.debug(  "accept JxtaSocket for serverSocket:" + ss );
        }//F
        //
        JxtaSocket jxtaSocket = null;
        //
        jxtaSocket = (JxtaSocket) ss.accept();
        //
        if( log.isDebugEnabled()) {
            log.debug(  "new JxtaSocket accepted for serverSocket:" + ss );
        }//F
        //
        return jxtaSocket;
    }//T

}//cls
