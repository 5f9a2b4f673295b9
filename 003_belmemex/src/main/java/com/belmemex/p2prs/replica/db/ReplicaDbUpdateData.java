/*
 * Upgrades the replication database schema and data in place. When the system catalog shows them
 * missing, it adds LAST_REPLICA_VERSION to RPEERADDRESS and RP_VERSION to RQUEUE, numbers the
 * existing queue rows in batches, and then adds a unique constraint on RP_VERSION. A second
 * routine rewrites piece count and piece size for replicas chosen by the queue manager's SQL and
 * writes addressee rows with receive bitmasks. Each step is a TransactionHandler passed to
 * TransactionService.execute with the caller's transaction id, and each result comes back as the
 * handler's return value.
 */
package com.belmemex.p2prs.replica.db;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.BitMask;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReplicaDbUpdateData {
	/**
	 * Shared by both upgrade routines and every handler they create.
	 */
	private static final Log log = LogService.getLog(ReplicaDbUpdateData.class);
 
	/**
	 * Looks up RP_VERSION in the system catalog by table and column name; any returned row means
	 * the column already exists.
	 */
	private static final String SQL_SELECT_COLUMN_NAME = 
		"select COLUMNNAME from SYS.SYSCOLUMNS where REFERENCEID=" +
		"(select TABLEID from SYS.SYSTABLES where TABLENAME='RQUEUE')" +
		" and COLUMNNAME='RP_VERSION'"; 		 
	/**
	 * Checks for the constraint by its name AK_VERSION alone, without looking at which table or
	 * column it covers.
	 */
	private static final String SQL_IS_COLUMN_UNIQUE = 
		"select * from SYS.SYSCONSTRAINTS where CONSTRAINTNAME='AK_VERSION'"; 		 
	private static final String SQL_SELECT_MAX_RP_VERSION = 
		"select max(RP_VERSION) from RQUEUE"; 		 
	/**
	 * NOT NULL DEFAULT 0 gives every existing row the value 0, which is exactly the value
	 * SQL_SELECT_RP_CODE treats as not yet numbered.
	 */
	private static final String SQL_ADD_COLUMN_RP_VERSION = 
		"alter table RQUEUE " +
		" add COLUMN RP_VERSION  BIGINT NOT NULL DEFAULT 0"; 		 
	/**
	 * Ordering by RP_RUID makes the assigned versions follow RUID order within the unnumbered
	 * rows.
	 */
	private static final String SQL_SELECT_RP_CODE = 
		"select RP_CODE from RQUEUE where RP_VERSION=0" +
		" order by RP_RUID"; 		 
	private static final String SQL_UPDATE_RP_VERSION = 
		"update RQUEUE set RP_VERSION=? where RP_CODE=?";  
	/**
	 * Succeeds only once no two rows share a version, so it runs after all numbering is finished.
	 */
	private static final String SQL_MAKE_RP_VERSION_UNIQUE = 
		"alter table RQUEUE add CONSTRAINT AK_VERSION UNIQUE(RP_VERSION)"; 		 

	/**
	 * Existing peer rows receive 0 through the column default.
	 */
	private static final String SQL_ADD_COLUMN_LAST_REPLICA_VERSION_ = 
		"alter table RPEERADDRESS" +
		" add COLUMN LAST_REPLICA_VERSION BIGINT NOT NULL DEFAULT 0"; 		  
	/**
	 * Same catalog lookup as SQL_SELECT_COLUMN_NAME, here for RPEERADDRESS.
	 */
	private static final String SQL_SELECT_LAST_REPLICA_VERSION_COLUMN_NAME = 
		"select COLUMNNAME from SYS.SYSCOLUMNS where REFERENCEID=" +
		"(select TABLEID from SYS.SYSTABLES where TABLENAME='RPEERADDRESS')" +
		" and COLUMNNAME='LAST_REPLICA_VERSION'"; 		   
     	
	/**
	 * Steps run in a fixed order: the peer address column, then the queue version checks, the
	 * column, the numbering and finally the constraint. Every change is preceded by a catalog
	 * check, so on a fully upgraded database a run only performs lookups. Failures in the version
	 * phase are printed and rethrown as RuntimeException.
	 */
	static void updateReplicaQueueData(final TransactionService txService,
			final String txId) 
	{
		// 1. Add last_replica_version in RPEERADDRESS if needed
		
		
		txService.execute(null, new TransactionHandler() {
			@Override
			public Object doTransaction(Map parameters, TransactionDbExecutor tx)
					throws Exception 
			{
				// Remains false when the catalog returns no row, and in that case the column is
				// added below.
				boolean isLastReplicaVersionAdded = false;
				log.debug("Excecute SQL: " + SQL_SELECT_LAST_REPLICA_VERSION_COLUMN_NAME);
				ResultSet rs = tx.executeSelect(SQL_SELECT_LAST_REPLICA_VERSION_COLUMN_NAME);
				if (rs.next()) {
					isLastReplicaVersionAdded = true;
				}
				tx.closeResultSet(rs);
				
				// Add LAST_REPLICA_VERSION column to RPEERADDRESS table
				log.debug("Excecute SQL: " + SQL_ADD_COLUMN_LAST_REPLICA_VERSION_);
				if (!isLastReplicaVersionAdded) {
					tx.executeUpdate(SQL_ADD_COLUMN_LAST_REPLICA_VERSION_);
				}
				return true;
			}

		}, txId);		
		
		
		// 2. Check for RP_VERSION & AK_VERSION in replica table
		
		Object txResultObj = txService.execute(null, new TransactionHandler() {
			@Override
			public Object doTransaction(Map parameters, TransactionDbExecutor tx)
					throws Exception {
                boolean isRpVersionAdded = false;
                boolean isVersionUnique = false;
                // Stays 0 when the column is missing, so numbering starts at 1.
                long max_rp_version = 0;
				
				log.debug("Excecute SQL: " + SQL_SELECT_COLUMN_NAME);
				ResultSet rs = tx.executeSelect(SQL_SELECT_COLUMN_NAME);
				if (rs.next()) {
					isRpVersionAdded = true;
				}
				tx.closeResultSet(rs);
				
				log.debug("Excecute SQL: " + SQL_IS_COLUMN_UNIQUE);
				rs = tx.executeSelect(SQL_IS_COLUMN_UNIQUE);
				if (rs.next()) {
					isVersionUnique = true;
				}
				tx.closeResultSet(rs);

				
				// Select max(RP_VERSION)
				if (isRpVersionAdded) {
					// On an empty table max() yields SQL NULL, and getLong returns 0 for it, so
					// numbering again starts at 1.
					rs = tx.executeSelect(SQL_SELECT_MAX_RP_VERSION);
					if (rs.next()) max_rp_version = rs.getLong(1);
					tx.closeResultSet(rs);
				}
				// The handler can return only one Object, so the three results travel in an array
				// and the caller unpacks them by position.
				return new Object[] {isRpVersionAdded, isVersionUnique, max_rp_version}; 
			}
		}, txId);
		
		boolean isRpVersionAdded = false;
		boolean isVersionUnique = false;
		long max_rp_version = 0;
		try {
			// Read the results of the check transaction
			if (txResultObj != null) {
				if (!(txResultObj instanceof Object[])) 
					throw new Exception("ReplicaDbUpdateData exception");
				Object [] objs = (Object [])txResultObj;
				isRpVersionAdded = ((Boolean)objs[0]).booleanValue();
				isVersionUnique = ((Boolean)objs[1]).booleanValue();
				max_rp_version = ((Long)objs[2]).longValue();
			}
			
			// Don't do anything if all previous operations were already done
			if (isVersionUnique) return;
			
			// Add RP_VERSION column to RQUEUE table
			if (!isRpVersionAdded) {
				txService.execute(null, new TransactionHandler() {
					@Override
					public Object doTransaction(Map parameters, TransactionDbExecutor tx)
							throws Exception {
						log.debug("Excecute SQL: " + SQL_ADD_COLUMN_RP_VERSION);
						tx.executeUpdate(SQL_ADD_COLUMN_RP_VERSION);
						return true;
					}
				}, txId);
				// A freshly added column holds 0 in every row, so all rows are unnumbered and the
				// versions start at 1.
				isRpVersionAdded = true;
				max_rp_version = 0;
			}
			
			// START Upgrade of RP_VERSION  
			boolean isBatchCompleted = false;
			// Each pass numbers up to 1000 rows still at 0, and updated rows stop matching the
			// select, so the next pass sees new rows. Example with base 0 and 2500 unnumbered
			// rows: pass one assigns 1..1000, pass two 1001..2000, and pass three gets 500 rows,
			// assigns 2001..2500 and ends because 500 < 1000. With an exact multiple of 1000, one
			// extra pass finds no rows and ends the loop.
			while (true) {
				// max_rp_version changes every pass, so the anonymous handler captures this final
				// copy.
				final long max_rp_version1 = max_rp_version;
				// Add RP_VERSION for partial number of rows To prevent out of memory error
				Object txBatchResultObj = txService.execute(null, new TransactionHandler() {
					@Override
					public Object doTransaction(Map parameters, TransactionDbExecutor tx)
							throws Exception {
						// Read required number of rp_codes
						final int BATCH_ROWS = 1000;
						ResultSet rs = tx.executeSelect(SQL_SELECT_RP_CODE);
						int rowCount = 0;
						PreparedStatement ps = null;
						List <Long> rpCodeList = new ArrayList <Long> ();
						boolean isBatchCompleted = false;
						while(rs.next()) {
							rpCodeList.add(rs.getLong(1));
							if (++rowCount == BATCH_ROWS) break;
						}
						tx.closeResultSet(rs);
						
						// Update rp_version on fetched rows
						for (int i = 0; i < rpCodeList.size(); ++i) { 
							ps = tx.prepareStatement(SQL_UPDATE_RP_VERSION);
							// Version is base plus position plus one, so a batch fills base+1
							// through base+size with no gaps.
							ps.setLong(1, max_rp_version1 + i + 1);
							ps.setLong(2, rpCodeList.get(i));
							tx.executeUpdate(ps);
						}
						
						// A short batch, including an empty one, means no unnumbered rows remain.
						if (rowCount < BATCH_ROWS) {
							isBatchCompleted = true;
						}
						return isBatchCompleted;
					}
				}, txId);
				
				// Only a Boolean result can set the completion flag; any other value leaves it
				// false and another pass runs.
				if (txBatchResultObj instanceof Boolean) {
					isBatchCompleted = ((Boolean)txBatchResultObj).booleanValue();
				}
				if (isBatchCompleted) {
					// Bingo! We have completed with last upgrade of RP_VERSION - running last one
					if (isBatchCompleted) {
						// Create AK_VERSION unique constraint
						txService.execute(null, new TransactionHandler() {
							@Override
							public Object doTransaction(Map parameters, TransactionDbExecutor tx)
									throws Exception {						
								// Reached only after the final short batch, when every row holds a
								// distinct nonzero version.
								tx.executeUpdate(SQL_MAKE_RP_VERSION_UNIQUE);
								return true;
							}
						}, txId);
					}
					break;
				}
				// Raises the base by the 1000 versions that the full batch just assigned.
				max_rp_version += 1000;
			}
			// END Upgrade of RP_VERSION
			
		} catch(Exception ex) {
			ex.printStackTrace();
			// Wrapping lets the static method throw without a throws clause, and the original
			// exception stays attached as the cause.
			throw new RuntimeException(ex);
		}
	}
	//========================================================================
	// Upgrade ReplicaQueue data.
	//========================================================================	
	static void updateReplicaQueue(
			final IQueueManager qmManager,
			final IReplicationService replicationService, 
			final TransactionService transactionService, 
			final String txId)
	{ 
		// Each transaction handles at most 100 selected replicas and returns how many it selected.
		// The loop repeats until a pass returns 0, so the selection SQL has to stop matching a
		// replica once it has been handled, or the passes never end.
		final String sqlToSelect = qmManager.getSQL_GET_ALL_REPLICAS();
		int itemNbr = 0; 
		// A null or non-Integer result does not equal 0, so the loop continues in that case.
		while (!new Integer(0).equals(transactionService.execute(null, new TransactionHandler() { 
			@Override
			public Object doTransaction(Map parameters, TransactionDbExecutor tx)
					throws Exception {
				//----------------------------------------------------------------------
				// Select replicas which will be handled.
				//----------------------------------------------------------------------
				List<ReplicaInfo> replicas = new LinkedList<ReplicaInfo>();
				Integer result = 0;
				ResultSet resset = null; 
				int countSelected = 0;
				try {
					log.debug(new StringBuilder("Execute SQL: ").append(sqlToSelect).toString());
					System.out.println(new StringBuilder("Execute SQL: ").append(sqlToSelect).toString());
					resset = tx.executeSelect(sqlToSelect);
					int replicasCnt = 0;
					// getFetchSize is the JDBC fetch-size hint and not the count of selected rows;
					// it is only logged.
					countSelected = resset.getFetchSize();
					while (resset.next()) {
						replicas.add(convertToReplicaInfo(resset));
						if (100 <= ++replicasCnt) break; 
					}
					// No any replicas?
					result = replicas.size();
					// Returning 0 here ends the outer loop, and the finally block still closes the
					// result set and logs the count.
					if (replicas.isEmpty()) return result;
				} catch (Exception e) {
					log.debug("Can't select replicas:");
					throw new RuntimeException(e);
				} finally { 
					tx.closeResultSet(resset);
					log.debug(new StringBuilder()
				    .append(replicas.size())
				    .append(" replicas were selected and prepared for handling. Fetch size is: ")
				    .append(countSelected)
				    .toString());
				}
				//----------------------------------------------------------------------
				// Update data in ReplicaQueue with right values.
				//----------------------------------------------------------------------  
				try { 
					// The log labels show the parameter indices: 1 is piece count, 2 is piece size
					// and 3 is RP_CODE taken from ri.hash().
					String sqlUpd = qmManager.getSQL_UPDATE_PIECEXXX();
					PreparedStatement pst = tx.prepareStatement(qmManager.getSQL_UPDATE_PIECEXXX());
					for (ReplicaInfo ri : replicas) {
						log.debug(new StringBuilder().append("Excecute SQL: ")
								.append(sqlUpd).append(" ;3?: ")
								.append(ri.hash()).append(" ;1?: ")
								.append(ri.getPieceNbr()).append(" ;2?: ")
								.append(ri.getPieceSize()).toString());
						System.out.println(new StringBuilder().append("Excecute SQL: ")
								.append(sqlUpd).append(" ;3?: ")
								.append(ri.hash()).append(" ;1?: ")
								.append(ri.getPieceNbr()).append(" ;2?: ")
								.append(ri.getPieceSize()).toString());
						// ;3: RP_CODE
						int ind = 1;
						pst.setLong(ind++, ri.getPieceNbr());	// RP_PIECE_NBR
						pst.setLong(ind++, ri.getPieceSize());	// RP_PIECE_SIZE
						pst.setLong(ind++, ri.hash());	// RP_CODE
						tx.executeUpdate(pst);
					}
				} catch (Exception e) {
					log.debug("Can't update replicas: ");
					throw new RuntimeException(e);
				}			
				//----------------------------------------------------------------------
				// Update addressee bitmasks.
				//----------------------------------------------------------------------   
				long ownerCode = replicationService.getPeerManager().getMyInfo().getCode();
				for (ReplicaInfo ri : replicas) {
					//define separately addressee bitmasks
					BitMask maskDon = new BitMask(ri.getPieceNbr());
					BitMask maskRec = new BitMask(ri.getPieceNbr());

					maskDon.getBitSet().set(0, ri.getPieceNbr(), true); 
					maskRec.getBitSet().set(0, ri.getPieceNbr(), false);
					String bitmDon = maskDon.toString();
					String bitmRec = maskRec.toString(); 
					if (ri.getPeerInfo().getCode() == ownerCode) {
						// Owner: reset the receiver bitmask for the other peers,
						// then insert the owner's addressee row with the full bitmask
						try {
							//right UPDATE for 'raddressee' table
							String sqlUpd = qmManager.getSQL_UPDATE_BITMASK_FOR_OTHERS_PEERS();
							log.debug(new StringBuilder()
								    .append("Excecute SQL: ")
								    .append(sqlUpd).append(" 1?: ")
								    .append(bitmRec).append(" ;2?: ")
								    .append(ri.hash()).append(" ;3: ")
								    .append(ownerCode)
								    .toString());
							System.out.println(new StringBuilder()
								    .append("Excecute SQL: ")
								    .append(sqlUpd).append(" 1?: ")
								    .append(bitmRec).append(" ;2?: ")
								    .append(ri.hash()).append(" ;3: ")
								    .append(ownerCode)
								    .toString());
							// Binds the empty mask, the replica's RP_CODE and this peer's code as
							// parameters 1 to 3.
							PreparedStatement pst = tx.prepareStatement(sqlUpd);
							int ind = 1;
							pst.setString(ind++, bitmRec);	//RA_BITMASK_RECV
							pst.setLong(ind++, ri.hash());	//RP_CODE
							pst.setLong(ind++, ownerCode);	//RA_ADDRESSEEPEER
							tx.executeUpdate(pst);
						} catch(Exception e) {
							log.debug("Can't update raddressee bitmask for rest of peers: " );
							throw new RuntimeException(e);
						}
						try {
							String sqlIns = qmManager.getSQL_INSERT_ADDRESSEE();
							log.debug(new StringBuilder("Excecute SQL: ")
							   .append(sqlIns).append(" 1?: ")
							   .append(ri.hash()).append(" ;2?: ")
							   .append(ownerCode).append(" ;3: ")
							   .append(bitmDon).toString());
							System.out.println(new StringBuilder("Excecute SQL: ")
							   .append(sqlIns).append(" 1?: ")
							   .append(ri.hash()).append(" ;2?: ")
							   .append(ownerCode).append(" ;3: ")
							   .append(bitmDon).toString());
							// The owner's own row gets the full mask because the owner holds every
							// piece.
							PreparedStatement pst = tx.prepareStatement(sqlIns);
							int ind = 1;
							pst.setLong (ind++, ri.hash());	//RP_CODE
							pst.setLong (ind++, ownerCode);	//RA_ADDRESSEEPEER
							pst.setString (ind++, bitmDon);	//RA_BITMASK_RECV 
							tx.executeUpdate(pst);
						} catch(Exception e) {
							log.debug("Can't update raddressee bitmask for owner peer: ");
							throw new RuntimeException(e);
						}						 
					} else {
						// Receiver: insert the maker's addressee row and an own row
						// with the pieces already present on disk
						if (!ri.getDlst()) {
							try { 
								String sqlIns = qmManager.getSQL_INSERT_ADDRESSEE();
								log.debug(new StringBuilder("Excecute SQL: ")
								    .append(sqlIns)
								    .append("1?: ").append(ri.hash())
								    .append(" ;2?: ").append(ri.getMakerCode())
								    .append(" ;3: ").append(bitmDon)
								    .toString());
								System.out.println(new StringBuilder("Excecute SQL: ")
								    .append(sqlIns)
								    .append("1?: ").append(ri.hash())
								    .append(" ;2?: ").append(ri.getMakerCode())
								    .append(" ;3: ").append(bitmDon)
								    .toString());
								// The maker's row gets the full mask because the maker holds every
								// piece.
								PreparedStatement pst = tx.prepareStatement(sqlIns);
								int ind = 1;
								pst.setLong (ind++, ri.hash());	//RP_CODE
								pst.setLong (ind++, ri.getMakerCode());	//RA_ADDRESSEEPEER
								pst.setString (ind++, bitmDon);	//RA_BITMASK_RECV
								tx.executeUpdate(pst);
								// Calculate which pieces were actually downloaded from the size on disk
								//-------------------------------------------------------------------------------
								long replicaSize = replicationService.getStorageManager().getReplica(ri).length();
								log.debug(new StringBuilder()
									    .append("ReplicaSizeOnDisk: ").append(replicaSize).append(" bytes; ")
									    .append("ReplicaRealSize  : ").append(ri.getSize()).append(" bytes").toString());
								System.out.println(new StringBuilder()
									    .append("ReplicaSizeOnDisk: ").append(replicaSize).append(" bytes; ")
									    .append("ReplicaRealSize  : ").append(ri.getSize()).append(" bytes").toString());								
								// A file at full size counts every piece, including a shorter last
								// one; otherwise only whole pieces count, rounded down. Example:
								// piece size 1000 bytes and 2500 bytes on disk give pNum 2, so
								// bits 0 and 1 are set and the partial third piece is left clear.
								int pNum = replicaSize == ri.getSize()  ? ri.getPieceNbr() : (int) (replicaSize / ri.getPieceSize());
								BitMask mask = new BitMask(ri.getPieceNbr());
								mask.getBitSet().set(0, pNum, true); 
								String fullMask = mask.toString();  
								//-------------------------------------------------------------------------------
								int ind2 = 1;     
								pst.setLong (ind2++, ri.hash());	//RP_CODE
								pst.setLong (ind2++, ownerCode); //RA_ADDRESSEEPEER
								pst.setString (ind2++, fullMask);		//RA_BITMASK_RECV
								tx.executeUpdate(pst);
							} catch(Exception e) {
								log.debug("Can't update raddressee bitmask for owner peer: " );
								throw new RuntimeException(e);
							} 
						}						
					}
				}				
				return result;
			}	  
		}, txId))) {
			log.debug(new StringBuilder( )
		    .append("Upgrade iteration number ")
		    .append(++itemNbr)
		    .append(" is done!").toString());
		}
	}
	
	/**
	 * Builds a ReplicaInfo from the RUID, maker code, type and size columns named by IQueueManager
	 * constants. Size is set before calcPieceNbr runs, and the piece count used later for the
	 * updates and bitmasks comes from that call.
	 */
	private static final ReplicaInfo convertToReplicaInfo(ResultSet rs) throws SQLException {
		long makerCode = 0;
		long ruid = 0;
		String type = null;
		ReplicaInfo res = null;
		ruid = rs.getLong(IQueueManager.RP_RUID);
		makerCode = rs.getLong(IQueueManager.RP_MAKER);
		type = rs.getString(IQueueManager.RP_TYPE); 
		res = new ReplicaInfo(PeerInfo.valueOf(makerCode), ruid, type);
		res.setSize(rs.getLong(IQueueManager.RP_SIZE));
		res.calcPieceNbr();
		return res;
	}
}
