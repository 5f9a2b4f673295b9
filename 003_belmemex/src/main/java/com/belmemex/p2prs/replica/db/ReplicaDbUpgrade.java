/*
 * Brings the replica database schema up to the running build's version and records each step in an
 * UPGRADE_HISTORY table. isNeedDBCreation reads the newest completed version into a static field,
 * or MIN_VERSION when none can be read, and creates the history table on a fresh install.
 * isNeedUpgrade and the patches compare against that field, so isNeedDBCreation must run first.
 * Each patch inserts a history row and runs its statements in one transaction through
 * executeSqlInOneTransaction. Some patches also update queue data. Each finally stamps END_TIME,
 * which is what makes the version count as installed.
 */
package com.belmemex.p2prs.replica.db;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.queue.IQueueManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ReplicaDbUpgrade {

	public static final String HISTORY = "UPGRADE_HISTORY".toUpperCase();
	public static final String VERSION = "VERSION".toUpperCase();
	public static final String START_DATE = "START_TIME".toUpperCase();
	public static final String END_DATE = "END_TIME".toUpperCase();

	private static final Log log = LogService.getLog(ReplicaDbUpgrade.class);
	private final TransactionService transactionService = SystemRegistry.getTransactionService();

	private String sourceName = null;
	private IQueueManager queueManager = null;
	private IReplicationService replicationService = null;

	private static final String SQL_CREATE_HISTORY = "CREATE TABLE "
			+ HISTORY + " ( " + VERSION + " VARCHAR(8), " + START_DATE
			+ " TIMESTAMP, " + END_DATE + " TIMESTAMP )";

	private static final String SQL_INSERT_HISTORY = "INSERT INTO " + HISTORY
			+ " ( " + VERSION + ", " + START_DATE + ") VALUES (?,CURRENT_TIMESTAMP)";

	private static final String SQL_UPDATE_HISTORY = "UPDATE " + HISTORY
			+ " SET " + END_DATE + "=CURRENT_TIMESTAMP WHERE " + VERSION
			+ "=? ";

	/**
	 * Only rows with END_TIME set count, so a version whose final update never ran is not seen as
	 * installed. The first row returned is the version that finished most recently.
	 */
	private static final String SQL_GET_LASTEST_VERSION = "SELECT "
			+ VERSION + " FROM " + HISTORY + " WHERE " + END_DATE
			+ " IS NOT NULL " + " ORDER BY " + END_DATE + " DESC";

	/**
	 * Static, so every instance shares it. isNeedDBCreation sets it, and each patch and
	 * addCurrentBuildVersionToInstallHistory move it forward.
	 */
	static String lastestInstalledVersionString;	
	static String currentBuildVersionString;

	/**
	 * Sentinel returned when no completed history row can be read; isNeedDBCreation treats it as a
	 * fresh install.
	 */
	private static final String MIN_VERSION = "1.0.0.0";

	public ReplicaDbUpgrade(IReplicationService repService,
			IQueueManager manager) {
		super();
		this.replicationService = repService;
		this.sourceName = repService.getSourceName();
		this.queueManager = manager;
	}

	public static void setCurrentBuildVersion(String version) {
		log.debug("Current Build Version: " + version);
		currentBuildVersionString = version;
	}

	/**
	 * Runs the statements in array order inside a single transactionService.execute call against
	 * sourceName. An SQLException from any statement stops the loop and yields false; other
	 * exceptions are not caught here.
	 */
	public synchronized boolean executeSqlInOneTransaction(final String[] sqls) {
		return ((Boolean) transactionService.execute(null,
				new TransactionHandler() {

					public Object doTransaction(Map map,
							TransactionDbExecutor executor) throws Exception {
						try {
							for (String sql : sqls) {
								System.out.println(sql);
								log.debug("Execute SQL: " + sql);
								executor.execute(sql);
							}
						} catch (SQLException e) {
							log.warn("executeSqlInOneTransaction: ", e);
							return Boolean.FALSE;
						}
						return Boolean.TRUE;
					}
				}, sourceName)).booleanValue();
	}

	private boolean createHistory() {
		return executeSqlInOneTransaction(new String[] { SQL_CREATE_HISTORY });
	}

	//FIXME I am not sure that we can here check what it is fresh install and not have upgrade table, we can just create table if we have error
	private String getLastestInstalledVersion() {
		return (String) transactionService.execute(null,
				new TransactionHandler() {

					public Object doTransaction(Map map,
							TransactionDbExecutor executor) throws Exception {
						// Stays MIN_VERSION when the select returns no rows or throws for any
						// reason, including a missing history table; the caller reads that as a
						// fresh install.
						String version = MIN_VERSION;
						ResultSet resultSet = null;
						try {
							log.debug("Execute SQL: " + SQL_GET_LASTEST_VERSION);
							resultSet = executor.executeSelect(SQL_GET_LASTEST_VERSION);
							if (resultSet.next()) {
								version =  resultSet.getString(VERSION);
							}
						} catch (Exception e) {
							// it's a first install so we need to create tables
							// and do inserts.
							log.debug("ReplicaDbUpgrade: ", e);
							return version;
						} finally {
							log.debug("Version is: " + version);
							executor.closeResultSet(resultSet);
						}
						return version;
					}
				}, sourceName);
	}

	/**
	 * The patches run only when an upgrade is needed, each one only once: a patch whose version is
	 * not newer than the installed version is skipped.
	 */
	public void doUpgrade() {
		// Patches run in ascending version order because each one moves
		// lastestInstalledVersionString forward, and the next patch's isApplied check compares
		// against the new value.
		if(isNeedUpgrade()) {
			patch_1_2_0_1();
			patch_1_2_0_2();
			patch_1_3_0_1();
			patch_1_3_0_2();
		}
	}

	public boolean isNeedDBCreation() {
		// return true if it's fresh installation
		lastestInstalledVersionString = getLastestInstalledVersion();
		log.debug("Installed version: " + lastestInstalledVersionString);
		if (MIN_VERSION.equals(lastestInstalledVersionString)) {
			// it's a first install so we need to create tables and do inserts
			createHistory();
			log.debug("it's fresh install we need to create DB!");
			return true;
		}
		log.debug("it's NOT a fresh install and we do NOT need to create DB!");
		return false;
	}

	//always should be called after isNeedDBCreation()
	public boolean isNeedUpgrade() {
		if (isVersionSmaller(currentBuildVersionString, lastestInstalledVersionString)) {
			log.debug("DB upgrade is not needed! Lastest: " + lastestInstalledVersionString + " Current Build: " + currentBuildVersionString);
			return false;
		}
		log.debug("DB upgrade is needed! Lastest: " + lastestInstalledVersionString + " Current Build: " + currentBuildVersionString);
		return true;
	}

	public void addCurrentBuildVersionToInstallHistory() {
		// The insert and the END_TIME update go in one transaction, so this build's row is
		// complete and becomes the newest finished version.
		executeSqlInOneTransaction(addInsertAndUpdateHistory(null,
				currentBuildVersionString));
		lastestInstalledVersionString = currentBuildVersionString;
	}
	
	/******************************  Patches followed here ********************************************/

	private boolean patch_1_2_0_1() {
		String version = "1.2.0.1";
		if (isApplied(version)) {
			return false;
		}
		String alterArqTablestmt = "ALTER TABLE RADDRESSEE ADD COLUMN BITMASK varchar(2048) NOT NULL DEFAULT '0'";

		String alterReplicaQueueTablestmtPiceSize = "ALTER TABLE RQUEUE ADD COLUMN RP_PIECENBR INT NOT NULL DEFAULT 0";
		String alterReplicaQueueTablestmt2_PiceNbr = "ALTER TABLE RQUEUE ADD COLUMN RP_PIECESIZE INT NOT NULL DEFAULT 0";

		// The history row is inserted in the same transaction as the ALTER statements, with no
		// END_TIME. Only the update at the end marks this patch as installed.
		log.debug("apply patch: " + version);
		// FIXME what if adevTool will fail on some step. This will make
		// state of DB damaged...
		if(!executeSqlInOneTransaction(new String[] { setVersion(SQL_INSERT_HISTORY, version),
				alterReplicaQueueTablestmt2_PiceNbr,
				alterReplicaQueueTablestmtPiceSize,
				alterArqTablestmt
				})) {
			return false;
		}
		ReplicaDbUpdateData.updateReplicaQueue(queueManager, replicationService, transactionService,
				sourceName);
		// The field is advanced before END_TIME is stamped; the next patch in doUpgrade compares
		// against this value.
		lastestInstalledVersionString = version;
		return executeSqlInOneTransaction(new String[] { setVersion(SQL_UPDATE_HISTORY, version) });
	}

	private boolean patch_1_2_0_2() {
		String version = "1.2.0.2";
		if (isApplied(version)) {
			return false;
		}
		log.debug("apply patch: " + version);
		// FIXME what if adevTool will fail on some step. This will make
		// state of DB damaged...
		executeSqlInOneTransaction(new String[] { setVersion(SQL_INSERT_HISTORY, version) });
		ReplicaDbUpdateData.updateReplicaQueueData(transactionService, sourceName);
		lastestInstalledVersionString = version;
		return executeSqlInOneTransaction(new String[] { setVersion(SQL_UPDATE_HISTORY, version) });
	}

	private boolean patch_1_3_0_1() {
		String version = "1.3.0.1";
		String dropArqIndex = "drop index rp_state_rqueue";
		String dropRqState = "drop index rp_dlst_rqueue";
		if (isApplied(version)) {
			return false;
		}
		log.debug("apply patch: " + version);
		// FIXME what if adevTool will fail on some step. This will make
		// state of DB damaged...
		if(!executeSqlInOneTransaction(new String[] { setVersion(SQL_INSERT_HISTORY, version),
				dropRqState, dropArqIndex})) {
			return false;
		}
		// Set only after the index drops succeed, so a false return leaves the installed version
		// unchanged for patch_1_3_0_2's check.
		lastestInstalledVersionString = version;
		return executeSqlInOneTransaction(new String[] { setVersion(SQL_UPDATE_HISTORY, version) });
	}

	private boolean patch_1_3_0_2() {
		String version = "1.3.0.2";
		String createArqIndex = "create index raddressee_status_idx on RADDRESSEE (STATUS)";
		String createRpState = "create index rp_status_dlst_rqueue on rqueue(RP_STATE,RP_DLST)";
		if (isApplied(version)) {
			return false;
		}
		log.debug("apply patch: " + version);
		if(!executeSqlInOneTransaction(new String[] { setVersion(SQL_INSERT_HISTORY, version),
				createRpState, createArqIndex})) {
			return false;
		}
		lastestInstalledVersionString = version;
		return executeSqlInOneTransaction(new String[] { setVersion(SQL_UPDATE_HISTORY, version) });
	}

	private String setVersion(String sql, String version) {
		return sql.replace("?", "'" + version + "'");
	}

	/**
	 * True when version is not newer than the installed version.
	 */
	private boolean isApplied(String version) {
		boolean answer = false;
		if (lastestInstalledVersionString.equals(version)
				|| isVersionSmaller(version, lastestInstalledVersionString)) {
			answer = true;
		}
		log.debug("Patch " + version + ". Is it applied already? Answer: "
				+ answer);
		log.debug("LastestInstalledVersion: " + lastestInstalledVersionString);
		log.debug("CurrentBuildVersion : " + currentBuildVersionString);
		return answer;
	}

	private String[] addInsertAndUpdateHistory(String[] sqls, String version) {
		// A null array is treated as empty, giving only the insert and the update. One statement
		// gives an array of three, with that statement in the middle.
		int length = (sqls == null) ? 0 : sqls.length;
		String[] newArray = new String[length + 2];
		newArray[0] = setVersion(SQL_INSERT_HISTORY, version);
		for (int index = 0; index < length; index++) {
			newArray[index + 1] = sqls[index];
		}
		newArray[length + 1] = setVersion(SQL_UPDATE_HISTORY, version);
		return newArray;
	}

	/*************** HELPERS for upgrade DB and java code ************************/

	public static boolean isVersionSmaller(String version1, String version2) {
		// Returned when all compared parts are equal, when version1 has fewer parts and matches
		// version2 as far as it goes, or when parsing fails.
		boolean result = true;
		String[] v1 = version1.split("\\.");
		String[] v2 = version2.split("\\.");
		try {
			for (int idx = 0; idx < v1.length; ++idx) {
				Integer v11 = new Integer(v1[idx]);
				Integer v22 = new Integer(v2[idx]);
				if (v11.intValue() < v22.intValue()) {
					//version1 is smaller!
					return true;
					//version1 is bigger!
				} else if (v22.intValue() < v11.intValue()) {
					return false;
				}
			}
		} catch (Exception e) {
			System.out
					.println("Comparing of versions " + version1
							+ " and " + version2
							+ "resulted in error. "
							+ "Returning default value for the comparison.");
		}
		return result;
	}

}
