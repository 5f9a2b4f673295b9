/*
 * Formats each log call into one fixed-column line in a shared character buffer and hands part of
 * it to one of two named logs, at the level that matches the call. Every public method goes
 * through the synchronized printf. printf clears the buffer and writes the type character, the
 * seconds since class load, the milliseconds since the previous call, the caller's short class
 * name and the text. It switches to the replication-service log when the caller's class lies in
 * that package. The buffer, its length, the clocks and the chosen log are static state shared by
 * all callers.
 */
package com.belmemex.icelog;

import com.belmemex.core.log.Log;
import com.belmemex.p2prs.IReplicationService;

public class Logger extends LoggerConditions {
	/**
	 * Each printf call sets this before using it. error(Object, Exception) reads it right after
	 * printf, which is why that method also holds the class lock.
	 */
	private static Log log = null;
	public static final Log LOG_TL = com.belmemex.core.log.Logger
			.getLogger("P2PTL");
	public static final Log LOG_RS = com.belmemex.core.log.Logger
			.getLogger("P2PRS");

	protected static final int MAX_CLASS_NAME_WIDTH = 20;
	protected static final int MAX_THREAD_NAME_WIDTH = 20;
	protected static final int MAX_MESSAGE_LENGTH = 4096;
	protected static final int MAX_DELTA = 6;
	protected static final int MAX_CURR_TM = 10;
	protected static final char DELIMITER = '|';
	protected static final char TRACE_CHAR = 'T';
	protected static final char ERROR_CHAR = 'E';
	protected static final char NORMAL_CHAR = 'N';
	protected static final char ASSERT_CHAR = 'A';
	protected static long clockCurr = 0L;
	protected static volatile boolean tracing = true;
	/**
	 * Starts at the buffer size, so the first clear() blanks the whole array. append relies on
	 * every slot from msgLength onward being a space, and that gives right-aligned columns their
	 * left padding.
	 */
	protected static int msgLength = MAX_MESSAGE_LENGTH;
	protected static long clockPrev = System.currentTimeMillis();
	protected static long clockStrt = System.currentTimeMillis();
	protected static char[] message = new char[MAX_MESSAGE_LENGTH];

	private Logger() {

	}

	/**
	 * Returns the previous setting so a caller can restore it; only the trace methods check the
	 * flag.
	 */
	public static boolean enableTracing(boolean t) {
		boolean prev = tracing;
		tracing = t;
		return prev;
	}

	public static void trace(Object o, String s) {
		if (!tracing)
			return;
		printf(s, TRACE_CHAR, o);
	}

	public static void trace(String s) {
		if (!tracing)
			return;
		printf(s, TRACE_CHAR, null);
	}

	public static void normal(Object o, String s) {
		printf(s, NORMAL_CHAR, o);
	}

	public static void normal(String s) {
		printf(s, NORMAL_CHAR, null);
	}

	public static void error(Object o, String s) {
		printf(s, ERROR_CHAR, o);
	}

	public static synchronized void error(Object o, Exception e) {
		printf(e.getMessage(), ERROR_CHAR, o);
		if (log.isErrorEnabled()) {
			String className = o.getClass().getName();
			log.error(className, e);
		}

	}

	public static void warning(String s) {
		printf(s, ASSERT_CHAR, null);
	}

	public static void warning(Object o, String s) {
		printf(s, ASSERT_CHAR, o);
	}

	public static void warning(Object o, Exception e) {
		printf(e.getMessage(), ASSERT_CHAR, o);
	}

	protected static final synchronized void printf(String log_message,
			char msg_type, Object o) {
		log = LOG_TL; // default
		clockCurr = System.currentTimeMillis();
		clear();
		try {
			message[msgLength++] = msg_type;
			message[msgLength++] = DELIMITER;
			// Example: 1500 ms after class load the value is "1.5", copied into slots 9 to 11
			// after the two type and delimiter characters, with the delimiter at slot 12, so pos
			// becomes 13.
			append(String.valueOf(((clockCurr - clockStrt) / 1e3)),
					MAX_CURR_TM, true);
			// the logged text starts after the type and time columns
			int pos = msgLength;
			append(String.valueOf((clockCurr - clockPrev)), MAX_DELTA, true);
			if (o != null) {
				String class_name = o.getClass().getName();
				if (class_name.equals("java.lang.Class")) {
					Class c = (Class) o;
					class_name = c.getName();
				}

				// classes of the replication service log to its own logger
				String rs = IReplicationService.class.getPackage().getName();
				if (class_name.startsWith(rs)) {
					log = LOG_RS;
				}

				// A name such as com.belmemex.p2prs.ReplAnnounceWorker2 keeps only
				// ReplAnnounceWorker2; names over 20 characters are cut to their first 20.
				String arr[] = class_name.split("\\.");
				if (arr.length > 0) {
					class_name = arr[arr.length - 1];
				}

				append(class_name, MAX_CLASS_NAME_WIDTH, true);
			} else {
				append(MAX_CLASS_NAME_WIDTH);
				if ((msgLength + 1) < MAX_MESSAGE_LENGTH) {
					message[msgLength++] = DELIMITER;
				}
			}
			if (log_message == null) {
				log_message = "null message";
			}

			append(" ", " ".length(), false);
			append(log_message, log_message.length(), false);
			switch (msg_type) {
			case TRACE_CHAR:
				if (log.isDebugEnabled()) {
					log.debug(new String(message, pos, msgLength - pos));
				}
				break;
			case ERROR_CHAR:
				if (log.isErrorEnabled()) {
					log.error(new String(message, pos, msgLength - pos));
				}
				break;
			case NORMAL_CHAR:
				if (log.isInfoEnabled()) {
					log.info(new String(message, pos, msgLength - pos));
				}
				break;
			case ASSERT_CHAR:
				if (log.isWarnEnabled()) {
					log.warn(new String(message, pos, msgLength - pos));
				}
				break;
			default:
				if (log.isDebugEnabled()) {
					log.debug(new String(message, pos, msgLength - pos));
				}
			}
		} catch (Exception ex) {
			log.error("pringf", ex);
		}

		// Taken after logging, so the next delta measures the gap between calls rather than the
		// formatting time.
		clockPrev = System.currentTimeMillis();
	}

	protected static void append(int length) {
		for (int i = 0; (i < length) && (msgLength < MAX_MESSAGE_LENGTH); i++) {
			message[msgLength++] = ' ';
		}
	}

	protected static void clear() {
		for (int i = 0; (i < msgLength) && (i < MAX_MESSAGE_LENGTH); i++) {
			message[i] = ' ';
		}

		msgLength = 0;
	}

	protected static void append(String s, int width_limit,
			boolean add_delimiter) {
		if (msgLength < MAX_MESSAGE_LENGTH) {
			int arrCnt = s.length();

			if (arrCnt > width_limit) {
				arrCnt = width_limit;
			}

			// The column always advances by its full width; for the message text the width equals
			// its length, so the text gets no padding.
			msgLength += width_limit;

			// Example: at length 4090 a 10-wide column would reach 4100, so it is clipped to 4096,
			// at most 6 characters are copied, and no delimiter follows.
			int overflow_value = msgLength - MAX_MESSAGE_LENGTH;
			if (overflow_value > 0) {
				msgLength -= overflow_value;
				arrCnt = Math.min(arrCnt, width_limit - overflow_value);
			}

			// the text is right-aligned within its column
			System.arraycopy(s.toCharArray(), 0, message, (msgLength - arrCnt),
					arrCnt);
			if (add_delimiter && (msgLength < MAX_MESSAGE_LENGTH)) {
				message[msgLength++] = DELIMITER;
			}
		}
	}
}
