/*
 * Keeps the locally stored notifications and exchanges new ones with other peers over the
 * transport layer's primary domain. Notifications are Java-serialized both on the wire and in the
 * Personal database. Outgoing ones go through send. Incoming ones arrive in processQuery, where
 * each one is either handed straight to matching notification services or stored and announced.
 * Delivery listeners are keyed by notification key and fire once when a response arrives. Update
 * listeners get a snapshot of the whole list whenever it changes. Callers must run startup before
 * getInstance and must not call shutdown without a prior startup.
 */
package com.belmemex.workplace.services.notification;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.NotificationData;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.services.AlertHelperService;
import com.belmemex.workplace.services.invitation.InvitationNotification;
import com.belmemex.workplace.services.invitation.InvitationNotificationService;
import com.belmemex.workplace.services.invitation.InvitationVersionNotification;
import com.belmemex.workplace.util.NotificationHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.PlatformUI;

public class NotificationServer implements IQueryHandler
{
    /**
     * Identifier under which the QueryResponse is created, so the queries it makes and answers are
     * routed to this handler.
     */
    private static final String QUERY_RESPONSE_ID = "IQueryHandler<NotificationServer>";

    private static Log log = LogService.getLog(NotificationServer.class);

    /**
     * Single live instance; it is null before startup and after shutdown.
     */
    private static NotificationServer server = null;

    private Collection<INotificationService> services = new HashSet<INotificationService>();
    /**
     * Listeners waiting for a reply, keyed by notification key. The whole entry for a key is
     * dropped after one reply is processed.
     */
    private Map<String, Collection<IDeliveryListener>> deliveryListeners = new HashMap<String, Collection<IDeliveryListener>>();
    private Collection<IUpdateListener> updateListeners = new HashSet<IUpdateListener>();

    private QueryResponse queryResponse;

    /**
     * In-memory copy of the stored notifications. Every access synchronizes on the list itself,
     * and removeEqualNotification relies on its caller already holding that lock.
     */
    private List<INotification> notifications;

    
    // ------------------------------------------------------------------
    
    public static synchronized void startup()
    {
        server = new NotificationServer();
    }
    
    public static NotificationServer getInstance()
    {
        // Also reached after shutdown, since shutdown resets the field to null.
        if ( server == null ) throw new RuntimeException( "trying to access destructed notification server" );
        return server;
    }
    
    public static synchronized void shutdown()
    {
        // Fails with a NullPointerException if startup was never called.
        server.instanceShutdown();
        server = null;
    }
    
    // ------------------------------------------------------------------
    
    private NotificationServer()
    {
        // Loads before the QueryResponse exists, so the list is filled before any incoming query
        // can be handled.
        notifications = loadNotifications();
 
        IDomain domain = TransportLayer.getInstance().getPrimaryDomain();
        
        try
        {
            queryResponse = new QueryResponse( QUERY_RESPONSE_ID , domain, this, true );
        }
        catch (Exception e)
        {
            // A failure here aborts startup, leaving server unset.
            throw new RuntimeException( e );
        }
    }    
    
    private void instanceShutdown()
    {
        // Destroying the query response first stops new queries from arriving while the list is
        // cleared.
        if ( queryResponse != null ) queryResponse.destruct();
        
        synchronized ( notifications )
        {
            // Only the in-memory list is emptied; the stored NotificationData records stay and are
            // read again on the next startup.
            notifications.clear();
        }
        
        // Runs on the calling thread, not through executeInBackground, so listeners see the empty
        // list before shutdown returns.
        fireUpdateEvent();
    }
    
    private List<INotification> loadNotifications()
    {
        List<INotification> notifications = new ArrayList<INotification>();
  
        // Null query and parameters fetch every stored NotificationData record.
        Iterator<?> notificationsIterator = Personal.getConnection().getIteratorByOql( NotificationData.class, null, null );

        while ( notificationsIterator.hasNext() )
        {
            NotificationData notificationData = (NotificationData) notificationsIterator.next();
            
            InputStream is = null;
            
            try
            {
                is = notificationData.getData().getInputStream();
                ObjectInputStream ois = new ObjectInputStream( is );
                INotification notification = (INotification) ois.readObject();
                notifications.add( notification );
            }
            catch (Exception e)
            {
                // A record that cannot be read or cast is logged and skipped, so one bad record
                // does not stop the rest from loading.
                log.warn( "Unable to load notification", e );
            }
            finally
            {
                if ( is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        // do nothing
                    }
                }
            }
        }
        
        return notifications;
    }
    
    // ------------------------------------------------------------------

    public void registerNotificationService( INotificationService service )
    {
        synchronized ( services )
        {
            services.add( service );
        }
    }
    
    public void unregisterNotificationService( INotificationService service )
    {
        synchronized ( services )
        {
            services.remove( service );
        }
    }
    
    // ------------------------------------------------------------------
    
    public void addDeliveryListener( INotification notification, IDeliveryListener listener )
    {
        String key = notification.getKey();
        
        Collection<IDeliveryListener> listeners;
        
        synchronized ( deliveryListeners )
        {
            if ( deliveryListeners.containsKey( key ) )
            {
                listeners = deliveryListeners.get( key );
            }
            else
            {
                listeners = new HashSet<IDeliveryListener>();
                deliveryListeners.put( key, listeners );
            }
        }
        
        // The listener set is created once per key and then shared; later calls for the same key
        // add to the existing set.
        listeners.add( listener );
    }
    
    // ------------------------------------------------------------------

    public synchronized boolean send( INotification notification )
    {
        // Stamped before serialization so the receiving peer sees the sender's id in the bytes it
        // gets.
        notification.setSourcePeerId( Personal.getComputer().getPeerId() );
        // Loads the payload into the shared QueryResponse. The method is synchronized so another
        // send cannot replace this payload before sendQuery transmits it.
        queryResponse.makeQuery( dumpNotification( notification ) );

        boolean sent = false;
        
        if ( notification instanceof InvitationVersionNotification )
        {
        	InvitationVersionNotification n = (InvitationVersionNotification) notification;
            log.debug( "Sending invitation to peer " + n.getDestinationPeerId() + " KEY=" + n.getInvitationKey() );
        }
        
        try 
        {
            // The return value of sendQuery becomes the result; an exception leaves it false and
            // is only logged.
            sent = queryResponse.sendQuery( notification.getDestinationPeerId() );
            
            if ( notification instanceof InvitationVersionNotification )
            {
            	InvitationVersionNotification n = (InvitationVersionNotification) notification;
                log.debug( "Notification " + ( sent ? "" : "NOT " ) + "sent to peer " + notification.getDestinationPeerId() + " KEY=" + n.getInvitationKey() );
            }
        }
        catch (Exception e)
        {
            log.error( "NotificationServer: unable to send query", e );
        }
        
        return sent;        
    }  
    
    // ------------------------------------------------------------------
    
    public void processNotification( INotification notification )
    {
        NotificationEvent event = new NotificationEvent( notification );
        
        INotificationService[] arr = null;
        
        synchronized ( services )
        {
            // Works on a copy so services can register or unregister during dispatch without
            // holding the lock or breaking the iteration.
            arr = services.toArray( new INotificationService[0] );
        }
        
        for ( INotificationService service : arr )
        {
            // Only services whose id equals the notification's service id receive the event;
            // several matching services each get it.
            if( service.getServiceId().equals( notification.getServiceId() ) )
            {
            	service.processNotification( event );
            }
        }
        
        if ( notification.isAutoDelete() )
        {
            // For auto-run notifications received in processQuery, nothing was stored, so
            // getNotification finds no entry and the delete does nothing.
            deleteNotification( notification.getKey() );
        }
    }
    
    // ------------------------------------------------------------------
    
    public INotification getNotification( String key )
    {
        INotification result = null;
        
        synchronized ( notifications )
        {
            // Linear scan that returns the first entry with an equal key, or null.
            for ( int i = 0; i < notifications.size(); i++ )
            {
                INotification tmp = notifications.get( i );
                
                if ( tmp.getKey().equals( key ) )
                {
                    result = tmp;
                    break;
                }
            }
        }
        
        return result;
    }
    
    public void deleteNotification( String key )
    {
        INotification notification = null;
        
        notification = getNotification( key );
        
        if ( notification != null )
        {
            synchronized ( notifications )
            {
                // Removes the instance found, not every entry with the key; the matching stored
                // record is deleted next.
                notifications.remove( notification );
            }
            
            deleteNotificationDataFromPersonal(notification);
            
            // Update listeners are notified on the UI thread, after the list and database are
            // already changed.
            executeInBackground( new Runnable()
            {
                public void run()
                {
                    fireUpdateEvent();
                }
            });            
        }  
    }
    
    private void deleteNotificationDataFromPersonal(
			INotification notification) {
		// Deletes only the first stored record whose key matches; further records with the same
		// key are left alone.
		Iterator<?> personalIterator = Personal.getConnection().
				getIteratorByOql( NotificationData.class, "key = $1", new Object[] { notification.getKey() } );
		if (personalIterator.hasNext())
		{
			NotificationData data = (NotificationData)personalIterator.next();
			Personal.getConnection().delete(data);	
		}
	}

	// ------------------------------------------------------------------
    
    public void registerNotification( INotification notification )
    {
        if ( notification instanceof InvitationVersionNotification )
        {
        	// An invitation notification that fails this check is dropped entirely: it is not
        	// stored, not processed and listeners are not told.
        	if ( !InvitationNotificationService.preProcessInvitationNotification( (InvitationNotification) notification ) )
            {
                return;
            }
        }
        
        // Set before serialization so the stored bytes carry the delivery time.
        notification.setDeliveryTime( new Date() );
        synchronized ( notifications )
        {        	
        	// Replacing under the same lock keeps at most one entry per distinct key. For example,
        	// stored A with distinct key "d" and key "k1", then a new B with distinct key "d" and
        	// key "k2": A and its "k1" record are removed, then B is added.
        	removeEqualNotification(notification);
        	
            notifications.add( notification );
        }        
       
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ObjectOutputStream oos;
		try 
		{
			oos = new ObjectOutputStream( baos );
			oos.writeObject( notification );
		} 


		catch ( Exception e )
		{
			log.debug("NotificationServer : unable to store notification to db", e);
			// At this point the notification is already in the in-memory list but has not been
			// written to the database.
			throw new RuntimeException( e );
		}
	        
        LongBinaryItem item = new LongBinaryItem( "notification", baos.toByteArray() );
        
        NotificationData data = NotificationData.newNotificationDataInstance( Personal.getConnection() );
        data.setKey( notification.getKey() );
        data.setData( item );
        
        data.store();
        
        // Auto-run notifications are stored and then dispatched at once; processNotification may
        // delete them again if they are auto-delete.
        if ( notification.isAutoRun() )
        {
        	processNotification( notification );
        }
        else
        {
        	executeInBackground( new Runnable()
        	{
        		public void run()
        		{
        			// Others only alert the user and refresh listeners, on the UI thread.
        			AlertHelperService.getInstance().playNotificationSound();        			
        			fireUpdateEvent();
        		}
        	});
        }        
    }
    
    // ------------------------------------------------------------------
    
    public void processQuery( QueryEvent event, OutputStream os )
    {
        INotification notification = null;
        
        try
        {
        	// Any read failure, including a class rejected by the filter in restoreNotification,
        	// ends up here as a RuntimeException.
        	notification = restoreNotification( event.getQuery() );
        }
        catch (RuntimeException e) {
			
        	NotificationHelper
				.errorNotification( UIPropertiesHelper
						.getProperty("inviteuser.process.action.corrupted.title"),
						UIPropertiesHelper
						.getProperty("inviteuser.process.action.corrupted.message"));
        	
        	// No key is written back, so a corrupted query never triggers delivery listeners.
        	return;
		}

        // Auto-run notifications arriving from a peer are dispatched without being stored; the
        // rest go through registerNotification, which stores them and may run its own checks.
        if ( notification.isAutoRun() )
        {
        	processNotification( notification );
        }
        else
        {
        	registerNotification( notification );
        }
        
        try
        {
            // The notification key, written in the platform's default encoding, is the response
            // body sent back to the querying peer.
            os.write( notification.getKey().getBytes() );
        }
        catch (IOException e)
        {
            log.error( "unable write response", e );
        }
    }
    
    // ------------------------------------------------------------------
    
    public void processResponse( QueryEvent event )
    {
        // The event's string form is used as the notification key; it must match the key given to
        // addDeliveryListener for listeners to fire.
        String key = event.toString();
        
        synchronized ( deliveryListeners )
        {
            if ( deliveryListeners.containsKey( key ) )
            {
                DeliveryEvent de = new DeliveryEvent( key );
        
                for ( IDeliveryListener l : deliveryListeners.get( key ) )
                {
                    l.processDelivery( de );
                }
        
                // Listeners fire at most once per key, since the entry is removed after notifying
                // them.
                deliveryListeners.remove( key );
            }
        }
    }
    
    // ------------------------------------------------------------------
    
    private byte[] dumpNotification( INotification notification )
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( notification );
            
            return baos.toByteArray();
        } 
        catch (IOException e)
        {
            throw new RuntimeException( e );
        }
    }
    
    
    private INotification restoreNotification( InputStream is )
    {
        try
        {  
            INotification notification = null;
            
            ObjectInputStream ois = new ObjectInputStream( is )
            {
                @Override
                protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
                {
                    // Strips leading array brackets and the object-array marker. For example,
                    // "[Lcom.belmemex.X;" becomes "com.belmemex.X;" and "[[I" becomes "I".
                    String name = desc.getName().replaceFirst( "^\\[+L?", "" );
                    // Names of one character, which are primitive array element codes after
                    // stripping, pass. Otherwise only java.* and com.belmemex.* classes may be
                    // loaded during deserialization.
                    if ( name.length() > 1 && !name.startsWith( "java." ) && !name.startsWith( "com.belmemex." ) )
                    {
                        throw new InvalidClassException( name, "Unexpected class in notification" );
                    }
                    return super.resolveClass( desc );
                }
            };
            
            notification = (INotification) ois.readObject();
            
          
            return notification;
            
        } 
        catch (Exception e)
        {
            throw new RuntimeException( e );
        }
    }
    
    // ------------------------------------------------------------------
    
    public List<INotification> getNotifications()
    {
        List<INotification> result = null;
        
        synchronized ( notifications )
        {
            // Callers get a copy, so they can iterate it while the server keeps changing its own
            // list.
            result = new LinkedList<INotification>( notifications );
        }
        
        return result;
    }
    
    // ------------------------------------------------------------------
    
    private void executeInBackground( Runnable runnable )
    {
        // Queued on the workbench display thread; the caller does not wait for it to run.
        PlatformUI.getWorkbench().getDisplay().asyncExec( runnable );        
    }
    
    // ------------------------------------------------------------------
    
    public void addUpdateListener( IUpdateListener listener )
    {
        synchronized ( updateListeners )
        {
            updateListeners.add( listener );
        }
    }
    
    public void removeUpdateListener( IUpdateListener listener )
    {
        synchronized ( updateListeners )
        {
            updateListeners.remove( listener );
        }
    }    
    
    private void fireUpdateEvent()
    {        
        INotification[] arr = null;
        
        // Both snapshots are taken under their own locks, and listeners run outside any lock.
        synchronized ( notifications )
        {
            arr = new INotification[ notifications.size() ];
            notifications.toArray( arr );
        }
        
        UpdateEvent event = new UpdateEvent( arr );
        
        IUpdateListener[] listeners = null;
        
        synchronized ( updateListeners )
        {
            listeners = updateListeners.toArray( new IUpdateListener[0] );
        }
        
        for ( IUpdateListener listener : listeners )
        {
            listener.processUpdate( event );
        }
    }
    
    // Remove equal (in terms of distinct key) notification
    private boolean removeEqualNotification(INotification notification) {
    		boolean isRemoved = false;
    		int instanceIndex = 0;
    		// Finds the index of the first entry whose distinct key equals the new one's; the full
    		// key may differ.
    		for (INotification curNotification : notifications){
    			if (curNotification.getDistinctKey().equals(notification.getDistinctKey())){
    				isRemoved = true;
    				break;
    			}
    			instanceIndex++;
    		}
    		
    		if (isRemoved){
    			INotification curNotification = notifications.get(instanceIndex);
    			notifications.remove(curNotification);
    			// Deletes the stored record under the old entry's key, not the key of the
    			// notification being registered.
    			deleteNotificationDataFromPersonal(curNotification);    						
    		}	
    		
		return isRemoved;
	}
}
