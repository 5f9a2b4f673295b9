package com.belmemex.p2prs.session;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Prüft in regelm. Abständen die laufenden Sessions und entfernt hängende Sessions.
 * 
 */
public class SessionManager extends BackgroundWorker {

	/**
	 * logger Instanz holen
	 */
	private static final Log log = LogService.getLog(SessionManager.class);

	private static final String PROPERTIES_PREFIX = "sessionManager";

	private static final String PROPERTY_SLEEP_TIME = "sleepTime";

	private static final String PROPERTY_RANDOM_FROM = "randomFrom";

	private static final String PROPERTY_RANDOM_DELTA = "randomDelta";

	private static ClassProperties properties =
		ClassProperties.getClassProperties(SessionManager.class, PROPERTIES_PREFIX, true);

	private static final long DEFAULT_SLEEP_TIME = 30000;

	private static final int DEFAULT_RANDOM_FROM = 5;

	private static final int DEFAULT_RANDOM_DELTA = 15;

	private static long sleepTime = DEFAULT_SLEEP_TIME;

	private static int randomFrom = DEFAULT_RANDOM_FROM;

	private static int randomDelta = DEFAULT_RANDOM_DELTA;

	/**
	 * Sekunden pro Minute
	 */
	private final static int SM_IN_MH = 60;

	/**
	 * Zeit in Millisekunden
	 */
	private final static int MILLIS_IN_SEC = 1000;

	static {

		// A negative sleepTime switches to a random wait measured in minutes.
		sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
		randomFrom = properties.getInteger(PROPERTY_RANDOM_FROM, DEFAULT_RANDOM_FROM);
		randomDelta = properties.getInteger(PROPERTY_RANDOM_DELTA, DEFAULT_RANDOM_DELTA);

	}

	private static volatile SessionManager instance = null;

	/**
	 * The first call creates the instance, which starts its checking loop in the pool. Session and
	 * BaseManager constructors both call this.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null) {
					instance = new SessionManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Liste der Sessions die momentan laufen.
	 * */
	private List sessions = null;

	/**
	 * Liste der BaseManager von denen die Sessions gestartet wurden.
	 */
	private List baseManagers = null;

	private SessionManager() {
		sessions = new ArrayList();
		baseManagers = new ArrayList();

		try {
			// The manager queues itself from its own constructor. If that fails it is only logged,
			// and the instance exists without a running loop.
			ThreadPool.getInstance().performWork(this, BasicWorkerAdapter.class);
		}
		catch (Exception ex) {
			log.error("SessionManager()", ex);
		}
	}

	/**
	 * @param session
	 */
	public void addSession(Session session) {

		synchronized (sessions) {

			sessions.add(session);
			
			if(log.isDebugEnabled()) {
				log.debug("sessions: add new session:" + session.getSessionId()
						+ " size:" + sessions.size() 
						+ " >" + session.getClass().getName());
			}
		}

	}

	/**
	 * @param session
	 */
	public void removeSession(Session session) {

		synchronized (sessions) {

			sessions.remove(session);
			
			if(log.isDebugEnabled()) {
				log.debug("sessions: remove session:" + session.getSessionId()
						+ " size:" + sessions.size() 
						+ " >" + session.getClass().getName());
			}
		}
	}

	/**
	 * @return Returns the sessions.
	 */
	public List getSessions() {
		// Returns the live list, not a copy; iterate it only while synchronized on it.
		return sessions;
	}

	/**
	 * Hauptschleife: entfernt hängende Sessions und wartet danach.
	 */
	public Object doAsynchron() {

		// Server Endlosschleife
		while (isRunning()) {
			try {

				// Prüfen ob Sessions hängen
				{

					// Lock order is sessions_basemanager, the list, each session, then each
					// BaseManager's map via removeSession. checkSessionCount takes the first lock
					// and its own map in the same order.
					synchronized (SessionManager.sessions_basemanager) {
						synchronized (sessions) {

							if (sessions != null) {
								// Puffer für die gefundenen Leichen (entity)
								final Vector hangingSessions = new Vector();
								// Einsammeln der entity
								final Iterator iterator = sessions.iterator();
								while (iterator.hasNext()) {
									// Sessions are collected first and removed afterwards, because
									// removing from the list while iterating it throws
									// ConcurrentModificationException.
									final Session session = (Session) iterator.next();
									
									synchronized (session) {

										// Prüfen ob Session hängt und dementsprechend ausräumen
										if (session.isSessionHang()) {

											if (log.isDebugEnabled()) {
												log.debug("session:" + session.getSessionId() + " hangs! > " + session.getClass().getName());
											}

											hangingSessions.add(session);

										}
									}
								}

								// Die gefundenen entität aufräumen

								final Iterator hangingIterator = hangingSessions.iterator();
								while (hangingIterator.hasNext()) {
									final Session session = (Session) hangingIterator.next();

									synchronized (session) {

										// Entfernen der Session
										session.stop();
										// Re-enters the monitor on sessions already held here;
										// Java monitors are reentrant.
										removeSession(session);

										// Session auch aus den Baseworker entfernen
										synchronized (baseManagers) {
											for(Iterator iter = baseManagers.iterator(); iter.hasNext();) {
												final BaseManager baseManager = (BaseManager) iter.next();
												// Every registered BaseManager is asked. Matching is
												// by identity, so only a manager that mapped this
												// session removes an entry and releases its String
												// key's lock.
												baseManager.removeSession(session);
											}
										}
									}
								}
							}
						}
					}
				}
				


				// Warten
				{
					
					// The hang check runs before the wait, so the first check happens right after
					// start.
					final long sleepTime = getSleepTime() < 0 ? getRandTime() : getSleepTime();
					Thread.currentThread().sleep(sleepTime);
				}
				
				

				// Thread
				Thread.currentThread().yield();

			}
			catch (InterruptedException ex) {
				log.error("doAsynchron()", ex);
			}

		}// While

		return null;
	}

	/**
	 * Wartezeit zwischen den Prüfungen in Millisekunden.
	 * 
	 * @return sleepTime
	 */
	protected long getSleepTime() {
		return sleepTime;
	}

	/**
	 * Zufällige Wartezeit in Minuten-Einheiten.
	 * 
	 */
	private long getRandTime() {
		// SM_IN_MH * MILLIS_IN_SEC = 60000 ms, so one unit is one minute.
		return getRandomTime(randomFrom, randomDelta, SM_IN_MH * MILLIS_IN_SEC);
	}

	/**
	 * 
	 * Berechnet ein zufällig generierten Zeitraum und liefert den zurück.
	 * 
	 * <b>Beispiel: </b><br>
	 * from=10, delta=15 then 10 < sleepTime > 25
	 * 
	 * 
	 * @param from
	 *            Startwert von dem aus gerechnet werden sollte
	 * @param delta
	 *            Abstand von from bis zum Endwert
	 * @param unity
	 *            multiplikationswert. Bsp.: unity = 60000 (=Minuten)
	 * 
	 * @return Berechneter Zeitraum
	 */
	private long getRandomTime(long from, long delta, long unity) {

		// from + delta*random lies in [from, from+delta) and keeps its fraction until after
		// multiplying. With the defaults 5 and 15 this gives 300000 ms up to just under 1200000
		// ms.
		return (long) (unity * (from + delta * Math.random()));

	}

	/**
	 * 
	 * Methode fügt einen Basemanger zur Liste der BaseManager hinzu.
	 * 
	 * @param baseManager
	 */
	void addBaseManager(BaseManager baseManager) {
		synchronized(baseManagers) {
			baseManagers.add(baseManager);
		}

	}

	/**
	 * new String yields a distinct object rather than the interned literal, so only code that
	 * references this field shares this monitor.
	 */
	public final static String sessions_basemanager = new String("sessions_basemanager");

}
