/*
 * Runs the shared life cycle of a client or server session. startSession loops while the session
 * runs: it first calls the subclass's initializeSession until that succeeds, then repeatedly marks
 * a transfer, calls transferData and waits sleepTime between rounds. Subclasses call
 * beforeTransfer, afterTransfer and failTransfer to notify the registered listeners for each
 * object. The channel type constants here are the only values PeerChannels accepts.
 */
package com.belmemex.p2prs.core;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.session.SessionManager;
import com.belmemex.p2prs.transport.INetClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class CoreSession extends Session
{
	private final static Log log = LogService.getLog(CoreSession.class);

	/**
	 * PeerChannels switches on these three values and throws IllegalStateException for any other
	 * one.
	 */
	public final static int CTRL_CHANNEL = 1;
	public final static int PRIO_CHANNEL = 2;
	public final static int DATA_CHANNEL = 3;

	/**
	 * The initial state 0 matches neither constant, so isReadyForTransfer stays false until
	 * initialization succeeds.
	 */
	private static final int SESSION_STATE_READYFORTRANSFER = 1;
	private static final int SESSION_STATE_TRANSFER = 2;

	private static final String PROPERTIES_PREFIX = "coreSession";
	private static final String PROPERTY_SLEEP_TIME = "sleepTime";
	/**
	 * The properties are read through the SessionManager class under the "coreSession" prefix, so
	 * the sleep time is set there and not under this class.
	 */
	private static ClassProperties properties = ClassProperties.getClassProperties(SessionManager.class, PROPERTIES_PREFIX, true);

	private static final long DEFAULT_SLEEP_TIME = 30000;

	private static long sleepTime = DEFAULT_SLEEP_TIME; // 30 sek

	/**
	 * Runs once when the class loads, so every session shares one sleep time, with 30000 ms when
	 * the property is absent.
	 */
	static
	{
		sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
	}

	private PeerInfo peerInfo = null;
	private boolean isInitialized = false;

	private IReplicationService service = null;
	private List sessionListeners = Collections.synchronizedList(new ArrayList());
	private int channelTyp = 0;
	private int sessionState = 0;

	public CoreSession(IReplicationService replicationService, INetClient netClient)
	{		
		setClient(netClient);
		service = replicationService;
	}

	/**
	 * An error inside a transfer is only logged, and endTransfer always resets the state, so the
	 * loop goes on with the next round. An exception from initializeSession is rethrown and ends
	 * the loop. When initializeSession returns false, the loop tries again right away without
	 * sleeping.
	 */
	protected final void startSession() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("start running session " + getSessionId() + " channeltyp=" + getChannelTyp());

		while (isRunning())
		{
			if (isInitialized && isReadyForTransfer())
			{
				try
				{
					startTransfer();
					transferData();
				}
				catch (Exception e)
				{
					log.error("startSession()", e);
				}
				finally
				{
					endTransfer();
				}

				Thread.currentThread().yield();
				// yield and sleep are static and act on the calling thread. An interrupt during
				// the sleep throws InterruptedException out of startSession.
				Thread.currentThread().sleep(sleepTime);
			}
			else
			{
				try
				{
					isInitialized = initializeSession();
					if (isInitialized) setSessionState(SESSION_STATE_READYFORTRANSFER);
				}
				catch (Exception e)
				{
					throw e;
				}				
			}
		}

		if (log.isDebugEnabled()) log.debug("end running session " + getSessionId() + " channeltyp=" + getChannelTyp());
	}

	protected IReplicationService getService()
	{
		return service;
	}

	protected abstract boolean initializeSession() throws Exception;
	protected abstract void transferData() throws Exception;

	/**
	 * Reading the size outside the lock is only a quick exit. Iterating a synchronized list needs
	 * the explicit lock on the list so listeners added meanwhile cannot break the iteration.
	 */
	protected void beforeTransfer(TransferObject object)
	{
		if (sessionListeners.size() == 0) return;

		if (log.isDebugEnabled()) log.debug("beforeTransfer() for session " + getSessionId()+ " channeltyp=" + getChannelTyp());
		SessionEvent event = new SessionEvent(this, object);
		synchronized (sessionListeners)
		{
			Iterator iterator = sessionListeners.iterator();
			while (iterator.hasNext())
			{
				((SessionListener) iterator.next()).beforeTransfer(event);
			}
		}
	}

	protected void afterTransfer(TransferObject object)
	{
		if (sessionListeners.size() == 0) return;
		
		if (log.isDebugEnabled()) log.debug("afterTransfer() for session " + getSessionId()+ " channeltyp=" + getChannelTyp());
		SessionEvent event = new SessionEvent(this, object);
		synchronized (sessionListeners)
		{
			Iterator iterator = sessionListeners.iterator();
			while (iterator.hasNext())
			{
				((SessionListener) iterator.next()).afterTransfer(event);
			}
		}
	}

	protected void failTransfer(Exception e, TransferObject object)
	{
		if (sessionListeners.size() == 0) return;
		
		if (log.isDebugEnabled()) log.debug("failTransfer() for session " + getSessionId()+ " channeltyp=" + getChannelTyp());
		// The event built here carries only the session; neither the failing object nor the
		// exception is passed to listeners.
		SessionEvent event = new SessionEvent(this, null);

		synchronized (sessionListeners)
		{
			Iterator iterator = sessionListeners.iterator();
			while (iterator.hasNext())
			{
				((SessionListener) iterator.next()).failTransfer(event);
			}
		}
	}

	public int getChannelTyp()
	{
		return channelTyp;
	}

	protected void setChannelTyp(int channelTyp)
	{
		this.channelTyp = channelTyp;
	}

	protected int getSessionState()
	{
		return sessionState;
	}

	protected void setSessionState(int sessionState)
	{
		this.sessionState = sessionState;
	}

	/**
	 * Returns true only between transfers; while transferData runs, the state is
	 * SESSION_STATE_TRANSFER.
	 */
	public boolean isReadyForTransfer()
	{
		boolean ready = false;
		if(getSessionState()==SESSION_STATE_READYFORTRANSFER)
		{
			ready = true;
		}
		
		return ready;
	}

	protected void startTransfer()
	{
		setSessionState(SESSION_STATE_TRANSFER);
	}

	protected void endTransfer()
	{
		setSessionState(SESSION_STATE_READYFORTRANSFER);		
	}

	/**
	 * Always returns false for these sessions.
	 */
	public boolean isSessionHang()
	{
		return false;
	}

	protected PeerInfo getPeerInfo()
	{
		return peerInfo;
	}

	protected void setPeerInfo(PeerInfo peerInfo)
	{
		this.peerInfo = peerInfo;
	}
}
