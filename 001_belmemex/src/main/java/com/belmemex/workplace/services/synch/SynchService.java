/*
 * Synchronizes a workspace between peers by sending serialized packets as replicas through the
 * replication service and handling the replies, with four replica kinds told apart by their type
 * suffix. The asking side's synchronize sends an ask packet to the other user's last peer. That
 * peer's handle answers with a synch list. The list's handler dumps the listed objects into a
 * synch replica for the peer the list names as receiver, and the receiver restores them and starts
 * synchronizing with any further users named in it. A separate request packet asks a peer for the
 * data packet of one object. One instance, created by getInstance, is registered with the
 * replication service's replica manager and receives all four kinds through handle.
 */
package com.belmemex.workplace.services.synch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ojb.UpdateObjectsQueue;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.util.ReplicationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Registered replica handler for the synch protocol; it is both the sender of every synch packet
 * and the receiver that dispatches incoming ones by type suffix.
 */
public class SynchService implements IReplicaHandler {
	
	private static Log log = LogService.getLog(SynchService.class);
	
	/**
	 * Each suffix is both the temp file suffix and what handle tests with endsWith, so a new
	 * suffix must not end with an existing one or the first matching branch would swallow it.
	 */
	private static final String SS_ASK_TYPE_SUFFIX 		= ".ssAsk";
	private static final String SS_RECEIVE_TYPE_SUFFIX 	= ".ssRec";
	private static final String SS_SYNCH_REPLICA_SUFFIX	= ".ssSyn";
	private static final String SS_REQUEST_REPLICA_SUFFIX= ".ssReq";
	/**
	 * Joins the four suffixes, each prefixed with "%", with semicolons; getSupportedType returns
	 * this string.
	 */
	private static final String SS_DATA_TYPE			= "%"+SS_ASK_TYPE_SUFFIX + ";" + "%"+SS_RECEIVE_TYPE_SUFFIX + ";" + "%"+SS_SYNCH_REPLICA_SUFFIX + ";" + "%"+SS_REQUEST_REPLICA_SUFFIX;
	/**
	 * File.createTempFile rejects prefixes shorter than three characters, and "COL" is exactly
	 * three, so it cannot be shortened.
	 */
	private static final String SS_REPLICA_PREFIX		= "COL";
	
	private static SynchService sInstance = null;
	
	/**
	 * Registers this service as a replica handler. For the service to work the 
	 * RSManager's replication service is needed to be started up.
	 */
	private SynchService() {
		if (log.isDebugEnabled()) {
            log.debug("Starting the SynchService...");
            log.debug("My account id is " + Personal.getAccount().getAccountId());
		}
		
		RSManager.getReplicationService().getReplicaManager().register(this);
	}
	
	public static SynchService getInstance() {
		// Lazily created on the first call, which constructs the service and registers it with the
		// replica manager; later calls return the stored instance.
		if (null == sInstance) {
			sInstance = new SynchService();
		}
		
		return sInstance;
	}

	private void askForReplicaList(IDynamicSpaceAdapter aSpace, User aUser) {
		
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Asking user {0} for synch list for workspace {1}", aUser.getAccountId(), aSpace.getDynamicSpace().getId().toString()));
		}
		
		// The reply must reach the user's last known peer, so routing depends on the user record
		// holding a peer id.
		String lastPeerId = aUser.getLastPeerId();
		
		PeerInfo pInfo = null;
		
		// An unknown peer may make getInfo throw; that is swallowed here so the fallback below can
		// add the peer instead.
		try {
			pInfo = RSManager.getReplicationService().getPeerManager().getInfo(lastPeerId);
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("The peer to synchronize with is still unknown. Adding empty peer info and letting the replication service handle the replica");
			}
		}
		
		try {
			// Covers both a thrown lookup and a null result: a PeerInfo holding only the id is
			// registered so replicate has a target.
			if (null == pInfo) {
				pInfo = new PeerInfo(lastPeerId);
				RSManager.getReplicationService().getPeerManager().addPeer(pInfo);
			}
			
			Collection<PeerInfo> peersToSynch = new Vector<PeerInfo>();
			peersToSynch.add(pInfo);
			String workspaceId	= aSpace.getDynamicSpace().getId().toString();
			String askerPeerId	= RSManager.getReplicationService().getPeerManager().getMyInfo().getId();
			String askerAccount	= Personal.getAccount().getAccountId();
			// The packet carries this peer's id and this account id so the answering side knows
			// where to send the synch list.
			AskForListPacket packet = new AskForListPacket(workspaceId, askerPeerId, askerAccount);
			
			File temp = File.createTempFile(SS_REPLICA_PREFIX, SS_ASK_TYPE_SUFFIX, new File(System.getProperty("java.io.tmpdir")));
			FileOutputStream fos = new FileOutputStream(temp);
			new ObjectOutputStream(fos).writeObject(packet);
			fos.close();
			
			RSManager.getReplicationService().replicate(peersToSynch, temp, (byte)0, ReplicationHelper.isCompressed());
			
			//delete the uncompressed file
			temp.delete();
		}
		catch (Exception e) {
			// Failures are only logged; synchronize gets no signal that the ask was never sent.
			log.error("asking for synch list", e);
		}
	}
	
	/**
	 * Serializes a RequestReplicaPacket and sends it to the last peer of the given user. This method implements the
	 * protocol for replicating a single object from given node.
	 * @param aWorkspaceId - the working space to which the replica to ask belongs
	 * @param aInitiator - user who is asked for the replica
	 * @param aObject - the object to replicate
	 */
	public void requestReplica(String aWorkspaceId, User aInitiator, BObject aObject) {
		
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Asking user {0} for object {2} in workspace {1}", aInitiator.getAccountId(), aWorkspaceId, aObject.getId()));
		}
		
		String lastPeerId = aInitiator.getLastPeerId();
		
		PeerInfo pInfo = null;
		
		try {
			pInfo = RSManager.getReplicationService().getPeerManager().getInfo(lastPeerId);
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("The peer to synchronize with is still unknown. Adding empty peer info and letting the replication service handle the replica");
			}
		}
		
		try {
			if (null == pInfo) {
				pInfo = new PeerInfo(lastPeerId);
				RSManager.getReplicationService().getPeerManager().addPeer(pInfo);
			}
			
			Collection<PeerInfo> peersToSynch = new Vector<PeerInfo>();
			peersToSynch.add(pInfo);
			String askerPeerId	= RSManager.getReplicationService().getPeerManager().getMyInfo().getId();
			String askerAccount	= Personal.getAccount().getAccountId();
			// The other peer answers this in handle's request branch by sending the object's data
			// packet straight back to askerPeerId.
			RequestReplicaPacket packet = new RequestReplicaPacket(aWorkspaceId, askerPeerId, askerAccount, aObject.getId());
			
			File temp = File.createTempFile(SS_REPLICA_PREFIX, SS_REQUEST_REPLICA_SUFFIX, new File(System.getProperty("java.io.tmpdir")));
			FileOutputStream fos = new FileOutputStream(temp);
			new ObjectOutputStream(fos).writeObject(packet);
			fos.close();
			
			RSManager.getReplicationService().replicate(peersToSynch, temp, (byte)0, ReplicationHelper.isCompressed());
			
			//delete the uncompressed file
			temp.delete();
		}
		catch (Exception e) {
			log.error("asking for object", e);
		}
	}
	
	/**
	 * Answers an ask packet on the asked peer; returns false when the list is not prepared or any
	 * step throws, true once the list has been handed to replicate.
	 */
	private boolean sendReplicaList(AskForListPacket aPacket) {
		String receiver = aPacket.getAskerPeerId();
		
		try {
			// Unlike the asking side there is no empty-PeerInfo fallback; a failed lookup ends in
			// the catch and returns false.
			PeerInfo pInfo = RSManager.getReplicationService().getPeerManager().getInfo(receiver);
			Collection<PeerInfo> peersToSynch = new Vector<PeerInfo>();
			peersToSynch.add(pInfo);
			String workspaceId	= aPacket.getWorkspaceId();
			String senderPeerId	= RSManager.getReplicationService().getPeerManager().getMyInfo().getId();
			// This account is passed as the receiver and the asker's account as the sender, in
			// that order, to the SynchList constructor.
			String receiverId	= Personal.getAccount().getAccountId();
			String senderId		= aPacket.getAskerAccountId();
			SynchList synchlist = new SynchList(workspaceId, senderPeerId, senderId, receiverId);
			// Nothing is sent for a list that is not prepared, and handle reports false for the
			// ask replica.
			if (!synchlist.isPrepared()) {
				return false;
			}
			
			String tmpFolder = System.getProperty("java.io.tmpdir");
			File temp = File.createTempFile(SS_REPLICA_PREFIX, SS_RECEIVE_TYPE_SUFFIX, new File(tmpFolder));
			FileOutputStream fos = new FileOutputStream(temp);
  			new ObjectOutputStream(fos).writeObject(synchlist);
  			fos.close();
  			
  			RSManager.getReplicationService().replicate(peersToSynch, temp, (byte)0, ReplicationHelper.isCompressed());
  			
  			//delete the uncompressed file
  			temp.delete();
  			return true;
		}
  		catch (Exception e) {
  			log.error("sending synch list", e);
  		}
		
		return false;
	}
	
	/**
	 * Only starts the exchange; the list, the dump and the restore all happen later in handle on
	 * the two peers as the replicas arrive.
	 */
	public void synchronize(IDynamicSpaceAdapter aSpace, User aUser) {
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Synchronizing workspace {0} with user {1}", aSpace.getDynamicSpace().getId().toString(), aUser.getAccountId()));
		}
		
		askForReplicaList(aSpace, aUser);
	}
	
	/**
	 * This methods is invoked by handle method. It writes a synch replica for the given workspace,
	 * containing the replica info followed by the dump of the objects to replicate and to delete,
	 * and sends it to the receiving peer.
	 * @param workspaceId - workspace to which the objects belong
	 * @param objectsForReplication - objects which are missing
	 * @param objectsForDeletion - objects which are in the workspace but should be deleted
	 * @param usersToSynch - account ids of users the receiving peer should synch with
	 * @param receiverPeerId - peer id of the receiver of the packet
	 */
	private void prepareObjectsForReplication(String workspaceId, List<ObjectId> objectsForReplication, List<ObjectId> objectsForDeletion, List<String> usersToSynch, String receiverPeerId) {
	
		//get adapter for given workspace
		IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(workspaceId);
		
		// An unknown workspace id drops the request without logging.
		if (null == adapter) {
			return;
		}
		
		//if there is nothing to be done
		if (objectsForReplication.size() == 0 && objectsForDeletion.size() == 0 && usersToSynch.size() == 0) {
			// Sending stops only when all three lists are empty; with sizes 0, 1 and 0 a replica
			// is still sent carrying a deletion count of 1 and no objects.
			return;
		}
		
		try {
			PeerInfo pInfo = RSManager.getReplicationService().getPeerManager().getInfo(receiverPeerId);
			Collection<PeerInfo> peersToSynch = new Vector<PeerInfo>();
			peersToSynch.add(pInfo);
			IConnection connection = adapter.getConnection();
			// Only the count of deletions goes into the info; the receiver relies on it to skip
			// that many objects before restoring.
			SynchReplicaInfo replicaInfo = new SynchReplicaInfo(workspaceId, objectsForDeletion.size(), usersToSynch);
			List<ObjectId> objectsForDump = new ArrayList<ObjectId>();
			//documents are collected to be dumped separately
			for (ObjectId oid : objectsForReplication) {
				Object obj = adapter.getConnection().getByObjectId(oid);
				// The exact runtime class name is compared, so subclasses of Document are not put
				// into objectsForDump.
				if (obj.getClass().getName().equals("com.belmemex.models.standard.Document")) {
					objectsForDump.add(oid);
				}
			}
			
			String tmpFolder = System.getProperty("java.io.tmpdir");
			File temp = File.createTempFile(SS_REPLICA_PREFIX, SS_SYNCH_REPLICA_SUFFIX, new File(tmpFolder));
			FileOutputStream fos = new FileOutputStream(temp);
  			ObjectOutputStream oos = new ObjectOutputStream(fos);
  			// The stream order is fixed: the info object first, then whatever dump writes; the
  			// handler reads the info first and then skips the deletion objects, so both sides must
  			// keep this order.
  			oos.writeObject(replicaInfo);
  			connection.dump(oos, objectsForDump, objectsForReplication, objectsForDeletion);
  			// Closing the ObjectOutputStream also closes the underlying FileOutputStream.
  			oos.close();
  			
  			RSManager.getReplicationService().replicate(peersToSynch, temp, (byte)0, ReplicationHelper.isCompressed());
  			
  			//delete the uncompressed file
  			temp.delete();
		}
		catch (Exception e) {
			log.error("prepareObjectsForReplication()", e);
		}
	}
	
	/**
	 * Dispatches on the replica type's suffix; the ask branch returns whether the list was sent,
	 * the other branches return true unless something throws, in which case the error is logged
	 * and false is returned.
	 */
	public boolean handle(ReplicaEvent aReplica) {
		try {

			ReplicaInfo recInfo = aReplica.getEvent();
			IReplicationService rService = aReplica.getService();
			InputStream in = rService.getStorageManager().getReplicaAsStream(recInfo);
			ObjectInputStream ois = new ObjectInputStream(in);
			// Deserialization is limited to the classes that the Util.PEER_CLASSES filter accepts,
			// for every packet read here.
			ois.setObjectInputFilter(Util.PEER_CLASSES);
			
			if (recInfo.getType().endsWith(SS_ASK_TYPE_SUFFIX)) {				
				AskForListPacket askPacket = (AskForListPacket)ois.readObject();
				ois.close();
				if (log.isDebugEnabled()) {
					log.debug(MessageFormat.format("Synch list wanted from user {0} in workspace {1}.", askPacket.getAskerAccountId(), askPacket.getWorkspaceId()));
				}
				
				boolean prepared = sendReplicaList(askPacket);
				
				if (log.isDebugEnabled()) {
					if (prepared) {
						log.debug("Synch list prepared successfully. Sending...");
					}
					else {
						log.debug("Could not prepare the synch list");
					}
				}
				
				return prepared;
			}
			else if (recInfo.getType().endsWith(SS_RECEIVE_TYPE_SUFFIX)) {
				SynchList list = (SynchList)ois.readObject();
				ois.close();
				if (log.isDebugEnabled()) {
					log.debug(MessageFormat.format("Synch list was received from user {0} in workspace {1}.", list.getReceiverAccountId(), list.getWorkspaceId()));
				}
				
				List<ObjectId> objIds = list.getObjectsForReplication();
				List<ObjectId> objDel = list.getObjectsForDeletion();
				List<String> usersToSynch = list.getUsersToSynch();
				
				if (log.isDebugEnabled()) {
					log.debug("Objects for deletion:\n" + objDel.toString());
					log.debug("Objects for insertion:\n" + objIds.toString());
					log.debug("Users the receiving peer should synch with:\n" + usersToSynch.toString());
				}
				
				// The objects are dumped for the peer the list reports as receiver.
				prepareObjectsForReplication(list.getWorkspaceId(), objIds, objDel, usersToSynch, list.getReceiverPeerId());
			}
			else if (recInfo.getType().endsWith(SS_SYNCH_REPLICA_SUFFIX)) {
				// This stream stays open past the info object, because the deletion entries and
				// the restored objects follow it.
				SynchReplicaInfo synchInfo = (SynchReplicaInfo)ois.readObject();
				if (log.isDebugEnabled()) {
					log.debug("Synch replica received for workspace " + synchInfo.getWorkspaceId());
				}
				
				String workspaceId = synchInfo.getWorkspaceId();
				IDynamicSpaceAdapter aSpace = SpacesService.getInstance().getDynamicSpaceAdapterById(workspaceId);
				
				if (null != aSpace) {
					IObjectManager objectManager = aSpace.getConnection().getObjectManager();	
					
					// Discards one object per recorded deletion; with a count of 2, two readObject
					// calls run, so restore starts just past them.
					for (int i = 0; i < synchInfo.getPacketsForDeletionCount(); i++) {
						ois.readObject();
					}
					
					objectManager.restore(aSpace.getDynamicSpace(), ois);
					
	  				// The replica is opened a second time from storage so that reprocessPackets
	  				// reads from the start; only the info object is skipped on this pass, not the
	  				// deletion entries.
	  				InputStream replicaIn = rService.getStorageManager().getReplicaAsStream(recInfo);
	
	  				ObjectInputStream rIn = new ObjectInputStream(replicaIn);
	  				rIn.setObjectInputFilter(Util.PEER_CLASSES);
	  				
	  				//skip the synch replica info at the head of the stream
	  				rIn.readObject();
	  				
	  				// The queue key is built from the incoming replica's maker code and ruid.
	  				objectManager
							.reprocessPackets(aSpace.getDynamicSpace(), rIn,
									UpdateObjectsQueue.createKey(recInfo
											.getMakerCode(), recInfo.getRuid()));
	  				rIn.close();
	  				
					//now start synch with all the new users
					List<String> usersToSynch = synchInfo.getUsersToSynchList();
					
					if (log.isDebugEnabled()) {
						log.debug("Should synchronize with the following new members:\n" + usersToSynch.toString());
					}
					
					// Account ids with no matching user in the space are skipped; each match
					// starts a new ask through the same singleton.
					for (String accountId : usersToSynch) {
						User userToSynch = aSpace.getDynamicSpace().getUserByAccountId(accountId);
						if (null != userToSynch) {
							getInstance().synchronize(aSpace, userToSynch);
						}
					}
				}
				// Closed in both cases, including when the workspace is not known here.
				ois.close();
			}
			else if (recInfo.getType().endsWith(SS_REQUEST_REPLICA_SUFFIX)) {
				RequestReplicaPacket rPacket = (RequestReplicaPacket)ois.readObject();
				ois.close();
				
				//get adapter for given workspace
				IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(rPacket.getWorkspaceId());
				
				// An unknown workspace or object id ends the request with no reply and handle
				// still returns true.
				if (null != adapter) {
					//look up the requested object in the workspace
					DynamicSpace space = adapter.getDynamicSpace();
					Collection objects = space.getDynamicSpaceObjects();
					IObject objToSend = null;
					
					// Linear search by id over the space's objects; entries that are not IObject
					// are passed over, and the first match wins.
					for (Iterator iter = objects.iterator(); iter.hasNext();) {
						Object obj = iter.next();
						if (obj instanceof IObject) {
							IObject object = (IObject)obj;
							if (object.getId().equals(rPacket.getObjectId())) {
								objToSend = object;
								break;
							}
						}
					}
					
					if (null != objToSend) {
						// The connection's data packet for the object is cast to a File and
						// streamed from disk.
						File f = (File)space.getConnection().getDataPacketForObject(objToSend);
						InputStream packetIn = null;
						
						try {
							packetIn = new FileInputStream(f);
							IReplicationService service = RSManager.getReplicationService();
							// The data packet goes straight to the asker's peer, with the space id
							// as the replica type.
							ReplicaInfo info = service.send(service.getPeerManager().getInfo(rPacket.getAskerPeerId()), packetIn, space.getId().toString(), (byte)0, ReplicationHelper.isCompressed());
							if (log.isDebugEnabled()) {
								log.debug("Outbound packet's been sent: " + info.dump());
							}
						}
						catch (Exception e) {
							log.error("sendData()", e);
							// Rethrown after logging, so the outer catch logs it again and handle
							// returns false; finally still closes the file stream.
							throw e;
						}
						finally {
							if (null != packetIn) {
								packetIn.close();
							}
						}
					}
				}
			}
			
			// Also reached for a type that matches none of the suffixes, which is then reported as
			// handled.
			if (log.isDebugEnabled()) {
				log.debug("Handled the synch replica successfully");
			}
		}
		catch (Exception e) {
			log.error("handle()", e);
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the combined pattern string built from the four suffixes.
	 */
	public String getSupportedType() {
		return SS_DATA_TYPE;
	}
}
