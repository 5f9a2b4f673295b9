package com.belmemex.p2prs.presenceCentrTL;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.presenceCentrTL.Messaging.Messenger;
import com.belmemex.p2prs.presenceCentrTL.Messaging.SimpleAnswerListener;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;

import net.jxta.peer.PeerID;

/**
 * Presence implementation for application level
 */
public final class UICentralPresence extends SimpleAnswerListener
{
	private static final Log log = LogService.getLog(UICentralPresence.class);

	public static final int MSG_CMD_CODE_ANNOUNCE = 0;
	public static final int MSG_CMD_CODE_SEARCH   = 1;

	private IDomain domain = null;
	private String serviceId = null;

	private QueryResponse  qr  = null;
	private Messenger      mgr = null;
	private ISearchResultListener searchListener = null;
	// To support several asynchronous requests from one client make hashmap of all ids of requests

	private HashMap<Long, Long>       idsForListener = new HashMap<Long, Long>();
	private HashMap<Long, ISearchResultListener> listenersForIds = new HashMap<Long, ISearchResultListener>();

	private static UICentralPresence me = null;

	/**
	 * the only allowed method to create instance of this class
	 *
	 * @param d - domain to create QueryResponse
	 * @return UICentralPresence instance
	 * @throws IOException, InterruptedException
	 */
	public static UICentralPresence getInstance(IDomain d) throws IOException, InterruptedException
	{
		if(me == null)
		{
			me = new UICentralPresence(d);
		}
		return me;
	}

	/**
	 * Private constructor
	 *
	 * @param d - domain instance to create QueryResponse object
	 * @throws IOException, InterruptedException
	 */
	private UICentralPresence(IDomain d) throws IOException, InterruptedException
	{
		RSErrMessage.throwNullPointerException(d);
		domain = d;
		serviceId = createServiceId( "Central Search MZ Service Id", domain, false);
		mgr = new Messenger();
		try
		{
			qr = new QueryResponse(serviceId, domain, mgr, true);
			qr.setForceOperateIfDomainOff( true);
			mgr.setQueryResponse(qr);
		}
		catch(IOException e)
		{
			log.error("IOException while creating QueryResponse", e);
			throw e;
		}
	    catch(InterruptedException e)
	    {
	    	log.error("InterruptedException while creating QueryResponse", e);
	    	throw e;
	    }
	}

	/**
	 * Asynchronious method for announce. The response is received in
	 * a network thread and handled by processAnswer.
	 *
	 * @param pi - well filled IPresencePeerInfo object with all information collected from the user
	 * @param retryCount - number of retries in case of errors
	 * @param timeout - timeout for each retry
	 */
	public void asynchAnnounce (IPresencePeerInfo pi, int retryCount, long timeout)
	{
		if(log.isDebugEnabled())
			log.debug("Calling announce in asynchrone mode");
		// Serialize pi
		byte[] data = serialize(pi);
		if(data == null)
		{
			log.error("!!!THIS SHOULD NOT HAPPEN Error during serialization IPresencePeerInfo for announce");
			return;
		}

		String dest = getDestanation();
		mgr.asynchSend(this,
					   MSG_CMD_CODE_ANNOUNCE,
					   data,
					   dest,
					   retryCount,
					   timeout);
	}

	/**
	 * Asynchronious method for search. When the response is received,
	 * a network thread invokes the given ISearchResultListener with
	 * the peers matching the condition.
	 *
	 * @param sr - instance of class which implements ISearchResultListener
	 * @param condition - name, lname, email or company of user
	 * @param retryCount - number of retries in case of errors
	 * @param timeout - timeout for each retry
	 * @return the unique request ID of requests
	 */
	public long asynchGetFilteredPeerList(ISearchResultListener sr, Object condition,
			int retryCount, long timeout)
	{
		if(log.isDebugEnabled())
			log.debug("Calling search in asynchrone mode");
		// Check result listener
		if(sr == null)
			throw new NullPointerException("Result listener for asynchronious search cannot be null");

		// Check aCondition
		if(condition != null && !(condition instanceof String))
			throw new IllegalArgumentException("aCondition of type " + condition.getClass().getCanonicalName() + " is not supported!");

		this.searchListener = sr;

		String sCondition = null;
		if(condition != null) sCondition = (String)condition;

		if(log.isDebugEnabled())
			log.debug("Gettting destanation address...");

		String dest = getDestanation();

		if(log.isDebugEnabled())
			log.debug("Destanation address is " + dest);

		Long lid;
		synchronized(idsForListener)
		{
			lid = mgr.asynchSend(this,
							     MSG_CMD_CODE_SEARCH,
							     sCondition == null ? null : sCondition.getBytes(),
							     dest,
							     retryCount,
							     timeout);
			idsForListener.put(lid, lid);
			listenersForIds.put(lid, sr);
		}
		return lid;
	}

	/**
	 * Synchronious method for announce. This method blocks until timeout,
	 * receive first answer (or no answers at all) and return.
	 *
	 * @param pi - well filled IPresencePeerInfo object with all information collected from the user
	 * @param retryCount - number of retries in case of errors
	 * @param timeout - timeout for each retry
	 * @throws InterruptedException
	 */
	public void announce (IPresencePeerInfo pi, int retryCount, long timeout)
	throws InterruptedException
	{
		if(log.isDebugEnabled())
			log.debug("Calling announce in synchrone mode");

		// Serialize pi
		byte[] data = serialize(pi);
		if(data == null)
		{
			log.error("!!!THIS SHOULD NOT HAPPEN Error during serialization IPresencePeerInfo for announce");
			return;
		}

		String dest = getDestanation();
		byte[] response = mgr.sendAndReceiveAnswer(MSG_CMD_CODE_ANNOUNCE,
												   data,
												   dest,
												   retryCount,
												   timeout);
		processAnnouceResponce(response);
	}

	/**
	 * Search the peer information using network and service information.
	 * This method is synchronious and blocks thread until timeout,
	 * recieve first answer (or no answers at all) and return.
	 *
	 * @param condition - name, lname, email or company of user
	 * @param retryCount - number of retries in case of errors
	 * @param timeout - timeout for each retry
	 * @return array of filtered and serialized PresencePeerInfo objects.
	 * 			if search end without errors, but there are no peers on network,
	 * 			empty array will be returned
	 * @throws InterruptedException
	 */
	public IPresencePeerInfo[] getFilteredPeerList (Object condition,
			int retryCount, long timeout)
		throws InterruptedException
	{
		if(log.isDebugEnabled())
			log.debug("Calling search in synchrone mode");

		// Check aCondition
		if(condition != null && !(condition instanceof String))
			throw new IllegalArgumentException("aCondition of type " + condition.getClass().getCanonicalName() + " is not supported!");

		String sCondition = null;
		if(condition != null) sCondition = (String)condition;

		String dest = getDestanation();
		byte[] response = mgr.sendAndReceiveAnswer(
				MSG_CMD_CODE_SEARCH,
				sCondition == null ? null : sCondition.getBytes(),
				dest,
				retryCount,
				timeout);
		return processSearchResponce(response);
	}

	/**
	 * Operating method
	 *
	 * @return destanation network object address
	 */
	private String getDestanation()
	{
		// first rendezvous peer the local peer is connected to
		return ((PeerID) domain.getPeerGroup().getRendezVousService().getConnectedRendezVous().nextElement()).toString();
	}
	/**
	 * Serialize given object into array of bytes
	 *
	 * @param o - set of object to serialise
	 * @return serialized set of object or null, if some exception happened
	 */
	public static byte[] serialize(Object o)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try
		{
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
		}
		catch(IOException e)
		{
			log.error("!!!THIS SHOULD NOT HAPPEN Error during Object serialization", e);
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * Deserialize one object from set of bytes which was retrieved from network
	 *
	 * @param bais - array of bytes which contains serialised object
	 * @return de-serialized object or null, if some exception happened,
	 *         or if stream is null
	 */
	public static Object deserialize(InputStream bais)
	{
		if(bais == null) return null;

		Object o = null;
		ObjectInputStream ois;
		try
		{
			ois = new ObjectInputStream(bais)
			{
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String n = desc.getName();
					if(!n.equals(PresencePeerInfo.class.getName()) && !n.equals(ArrayList.class.getName()))
						throw new InvalidClassException(n, "Unexpected class in presence data");
					return super.resolveClass(desc);
				}
			};
			o = ois.readObject();
			try
			{
				ois.close();
			}
			catch(IOException e) { /*NOP*/ }
		}
		catch(IOException e)
		{
			log.error("!!!THIS SHOULD NOT HAPPEN Error during Object deserialization", e);
			return null;
		}
		catch(ClassNotFoundException c)
		{
			log.error("!!!THIS SHOULD NOT HAPPEN Error during Object deserialization - ClassNotFoundException", c);
			return null;
		}
	
		return o;
	}

	/*** class-specific operating methods ***/

	/**
	 * Creates service id from prefix and peer group id. Service Id used by presence service id to
	 * separate different services and to deliver request only to needed ones
	 *
	 * @param prefix - prefix to create service id, must not be null
	 * @param domain - domain to retrieve peer group id, must not be null
	 * @param secure - selects the secure or unsecure suffix of the service id
	 * @return generated service id
	 * @exception NullPointerException - if some parameters are null
	 */
	static String createServiceId (String prefix, IDomain domain, boolean secure)
	{
		RSErrMessage.throwNullPointerException(prefix);
		RSErrMessage.throwNullPointerException(domain);

		StringBuffer sb = new StringBuffer(256);
		sb.append(prefix).append(secure ? "_SECURE_" : "_UNSECURE_");
		sb.append(domain.getPeerGroup().getPeerGroupID());
		return SecurityUtils.toHexString(SecurityUtils.md5Hash(sb.toString().getBytes()));
	}

	/**
	 * Operation method
	 *
	 * @param response - array of bytes received from the network.
	 *                   for announce operation the responce has no
	 *                   useful information. It is ok if response
	 *                   is not null; null means an error or no response.
	 */
	private void processAnnouceResponce(byte[] response)
	{
		if(response == null)
			log.error("Some error have happened during announcing or NO RESPONCE");
		else if(response.length == 0)
		{
            if(log.isDebugEnabled())
                log.debug("Received 0 length answer to announce. It is OK");
		}
		else
		{
            if(log.isDebugEnabled())
                log.debug("Received NOT 0 length answer to announce. It seems also OK");
		}
		return;
	}

	/**
	 * Operating method which is used by both synch and asynch methods
	 *
	 * @param response - array of bytes which was received from the network
	 *                   with results of search
	 * @return array of filtered IPresencePeerInfo objects
	 */
    @SuppressWarnings("unchecked")
    public static IPresencePeerInfo[] processSearchResponce(byte[] response)
	{
		if(response == null)
		{
			log.error("Some error have happened during searching or NO RESPONCE");
			return null;
		}
		else if(response.length == 0)
		{
            if(log.isDebugEnabled())
                log.debug("Received 0 length answer to searching. It is OK - NOTHING FOUND");
            return new IPresencePeerInfo[0];
		}
		else
		{
            if(log.isDebugEnabled())
                log.debug("Received NOT 0 length answer to searching. It is OK. Package's size in bytes=" + response.length);
		}

		// Create byte input stream
		ByteArrayInputStream bais = new ByteArrayInputStream(response);
		Object result = deserialize(bais);
		if(result == null)
		{
			log.error("Error during deserialization search results");
			return null;
		}

		if(!(result instanceof ArrayList<?>))
		{
			log.error("Response message must contain ArrayList with search results, not a " + result.getClass().getCanonicalName());
			return null;
		}

		ArrayList<IPresencePeerInfo> list = (ArrayList<IPresencePeerInfo>)result;

		for(int i = 0; i < list.size(); i++)
		{
			if(!(list.get(i) instanceof IPresencePeerInfo))
			{
				log.error("Response message must contain ArrayList<IPresencePeerInfo> with search results, item("+i+") is a " + list.get(i).getClass().getCanonicalName());
				return null;
			}
		}

		// Now we can be sure that result is array list filled with IPresencePeerInfo objects
		ArrayList<IPresencePeerInfo> searchResult = list;

		if(log.isDebugEnabled())
			log.debug("ANSWER TO SEARCHING: " + searchResult.size() + " records found.");

		return searchResult.toArray(new IPresencePeerInfo [0]);
	}

	/**
	 * Process answer to asynchronious message happen under some network thread to
	 * deliver asynchronious results to user code
	 *
	 * @param cmd - command code
	 * @param oiriginalMessageId - OriginalMessageId of messages
	 * @param data - answer data received from the network
	 */
    @Override
    protected void processAnswer(int cmd, long oiriginalMessageId, byte[] data)
    {
    	switch (cmd)
		{
    	case MSG_CMD_CODE_ANNOUNCE:
    		{
    			processAnnouceResponce(data);
    			break;
    		}
    	case MSG_CMD_CODE_SEARCH:
    		{
    			ISearchResultListener listener;
    			synchronized(idsForListener)
    			{
    				listener = listenersForIds.get(oiriginalMessageId);
    			}
    			if(listener != null)
    			{
    				if(log.isDebugEnabled())
    					log.debug("Received search result, ID=" + oiriginalMessageId);
    				listener.searchResultsReturned(
    							oiriginalMessageId,
    							processSearchResponce(data));
    			}
    			break;
    		}
		} // end of switch (cmd)
    }
}
// END CLASS
