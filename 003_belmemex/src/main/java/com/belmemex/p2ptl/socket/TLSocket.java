/*
 * Wraps a JxtaSocket for client connections and adapts a connect timeout that all instances share.
 * Connecting by name first discovers the pipe advertisement. connect() then opens a JxtaSocket to
 * the given peer with the current timeout. A success lowers the timeout by a step while it is
 * above the minimum; an IOException raises it by a step while it is below the maximum. In sync
 * mode each connect first sleeps for a shared delay. That delay grows by sleep_step when a connect
 * starts and shrinks by one step after each attempt, so only overlapping connects end up waiting.
 * Bounds and steps are read from class properties under the "tlsocket" prefix, and the shared
 * counters are changed under STATE_LOCK.
 */
package com.belmemex.p2ptl.socket;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import net.jxta.discovery.DiscoveryService;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaSocket;

/**
 * Client socket. <br>
 * 
 */
public final class TLSocket   {
    
    private static Log log = LogService.getLog( TLSocket.class);
    //
    private JxtaSocket socket = null;
    //
    private static volatile int timeout = 0;
    //
    private static volatile int sleep_for = 0;
    //
    private static volatile int sleep_step = 1000;
    //
    private static volatile boolean is_sync = false;
    //
    private static final Object STATE_LOCK = new Object();
    //
    public static final int DEFAULT_SO_TIMEOUT = 60000;
    //
    private static final String PROPERTIES_PREFIX = "tlsocket";
    //
    private static final String MIN_TIMEOUT = "timeout.min";
    /**
     * Keys, under the tlsocket prefix, for the timeout bounds and step and for the sleep cap. The
     * sleep cap is in milliseconds, since it feeds Thread.sleep.
     */
    private static final String MAX_TIMEOUT = "timeout.max";
    private static final String MAX_SLEEP = "thread.sleep.max";
    private static final String TIMEOUT_STEP = "timeout.step";
    //
    public static final String DEFAULT_STREAM_BUFF_SIZE = "stream.buffer.size.default";
    //
    private static ClassProperties properties = ClassProperties.getClassProperties( TLSocket.class, PROPERTIES_PREFIX, true);
    //
    public TLSocket( IDomain domain, String uniqueServerName,  PeerID broadcastID) throws IOException, InterruptedException, TLSocketException    {
        // As in TLServerSocket, these null checks run only when debug logging is on.
        if( log.isDebugEnabled())   {
            TLErrMessage.throwNullPointerException( domain);
            TLErrMessage.throwNullPointerException( uniqueServerName);
        }//F
        // Discover the pipe advertisement by its name
        PipeAdvertisement pipeAdvertisement = (PipeAdvertisement) DiscoveryUtils.discover( domain, DiscoveryService.ADV, "Name", 
                uniqueServerName, 5);
        
        // When discovery by name finds nothing, TLErrMessage raises a runtime error before any
        // connect is tried.
        if( pipeAdvertisement == null)  {
            TLErrMessage.throwRuntimeException( TLErrMessage.FAILED_DISCOVER_PIPE);
        }//F
        //
        this.connect( domain, broadcastID, pipeAdvertisement);
    }//T

    /**
     * A caller that already holds the advertisement skips discovery but still goes through the
     * adaptive connect.
     */
    public TLSocket( IDomain domain, PipeAdvertisement pipeAdvertisement,  PeerID broadcastID) throws IOException, InterruptedException, TLSocketException    {
        if( log.isDebugEnabled())   {
            TLErrMessage.throwNullPointerException( domain);
            TLErrMessage.throwNullPointerException( pipeAdvertisement);
        }//F
        //
        this.connect( domain, broadcastID, pipeAdvertisement);
    }//T

    /**
     * This connects with the current shared timeout but without a peer id. It takes no sync sleep
     * and does not adjust the timeout.
     */
    public TLSocket( PeerGroup group, PipeAdvertisement pipeAdvertisement) throws IOException, InterruptedException, TLSocketException {
        socket = new JxtaSocket( group, pipeAdvertisement, timeout);
    }//T
    /**
     * Connects to the peer and adapts the shared connect timeout.
     */
    private final void connect( IDomain domain, PeerID broadcastID, PipeAdvertisement pipeAdvertisement) throws IOException, InterruptedException, TLSocketException {
        //
        if( log.isDebugEnabled())   {
            log.debug( "TLSocket of: " + this);
            log.debug( "Connect within: " + domain.getName());
            log.debug( "Connect for TIMEOUT|PEER ID: " + timeout + "|" + broadcastID);
        }//F
        //
        if(is_sync)  {
            // sync() is static synchronized, so in sync mode concurrent connects queue on the
            // class lock while one of them sleeps.
            sync();
        }//F
        //
        IOException ex = null;
        //
        try {
            // TLSocketException is a RuntimeException, not an IOException. These checks therefore
            // escape the catch below, leave the timeout unchanged, and skip the sleep decrement.
            if( domain == null) {
                throw new TLSocketException( "Domain can not be null!");
            }//F
            //
            if( domain.getPeerGroup() == null)   {
                throw new TLSocketException( "domain.getPeerGroup() can not be null!");
            }//F
            //
            if( broadcastID == null)    {
            	throw new TLSocketException( "peerID can not be null!");
            }//F
            //
            if( pipeAdvertisement == null)  {
                throw new TLSocketException( "pipe can not be null!");
            }//F
            //
            socket = new JxtaSocket( domain.getPeerGroup(), broadcastID, pipeAdvertisement, timeout, true);
            //
            synchronized( STATE_LOCK)   {
                // The timeout starts at 0 and only moves in steps. With a minimum of 5000 and a
                // step of 1000, a success at 12000 lowers it to 11000, while a success at 0 leaves
                // it at 0.
                if( timeout > getMinTimeOut())    {
                    timeout -= getTimeoutStep();
                }//F
            }//sync
        }//try
        catch( IOException e)   {
            // Simply just increment!
            synchronized( STATE_LOCK)   {
                // With a maximum of 30000 and a step of 1000, a failure at 29000 raises it to
                // 30000, and a failure at 30000 leaves it there.
                if( timeout < getMaxTimeOut())    {
                    timeout += getTimeoutStep();
                }//F
            }//sync
            //
            if( log.isDebugEnabled())   {
                log.debug( "} Couldn't connect due to: " + e.getMessage());
            }//F
            //
            ex = e;
        }//catch
        //
        if( is_sync)    {
            synchronized( STATE_LOCK)   {
                // The delay drops after every attempt, failed or not. With a step of 1000, one
                // caller's sync raises the delay from 0 to 1000 without sleeping, and this line
                // brings it back to 0. A second caller entering sync before that drop sleeps 1000
                // and raises it to 2000.
                if( sleep_for > 0)  {
                    sleep_for -= sleep_step;
                    //
                    if( log.isDebugEnabled())   {
                        log.debug( "Sleep's set for: " + sleep_for);
                    }//F
                }//F
            }//sync
        }//F
        //
        if( ex != null) {
            // The IOException is rethrown only after the sleep counter is lowered, so the raise
            // made in sync() is always matched by a drop.
            throw ex;
        }//F
        //
        if( log.isDebugEnabled())   {
            log.debug( "} Connected to: " + broadcastID + " |" + this);
        }//F
    }//T
    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() {
        // A socket left open at finalization is closed, and any failure is logged.
        if( socket != null)  {
            if( socket.isClosed() == false)    {
                if( log.isDebugEnabled())    {
                    log.debug("Socket must be closed: " + this);
                }//F
                //
                try {
                    close();
                } catch (IOException e) {
                    log.error("finalize()", e);
                }
            }//F
        }//F
    }//T
    /**
     * Sleeps before a synchronized connection and raises the next sleep time.
     */
    private final static synchronized void sync() throws InterruptedException   {
        // The current delay is read before it is raised, so this caller sleeps the old value and
        // the next overlapping caller sleeps the new one.
        int slept = sleep_for;
        //
        if(slept != 0)  {
            if( log.isDebugEnabled())   {
                log.debug( "{ Sleep for " + slept);
            }//F
            //
            Thread.sleep( slept);
        }//F
        //
        synchronized( STATE_LOCK)   {
            if( sleep_for < getMaxSleep())  {
                sleep_for += sleep_step;
            }//F
        }//sync
        //
        if( log.isDebugEnabled())   {
            log.debug( "} Thread's slept FOR|CURRENT " + slept + "|" + sleep_for);
        }//F
    }//T

    /**
     * The previous value is returned, so a caller can restore it afterwards.
     */
    public static boolean setSync( boolean value)   {
        if( log.isDebugEnabled())   {
            log.debug( "setSync(): "+ value);
        }//F
        //
        boolean ret = is_sync;
        //
        is_sync = value;
        //
        return ret;
    }//T

    /**
     * sleep_step is used both to raise the delay in sync() and to lower it after connect.
     */
    public static void setSyncStep( int value)   {
        sleep_step = value;
    }//T

    /**
     * Used by TLServerSocket.accept to wrap an already connected socket, with no discovery and no
     * timeout adaptation.
     */
    TLSocket( JxtaSocket socket)    {
        this.socket = socket;
        //
        if( log.isDebugEnabled())   {
            log.debug( "TLSocket of: " + this);
        }//F
    }//T

    public boolean isClosed()  {
        // A TLSocket with no underlying socket counts as closed.
        return ( socket != null ? socket.isClosed() : true);
    }//T
    /**
     * Closes this socket.
     */
    public void close() throws IOException  {
        // Close failures are logged as warnings and not thrown, even though IOException is
        // declared.
        if( socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch( IOException ioe) {
                log.warn( "close()", ioe);
            }
        }//F
    }//T

    public InputStream getInputStream() throws IOException	{
        // Returns null when there is no underlying socket, instead of throwing.
        return ( socket == null ? null : socket.getInputStream());
    }//T

    public OutputStream getOutputStream() throws IOException	{
        return ( socket == null ? null : socket.getOutputStream());
    }//T

    public int getSoTimeout()   {
        int ret = 0;
        //
        try {
            // Returns 0 when the timeout cannot be read, and the error is logged.
            ret = socket.getSoTimeout();
        } catch (IOException e) {
            log.error( "getSoTimeout()", e);
        }
        //
        return ret;
    }//T

    public void setSoTimeout( int value)    {
        try {
            socket.setSoTimeout( value);
        } catch( SocketException se) {
            log.error( "setSoTimeout()", se);
        }
    }//T
    // Statics

    public static int getTimeout() {
        return TLSocket.timeout;
    }//T

    private static int getMinTimeOut() {
    	// Each getter reads the property at the time of the call, so every connect uses the value
    	// current at that moment.
    	return properties.getInteger( MIN_TIMEOUT);
    }//T

    private static int getMaxTimeOut() {
    	return properties.getInteger( MAX_TIMEOUT);
    }//T

    private static int getTimeoutStep() {
    	return properties.getInteger( TIMEOUT_STEP);
    }//T

    private static int getMaxSleep() {
    	return properties.getInteger( MAX_SLEEP);
    }//T

    public static int getDefaultStreamBufferSize() {
        return properties.getInteger( DEFAULT_STREAM_BUFF_SIZE);
    }//T
}//cls
