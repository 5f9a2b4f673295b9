/*
 * Builds JXTA client and server sockets for a peer and a service. A server socket is opened under
 * a name derived from the service id and the peer id, and TLServerSocket publishes a pipe
 * advertisement under that name. A client either parses a pipe advertisement it already holds for
 * the peer, or rebuilds the same name so that TLSocket can discover the pipe by it. Both client
 * paths record on the PeerInfo how long the connect took. The name must be built the same way on
 * both sides, or the client's lookup will not match what the server published.
 */
package com.belmemex.p2ptl.socket;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;

/**
 * General purpose's utility functions usefull to create sockets.
 * 
 */
public class SocketUtilities {
    
    private static final Log log = LogService.getLog( SocketUtilities.class);
    /**
     * Creates a JXTA Server address's unique server name. 
     */
    public static String buildServerName( PeerInfo peerInfo, String serviceId) {
        // The plain name is "RSrv-", then the service id, then the peer id, with no separator. It
        // is turned into the hex form of its MD5 digest, so the same two inputs always yield the
        // same server name on any peer.
        StringBuffer buffer = new StringBuffer( 128);
        //
        buffer.append( "RSrv-").append( serviceId).append( peerInfo.getId());
        //
        String ret = SecurityUtils.toHexString( SecurityUtils.md5Hash( buffer.toString().getBytes()));
        //
        if( log.isDebugEnabled()) {
            log.debug( "Server name's built: " + ret);
        }
        //
        return ret;
    }//T
    /**
     * Creates new JXTA client socket.
     */
    public static TLSocket createNewClientSocket( IDomain domain, String serviceId,
            PeerInfo peerInfo) throws Exception    {
        //
        if( domain == null) {
            // Each required argument is checked before any discovery or network work starts, so a
            // null fails at once with IllegalArgumentException.
            throw new IllegalArgumentException( "domain can not be null!");
        }
        //
        if( serviceId == null) {
            throw new IllegalArgumentException( "serviceId can not be null!");
        }
        //
        if( peerInfo == null) {
            throw new IllegalArgumentException( "pi can not be null!");
        }
        //
        if( log.isDebugEnabled()) {
            log.debug( "CTOR for: " + peerInfo.dump());
        }
        //
        PeerID broadcastID = null;
        //
        String address = peerInfo.getAddress();
        //
        if( address != null) {
            // The peer's address is read as a URI and turned into the JXTA peer id to connect to.
            // When the address is null, broadcastID stays null, and TLSocket's connect then
            // rejects it with a TLSocketException, which is caught and rethrown below.
            broadcastID = (PeerID)IDFactory.fromURI( new URI( address));
        }
        //
        long start = 0;
        //
        TLSocket ret = null;
        //
        try   {
            // The pipe's address is known ahead of time
            String pipeAddress =  peerInfo.getServerAddress();
            // A known serialized pipe advertisement is used directly, so no discovery by name is
            // needed.
            if( pipeAddress != null)    {
                if( log.isDebugEnabled())   {
                    log.debug( "1 Connect to: " + peerInfo);
                }
                //
                StringReader serviceAdv_reader = new StringReader( pipeAddress);
                // The advertisement text is parsed as a UTF-8 XML structured document and then
                // turned into a PipeAdvertisement.
                PipeAdvertisement pipeAdvertisement = (PipeAdvertisement)AdvertisementFactory.newAdvertisement( (XMLElement)StructuredDocumentFactory.newStructuredDocument(
                        MimeMediaType.XMLUTF8, serviceAdv_reader));
                //
                start = System.currentTimeMillis();
                // start is taken just before the socket is built, so the recorded connection time
                // covers only the connect. For example, start at 1000 ms and a socket ready at
                // 1250 ms record 250.
                ret = new TLSocket( domain, pipeAdvertisement, broadcastID);
            }//F
            else    {
                if( log.isDebugEnabled())   {
                    log.debug( "2 Connect to: " + peerInfo);
                }
                // Without a stored advertisement, the server name is rebuilt exactly as
                // createNewServerSocket builds it. The name path inside TLSocket then also
                // includes the time spent on discovery.
                String uniqueServerName = SocketUtilities.buildServerName( peerInfo, serviceId);
                //
                start = System.currentTimeMillis();
                ret = new TLSocket( domain, uniqueServerName, broadcastID);
            }//L
        }//Try
        catch( Exception e)   {
            // A failed attempt is recorded as taking the whole current shared timeout, not the
            // time it actually took. The exception is then rethrown unchanged.
            peerInfo.setConnectionTime( TLSocket.getTimeout());
            //
            if( log.isDebugEnabled())   {
                log.debug( "!Connected within: " + domain.getName());
                log.debug( "!Connected to: " + peerInfo.dump());
                log.debug( "!Connected to: " +peerInfo.getServerAddress());
            }
            //
            throw e;
        }//catch
        //
        if( ret == null) {
            throw new IllegalStateException( "Socket not created!");
        }
        //
        peerInfo.setConnectionTime( System.currentTimeMillis() - start);
        //
        return ret;
    }//T
    /**
     * Creates new JXTA client socket.
     */
    public static TLSocket createNewClientSocket( PeerGroup applicationPeerGroup, PipeAdvertisement pipeAdvertisement) throws Exception    {
        //
        if( applicationPeerGroup == null) {
            throw new IllegalArgumentException( "applicationPeerGroup can not be null!");
        }
        //
        if( pipeAdvertisement == null) {
            throw new IllegalArgumentException( "pipeAdvertisement can not be null!");
        }
        
        TLSocket ret = null;
        //
        try   {
            // This path uses the current shared timeout but passes no peer id. It does not apply
            // the sync sleep and does not adjust the timeout.
            ret = new TLSocket( applicationPeerGroup, pipeAdvertisement);
        }//Try
        catch( Exception e)   {
            throw e;
        }//catch
        //
        if( ret == null) {
            throw new IllegalStateException( "Socket not created!");
        }
        //
        return ret;
    }//T
    /**
     * Creates new JXTA server socket.
     */
    public static TLServerSocket createNewServerSocket( IDomain domain, String serviceId,
            PeerInfo peerInfo, boolean isSecure) throws IOException    {
        //
        if( domain == null) {
            throw new IllegalArgumentException( "domain can not be null!");
        }
        //
        if( serviceId == null) {
            throw new IllegalArgumentException( "serviceId can not be null!");
        }
        //
        if( peerInfo == null) {
            throw new IllegalArgumentException( "pi can not be null!");
        }
        //
        String socketType = TLServerSocket.UNICAST_TYPE;
        //
        if( isSecure)   {
            // The type only matters when TLServerSocket has to create a new advertisement. An
            // advertisement discovered under the same name keeps its own type.
            socketType = TLServerSocket.UNICAST_SECURE_TYPE;
        }//L
        //
        String uniqueServerName = SocketUtilities.buildServerName( peerInfo, serviceId);
        //
        return new TLServerSocket( domain, uniqueServerName, socketType);
    }//T

}//cls
