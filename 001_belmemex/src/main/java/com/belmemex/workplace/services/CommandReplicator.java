/*
 * Sends a serialized IReplicableCommand to peers through the replication service, and runs
 * commands that arrive. runRemotely writes the command object to a temp file and lets the command
 * append its own context to the same stream through prepare. It then sends the file content to the
 * peer info of each recipient as one replica, tagged with the global space id. handle is the
 * receiving side: it reads the command back through a class filter and calls run with the rest of
 * the stream. register has to come before either path, since both use the service it stores.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.workplace.util.ReplicationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Performs replication of runnable commands with context. Collects required context, sends it to peers/gs and
 * build the context at recipients. Also handles incoming commands and invokes them with context. See appropriate
 * interfaces to get detailes about commands, context interface and so on.
 *
 */
public class CommandReplicator
    implements IReplicaHandler
{
    private static final Log log = LogService.getLog( CommandReplicator.class );

    /**
     * The suffix has no dot, so temp file names end directly in tmp.
     */
    private static final String TEMP_FILE_PREFIX = "repc";
    private static final String TEMP_FILE_SUFFIX = "tmp";

    /**
     * Its id string is the replica type this handler reports in getSupportedType.
     */
    private GlobalSpaceInfo gsInfo;
    private IReplicationService rs;

    public CommandReplicator( GlobalSpaceInfo gsInfo )
    {
        try
        {
            this.gsInfo = gsInfo;
        }
        catch ( Exception e )
        {
            log.error( "CommandReplicator()", e );
            throw new RuntimeException( e );
        }
    }

    /**
     * Stores the service before registering, so a handle call that arrives right away can already
     * reach it.
     */
    public void register( IReplicationService rs )
    {
        this.rs = rs;
        ( rs.getReplicaManager() ).register( this );
    }

    public void unregister()
    {
        ( rs.getReplicaManager() ).unregister( this );
        // After this, a send in runRemotely fails on the null service, and the failure is only
        // logged.
        rs = null;
    }

    public void runRemotely( IReplicableCommand command, Set recepients )
    {
        // Null arguments are rejected before any file is created. An empty set is allowed and
        // simply sends nothing.
        if ( ( command == null ) || ( recepients == null ) )
        {
            throw new IllegalArgumentException();
        }
        if ( log.isDebugEnabled() )
        {
            log.debug( "sending command remotely : " + command );
        }
        File tmpFile = null;
        try
        {
            // Created in java.io.tmpdir and deleted in the outer finally, whether or not sending
            // succeeds.
            tmpFile = File.createTempFile( TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, 
                                           new File( System.getProperty( "java.io.tmpdir" ) ) );
            FileOutputStream fileOutput = new FileOutputStream( tmpFile );
            ObjectOutputStream objectOutput = null;
            try
            {
                objectOutput = new ObjectOutputStream( fileOutput );
                objectOutput.writeObject( command );
                // Order matters: the receiver reads the command object first and then hands the
                // same stream to run, so prepare's output has to follow writeObject.
                command.prepare( objectOutput );
            }
            finally
            {
                // Closing the object stream also closes the file stream. The file stream is closed
                // directly only when the object stream was never built.
                if ( objectOutput != null )
                {
                    objectOutput.close();
                }
                else
                {
                    fileOutput.close();
                }
            }
            // The file is reopened once it is complete, so its whole content is streamed to send.
            InputStream contentStream = new FileInputStream( tmpFile );
            try
            {
                ReplicaInfo replicaInfo = null;
                List peers = new ArrayList();
                if ( log.isDebugEnabled() )
                {
                    log.debug( "Recepients:" );
                }
                for ( Iterator iter = recepients.iterator(); iter.hasNext(); )
                {
                    String recepient = (String)iter.next();
                    if ( log.isDebugEnabled() )
                    {
                        log.debug( recepient );
                    }
                    // Peer info comes from the static RSManager service, not from rs.
                    peers.add( RSManager.getReplicationService().getPeerManager().getInfo( recepient ) );
                }
                if ( !peers.isEmpty() )
                {
                    // A single send reaches every peer. The payload is tagged with
                    // getSupportedType, and ReplicationHelper decides whether it is compressed.
                    replicaInfo = getReplicationService().send(
                                                                               peers, contentStream,
                                                                               getSupportedType(), (byte)0,
                                                                               ReplicationHelper.isCompressed() );
                    if ( log.isDebugEnabled() )
                    {
                        log.debug( "command has been sent, replica: " + replicaInfo );
                    }
                }
                else
                {
                    if ( log.isDebugEnabled() )
                    {
                        log.debug( "command has not been sent, recepients list is empty" );
                    }
                }
            }
            catch ( Exception e )
            {
                throw e;
            }
            finally
            {
                contentStream.close();
            }
        }
        catch ( Exception e )
        {
            // Failures are logged and not thrown, so the caller cannot tell whether the command
            // was sent.
            log.error( "runRemotely()", e );
        }
        finally
        {
            if ( tmpFile != null )
            {
                tmpFile.delete();
            }
        }
    }

    public void runRemotely( IReplicableCommand command, String recepient )
    {
        Set recepients = new HashSet();
        recepients.add( recepient );
        runRemotely( command, recepients );
    }

    public boolean handle( ReplicaEvent event )
    {
        ReplicaInfo replicaInfo = event.getEvent();
        if ( log.isDebugEnabled() )
        {
            log.debug( "command is being invoked, replica: " + replicaInfo.dump() );
        }
        try
        {
            // Reads the content of the replica named by the event from local storage.
            InputStream contentStream = getReplicationService().getStorageManager().getReplicaAsStream(
                                                                                                        replicaInfo );
            ObjectInputStream objectInput = null;
            try
            {
                objectInput = new ObjectInputStream( contentStream );
                // The Util.PEER_CLASSES filter is set before the first readObject, so it limits
                // which classes can be deserialized, the command included.
                objectInput.setObjectInputFilter( Util.PEER_CLASSES );
                IReplicableCommand command = (IReplicableCommand)( objectInput.readObject() );
                // run reads whatever context prepare wrote after the command object.
                command.run( objectInput );
                log.debug( "command has been invoked: " + command );
            }
            catch ( Exception e )
            {
                throw e;
            }
            finally
            {
                if ( objectInput != null )
                {
                    objectInput.close();
                }
                else
                {
                    contentStream.close();
                }
            }
        }
        catch ( Exception e )
        {
            log.error( "handle()", e );
        }
        // Returns true even when reading or running failed; such errors are only logged.
        return true;
    }

    public String getSupportedType()
    {
        // The same type string is used for sending and for the type this handler reports: the
        // global space id.
        return gsInfo.getId().toString();
    }

    private IReplicationService getReplicationService()
    {
        return rs;
    }
}
