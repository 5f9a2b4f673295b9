package com.belmemex.p2prs.session;

import com.belmemex.core.locking.LockService;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.thread.pool.ThreadPoolEvent;
import com.belmemex.core.thread.pool.ThreadPoolListener;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.download.DownloaderSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Diese Klasse erstellt im Hintergrund periodisch neue Sessions.
 * 
 */
public abstract class BaseManager extends BackgroundWorker implements ThreadPoolListener {

	/**
	 * logger Instanz holen
	 */
	private static final Log log = LogService.getLog(BaseManager.class);

	/**
	 * Read with SessionManager.class and the prefix "baseManager"; all four values below are
	 * static, so every BaseManager subclass shares them.
	 */
	private static final String PROPERTIES_PREFIX = "baseManager";

	private static final String PROPERTY_SLEEP_TIME = "sleepTime";

	private static final String PROPERTY_MAXSESSIONS = "maxSessions";

	private static final String PROPERTY_RANDOM_FROM = "randomFrom";

	private static final String PROPERTY_RANDOM_DELTA = "randomDelta";

	private static ClassProperties properties =
		ClassProperties.getClassProperties(SessionManager.class, PROPERTIES_PREFIX, true);

	private static final long DEFAULT_SLEEP_TIME = 30000;

	private static final int DEFAULT_MAX_SESSIONS = 1;

	private static final int DEFAULT_RANDOM_FROM = 5;

	private static final int DEFAULT_RANDOM_DELTA = 15;

	private static int randomFrom = DEFAULT_RANDOM_FROM;

	private static int randomDelta = DEFAULT_RANDOM_DELTA;

	private static long sleepTime = DEFAULT_SLEEP_TIME;

	private static int maxSessions = DEFAULT_MAX_SESSIONS;

	/**
	 * Zeit in Millisekunden
	 */
	private final static int MILLIS_IN_SEC = 1000;

	static {

		// Read once at class load. The sleep time is in milliseconds, and the default is a fixed
		// 30000 ms wait between runs.
		sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
		maxSessions = properties.getInteger(PROPERTY_MAXSESSIONS, DEFAULT_MAX_SESSIONS);
		randomFrom = properties.getInteger(PROPERTY_RANDOM_FROM, DEFAULT_RANDOM_FROM);
		randomDelta = properties.getInteger(PROPERTY_RANDOM_DELTA, DEFAULT_RANDOM_DELTA);

	}

	/**
	 * Diese HashMap enthält alle gestarteten Sessions, die von diesem Objekt gestartet worden sind
	 */
	private Map startedSessions = null;

	protected BaseManager() {
		// The map's own synchronization covers single calls only. Compound steps in
		// checkSessionCount and removeSession also lock on this map.
		startedSessions = Collections.synchronizedMap(new HashMap());
		
		// Registering lets SessionManager drop hung sessions from this map. On first use this also
		// creates SessionManager and starts its loop.
		SessionManager.getInstance().addBaseManager(this);
		// Registered as a listener so that afterRunWorker can drop finished DownloaderSessions.
		ThreadPool.getInstance().addThreadPoolListener(this);
	}

	/**
	 * Hauptschleife des Managers: wartet und ruft danach processManager() auf.
	 */
	public Object doAsynchron() {

		if (log.isDebugEnabled()) {
			log.debug("{ doAsynchron() > " + this.getClass().getName());
		}

		// Server Endlosschleife
		while (isRunning()) {

			// Verarbeitung durchführen
			try {

				// Warten
				{
					// A negative sleepTime switches to a random wait of randomFrom to
					// randomFrom+randomDelta seconds.
					final long sleepTime = getSleepTime() < 0 ? getRandTime() : getSleepTime();
					Thread.currentThread().sleep(sleepTime);
				}

				// The wait comes first, so the first processManager call happens one full interval
				// after start.
				processManager();

			}
			catch (Exception ex) {
				// Any Exception, including an interrupted sleep, is logged and the loop goes on
				// while isRunning() stays true.
				log.warn("doAsynchron() server  > " + this.getClass().getName(), ex);
			}

			// Thread
			try {
				Thread.currentThread().yield();
			}
			catch (Exception ex) {
				log.error("server yield > " + this.getClass().getName(), ex);
			}

		}// While

		stop();

		if (log.isDebugEnabled()) {
			log.debug("} doAsynchron() > " + this.getClass().getName());
		}

		return null;
	}

	/**
	 * 
	 * Methode im derivierenden Objekt der Verarbeitung durchführt.
	 * 
	 * @throws Exception
	 */
	protected abstract void processManager() throws Exception;

	/**
	 * @return Returns the startedSessions.
	 */
	protected Map getStartedSessions() {
		return startedSessions;
	}

	/**
	 * Methode prüft ob die max. anzahl an session nicht erreicht wurde (bestimmt durch maxSessions), falls ja wird
	 * eine neue erstellt, ansonsten passiert nichts.
	 * 
	 * Rückgabewert true=Session wurde erstellt und gestartet false=wurde nicht gestartet
	 * 
	 * @param sessionKey
	 *            Schlüssel der Session
	 * @param params
	 *            Session parameter
	 * @return true=gestartet, false=nicht gestartet
	 * @throws Exception
	 */
	protected boolean checkSessionCount(String sessionKey, Map params) throws Exception {
		// Pauses 250 ms on every call before any lock is taken.
		Thread.sleep(250);

		// Lock order is sessions_basemanager, then startedSessions. SessionManager.doAsynchron
		// takes sessions_basemanager first and reaches this map last via removeSession, so taking
		// them in the other order here could deadlock.
		synchronized(SessionManager.sessions_basemanager) {
			
			synchronized (startedSessions) {

				System.out.println("Started session = " + startedSessions.size() + this.getClass().getCanonicalName());
				// Prüfen ob bereits die max. Anzahl an Sessions erstellt worden
				// ist
				if (getMaxSessions() > 0 && startedSessions.size() == getMaxSessions()) {

					// Reached only when maxSessions is above zero and the map holds exactly that
					// many entries; zero or less means no limit. Hung sessions are evicted first
					// to free a slot.
					log.debug("Started session (max: " + getMaxSessions() + ") = " + startedSessions.size() + " " + this.getClass().getCanonicalName());

					// prüfen ob nicht mehr alle Sessions laufen
					{
						// Entries are collected first and removed afterwards, because removing
						// from the map while iterating its entry set throws
						// ConcurrentModificationException.
						final Vector hangingSessions = new Vector();
						
						// Collecting Session
						for(Iterator iterator = startedSessions.entrySet().iterator(); iterator.hasNext();) {
							final Map.Entry entry = (Map.Entry) iterator.next();
							final Session session = (Session) entry.getValue();
	
							if(session.isSessionHang()) {
									System.out.println("SessionTicker=" + session.getSessionTicker());
									hangingSessions.add(entry);
							}
						}
						
						// Hängende Sessions entfernen und stoppen
						if(hangingSessions.size() > 0) {
							for(Iterator iter = hangingSessions.iterator(); iter.hasNext();) {
								final Map.Entry entry = (Map.Entry) iter.next();
								startedSessions.remove(entry.getKey());
								final Session session = (Session) entry.getValue();
								
								log.debug("Removing hang session: " + session.getSessionId() + " > " + session.getClass().getCanonicalName());
								session.stop();
								System.out.println("Stop hanged session = " + startedSessions.size());
							}
						}
						
						// If no session was hung, the count is unchanged and no new session is
						// created.
						if(startedSessions.size() == getMaxSessions()) {
							System.out.println("Started session = " + startedSessions.size() + " Return");
							return false;
						}
					}
				}
				
				// A session that has ended but is still mapped under this key is removed here and
				// replaced below.
				final Session session = (Session) startedSessions.get(sessionKey);

				// D.h. die exestierende Session ist bereits gestorbe. Das muss
				// aus den aktiven Session herausgenomman werden
				if (session != null && !session.isRunning()) {


					startedSessions.remove(sessionKey);
					SessionManager.getInstance().removeSession(session);
					
					System.out.println("Started session = " + startedSessions.size() + " one removed" );


				}

				// Erstellen der Initial Session
				if (!startedSessions.containsKey(sessionKey)) {

					// If createNewSession returns null, the map is unchanged and the method
					// returns false.
					final Session csession = createNewSession(params);

					if (csession != null) {
						// The session is put into the map before it is queued, so its slot counts
						// even while it waits for a pool thread.
						startedSessions.put(sessionKey, csession);
						// starten der Session
						ThreadPool.getInstance().performWork(csession, BasicWorkerAdapter.class);
						
						System.out.println("Session started " + startedSessions.size());

						return true;
					}


				}
				else {
					log.debug("Session already exist = " + sessionKey + " session:" + ((Session) startedSessions.get(sessionKey)).getSessionId());
				}

				// Also returned when the key already maps to a running session.
				return false;
			}
		}
	}

	/**
	 * Liefert die Anzahl der laufenden Sessions zurück.
	 * 
	 * @return Anzahl der laufenden Sessionn
	 */
	public int getCurrentSessionCount() {
		synchronized (startedSessions) {
			return startedSessions.size();
		}
	}

	/**
	 * Methode erstellt eine Session und gibt Sie zurück.
	 * 
	 * @param params
	 *            Session parameter
	 * @return Erstellte Session
	 * @throws Exception
	 */
	protected abstract Session createNewSession(Map params) throws Exception;

	/**
	 * Entfernt eine beendete DownloaderSession aus den gestarteten Sessions.
	 */
	public void afterRunWorker(WorkerEvent workerEvent) {

		// Only DownloaderSession results are removed here. Other session kinds stay mapped until
		// checkSessionCount or SessionManager finds them dead or hung.
		if (workerEvent.getData() instanceof DownloaderSession) {
			removeSession((DownloaderSession) workerEvent.getData());
		}

	}

	/**
	 * Methode entfernt eine Session und gibt ggf. die zugehörige Sperre frei.
	 * 
	 * @param session
	 *            zu entfernende Session
	 */
	protected void removeSession(Session session) {
		synchronized (startedSessions) {

			// Matches by identity, so one session mapped under several keys loses all of those
			// keys.
			final Vector removeEntries = new Vector();

			for (Iterator iter = startedSessions.entrySet().iterator(); iter.hasNext();) {

				final Map.Entry entry = (Map.Entry) iter.next();

				if (entry.getValue() == session) {
					removeEntries.add(entry);
				}
			}

			if (removeEntries.size() > 0) {
				final LockService lockService = SystemRegistry.getLockService();
				final Iterator iterator = removeEntries.iterator();

				while (iterator.hasNext()) {
					final Map.Entry entry = (Map.Entry) iterator.next();
					startedSessions.remove(entry.getKey());
					
					// A String key is also checked as a lock name in the LockService, and that
					// lock is removed together with the entry.
					if (entry.getKey() instanceof String) {
						final String key = (String) entry.getKey();
						if (lockService.isLocked(key)) {
							lockService.remove(key);
						}
					}
				}

			}
		}
	}

	public void workerWillBeActivated(ThreadPoolEvent event) {

	}

	/**
	 * @return Returns the maxSessions.
	 */
	protected int getMaxSessions() {
		return maxSessions;
	}

	/**
	 * @return Returns the sleepTime.
	 */
	protected long getSleepTime() {
		return sleepTime;
	}

	/**
	 * Randomisierte erzeugung der Wartezeit.
	 * 
	 * @return long zufällige Wartezeit
	 */
	private long getRandTime() {
		// With the defaults 5 and 15 this gives 5000 to 20000 ms.
		return getRandomTime(randomFrom, randomDelta, MILLIS_IN_SEC);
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

		// Anzahl der Einheiten ermitteln
		long numOfSleep = (long) ((from + delta - from + 1) * new Random().nextDouble()) + from;
		// (delta + 1) * nextDouble() truncates to 0..delta, so the result is from..from+delta
		// units inclusive. Example: from=5, delta=15, unity=1000 gives 5000 to 20000 ms in whole
		// seconds.
		return numOfSleep * unity;

	}
}
