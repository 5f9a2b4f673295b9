package com.belmemex.p2prs.session;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.socket.TLSocket;

import java.util.ArrayList;

/**
 * Each instance gets an id and a ticker used for hang detection, and registers itself with
 * SessionManager when constructed.
 */
public abstract class Session extends BackgroundWorker {

	/**
	 * logger Instanz holen
	 */
	private static final Log log = LogService.getLog(Session.class);

	private static ArrayList sessions = new ArrayList();

	private static final String PROPERTIES_PREFIX = "session";

	private static final String PROPERTY_HANG_TIME = "hangTime";

	private static ClassProperties properties = ClassProperties.getClassProperties(Session.class, PROPERTIES_PREFIX, true);

	private static final long DEFAULT_HANG_TIME = 20000;

	private static long hangTime = DEFAULT_HANG_TIME;
	/**
	 * Client Socket-Verbindung
	 * */
	protected TLSocket socket = null;
	/**
	 * Domain Object für die Verbindung mit der Domain
	 * */
	protected IDomain domain = null;
	/**
	 * Client Verbindung mit der sich verbunden und gesurft wird.
	 * */
	private INetClient client = null;
	/**
	 * startet am wann
	 * */
	protected volatile long startedAt = 0;
	/**
	 * für identifizierung
	 */
	private int sessionId = 0;

	/**
	 * Wird von “last session id” +1 genommen.
	 */
	private static int lastSessionId = 0;

	static {
		// Read once at class load. The default of 20000 ms applies to every session unless
		// getHangTime is overridden.
		hangTime = properties.getLong(PROPERTY_HANG_TIME, DEFAULT_HANG_TIME);
		lastSessionId = 0;
	}

	/**
	 * Ids count up from 0 in construction order.
	 */
	protected Session() {

		// Initialisiert, Session laeuft noch nicht
		setRunning(false);
		// Session-Id vergeben
		setSessionId(lastSessionId++);

		// Registered before any subclass constructor body runs. From here on, SessionManager's
		// hang check can see this session.
		SessionManager.getInstance().addSession(this);
	}

	/**
	 * 
	 * Abstraktionsmethode um eine Session zu starten. Muss von derivierenden Objekten implementiert werden.
	 * 
	 */
	protected abstract void startSession() throws Exception;

	/**
	 * 
	 * Client Verbindung um Netzwerk zu verbinden.
	 */
	protected INetClient getClient() {
		return client;
	}

	/**
	 * 
	 * Client Verbindung um Netzwerk zu verbinden.
	 */
	protected void setClient(INetClient client) {
		this.client = client;
	}

	/**
	 * @param startedAt
	 *            The startedAt to set.
	 */
	protected void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	public long getStartedAt() {
		return startedAt;
	}

	/**
	 * Methode des Belmemex Workers
	 */
	public final Object doAsynchron() {

		// Session wurde gestartet
		setRunning(true);


		if (log.isDebugEnabled()) {
			_logDebug(log, "started > " + getClass().getName());
		}

		try {

			// Wann sie gestartet wird
			setStartedAt(System.currentTimeMillis());
			// The ticker is refreshed only at start, at end and on close. A startSession that runs
			// longer than hangTime counts as hung unless it calls _actualizeSessionTicker itself.
			_actualizeSessionTicker();
			

			
			// Prozess starten
			startSession();
			
			_actualizeSessionTicker();

		}
		// Bei Exception
		catch (Exception ex) {
			log.error("session:" + getSessionId() + " > " + getClass().getName(), ex);
			// Returning from a catch block still runs finally, so cleanup happens on failure as
			// well.
			return Boolean.FALSE;
		}
		// Bei Exception
		catch (Throwable throwable) {
			log.error("session:" + getSessionId() + " > " + getClass().getName(), throwable);
			return Boolean.FALSE;
		}
		finally {
			
			// Client Verbinden Schließen
			if (client != null && !client.isClosed()) {
				// On success and on failure, the client is closed, the session is removed from
				// SessionManager, startedAt is reset to 0 and the running flag is cleared.
				try {
					client = StreamUtils.closeClient(client);
				}
				catch (Exception ex) {
					log.error("doAsynchron()", ex);
				}
				catch (Throwable throwable) {
					log.error("doAsynchron()", throwable);
				}
				_actualizeSessionTicker();
			}


			// Die Session aus der Session Liste herausnehmen
			SessionManager.getInstance().removeSession(this);

			// Startzeit Reseten
			setStartedAt(0);

			// Session ist nicht mehr in Lauf
			setRunning(false);

		}

		if (log.isDebugEnabled()) {
			_logDebug(log, "ended > " + getClass().getName());
		}

		// TRUE only when startSession returned normally; any Exception or Error yields FALSE.
		return Boolean.TRUE;// wenn vollständing abgeschlossen wurde
	}

	/**
	 * @return Returns the sessionId.
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            The sessionId to set.
	 */
	protected void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * log Message. Methode verändert die Nachricht um SessionId
	 * 
	 * @param message (aber ohne Id des Threads)
	 */
	protected void _logDebug(Log _log, String message) {
		_log.debug("session:" + getSessionId() + " >" + message);
	}
	
	/**
	 * Ticker der Session der beim Start und beim Abschluss der Session aktualisiert wird.
	 */
	protected volatile long sessionTicker = System.currentTimeMillis();
	
	/**
	 * Setze den Zeitpunkt der Session auf die aktuelle Zeit
	 */
	public void _actualizeSessionTicker() {
		sessionTicker = System.currentTimeMillis();
	}
	
	/**
	 * Prüft ob eine Session hängt bzw. steht.
	 * 
	 * @return <code>true</code> wenn die Session hängt.
	 */
	public boolean isSessionHang() {
		synchronized (this) {
			// The ticker starts at construction, so a session still waiting for a pool thread
			// after hangTime already counts as hung. SessionManager holds this same monitor while
			// checking and stopping the session.
			return System.currentTimeMillis() - sessionTicker >= getHangTime();
		}
	}
	
	/**
	 * Gibt die Zeit in msecs an ab dem die Session als Hang betrachtet wird.
	 * 
	 * @return Hangtime
	 */
	protected long getHangTime() {
		return hangTime;
	}
	
	
	//Statische Helper-Methoden
	
	/**
	 * Berechnet die Schlafzeit zwischen Bereitstellung von N Bytes die Aufgrund der Bandbreite, Sessions festgelegt werden.
	 * Ergebnis der Funktion ist der Wert in Millisekunden der Funktion <code>Thread#sleep</code> übergeben werden kann 
	 * 
	 * @param bw Maximale Download-Bandbreite (Bytes/sec)
	 * @param numSessions Anzahl der Sessions die gleichzeitig - parallel - durchgeführt werden sollen
	 * @param dps Größe des Paketes (Bytes)
	 * 
	 * @return Aktuelle Zeit zwischen dem senden / empfangen von Daten je Session
	 */
	public static long calculateSleepTime(int bw, int numSessions, int dps) {
		if (log.isDebugEnabled()) {
			log.debug("calculating sleep time: maxBandwidth/currentSessions/maxPackageSize = " + bw + "/" + numSessions
				+ "/" + dps);
		}
		
		
		/*
		 * Wenn bandbreite oder die anzahl der sessions auf Null gestellt ist dann
		 * wird keine Wartezeit ermittelt.
		 * */
		if(bw == 0 || numSessions == 0) {
			// Zero bandwidth or zero sessions means no throttling.
			return 0;
		}

		int responseSize = numSessions * dps; // Bytes pro einem Durchlauf
		
		long sleepTime = 0;

		// Ist die MaxBandwidth kleiner als die Summe der dps, wird entsprechend
		// länger gewartet.
		if (bw < responseSize) {
			 // Example: bw=1000, numSessions=2, dps=1500 gives responseSize 3000 and a sleep of
			 // 1000*3000/1000 = 3000 ms.
			 sleepTime = (1000L * responseSize) / bw;
		} else {
			 // Example: bw=10000, responseSize 2000 gives 1000*2000/10000 = 200 ms, while
			 // bw=3999 gives 1000*2000/3999 = 500 ms.
			 sleepTime = (1000L * responseSize) / bw;
		}
		
		
		if(sleepTime > 18000) {
			// Capped at 18 seconds per wait.
			sleepTime = 18000;
		}

		return sleepTime;
	}

	public long getSessionTicker() {
		return sessionTicker;
	}
}
