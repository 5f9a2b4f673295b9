/*
 * At class load, registers a query responder on the peer-to-peer transport's primary domain that
 * deserializes incoming queries. Any failure in that setup is printed and leaves the fields unset,
 * and the class still loads. register keeps a single message receiver: the first non-null
 * callback.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.im.bl.GlobalMessage;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TransportLayer {
	/**
	 * transport is still null while this runs, so getInstance builds the object that this field
	 * then holds for all later calls.
	 */
	private static final TransportLayer transport = getInstance();
	private static IMessageReceiver handler;

	private static QueryResponse queryResponse;
	private static IDomain primaryDomain;
	private static final String QUERY_RESPONSE_ID = "IQueryHandler<TransportLayer>";
	private static String owner;

	static
	{
		try 
		{
			primaryDomain = com.belmemex.p2ptl.TransportLayer.getInstance().getPrimaryDomain();
			try 
			{
				queryResponse = new QueryResponse(QUERY_RESPONSE_ID, primaryDomain,
						new IQueryHandler() {
							@Override
							public void processQuery(QueryEvent qe , OutputStream os) {
								System.out.println("MY processQuery");
								
								ObjectInputStream in;
								try {
									in = new ObjectInputStream(qe.getQuery()) {
										@Override
										protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
											// Strips leading array markers so that element classes
											// get checked. "[Ljava.lang.String;" becomes
											// "java.lang.String;", while "[I" becomes "I", whose
											// length of one lets it pass.
											String name = desc.getName().replaceFirst("^\\[+L?", "");
											// Any class name outside the java. and com.belmemex.
											// prefixes aborts reading with InvalidClassException,
											// which the catch below prints.
											if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("com.belmemex.")) {
												throw new InvalidClassException(name, "Unexpected class in message");
											}
											return super.resolveClass(desc);
										}
									};
									Object messageQueue = in.readObject();
									if (messageQueue instanceof GlobalMessage) {
										GlobalMessage readGlobalMessage = (GlobalMessage) messageQueue;
										List<GlobalMessage> msgList = new ArrayList<GlobalMessage>();
										msgList.add(readGlobalMessage);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							@Override
							public void processResponse(QueryEvent qe) {
								System.out.println("MY processResponse");
							}
					}, true);
			}
			catch (Exception e) 
			{
				// The outer catch receives this wrapper, so setup failures are printed rather than
				// propagated.
				throw new RuntimeException(e);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Register message receiver. It can be exist
	 * only one message receiver.
	 * 
	 * @param callback
	 *            - implemented @IMessageReceiver interface
	 */
	static void register(IMessageReceiver callback) {
		// Later callbacks are ignored once one is stored; a null callback leaves the slot open.
		if (handler == null)
			handler = callback;
	}

	/**
	 * Returns TransportLayer object.
	 */
	public static TransportLayer getInstance() {
		// A new object is returned only while transport is null, as during the field's own
		// initializer.
		if (transport == null) {
			return new TransportLayer();
		}
		return transport;
	}

	/** Returns peer ID by specified Belmemex name
	 * @param belmemexName - specified Belmemex name
	 * @return Peer ID
	 */
	private String getPeerIdByBelmemexName(String belmemexName) {
		SpacesService sService = SpacesService.getInstance();
		Set<IDynamicSpaceAdapter> dynamicSpaces = sService.getAllDynamicSpaces();
		User foundUser = null;

		// Spaces are searched in the set's iteration order, and the first space holding a user
		// with that name supplies the result.
		for (IDynamicSpaceAdapter dSpace: dynamicSpaces)
		{
			DSAdapter dsAdapter = (DSAdapter) dSpace;
			DynamicSpace ds = dsAdapter.getDynamicSpace();
			if ((foundUser = ds.getUserByBelmemexName(belmemexName)) != null) {
				break;
			}
		}
		// If no space has the name, foundUser is null and this line throws NullPointerException.
		return foundUser.getLastPeerId();
	}
}
