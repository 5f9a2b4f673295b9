package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.AObjectVO;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.FolderVO;
import com.belmemex.models.base.User;
import com.belmemex.models.base.UserVO;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.RelatedNotFoundException;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.objectmanager.version.ConcurrentVersionsService;
import com.belmemex.objectmanager.version.IObjectVersion;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Packet class in order to deliver object updates to other
 * peers encapsulates an objects data, type and neccessary context information
 * send to other peers - must implement Serializable
 * 
 */
class ObjectDataPacket implements Serializable, IObjectVersion
{
	/**
	 * Peers deserialize packets with this value, so changing it or the field layout makes packets
	 * from peers on the other layout unreadable.
	 */
	private static final long	serialVersionUID					= 4162736746385606644L;

	private static final String	MODIFIER_LAST_PEER_ID_ATTR_KEY		= "ModifierLastPeerID";

	public static final int		INSERT						= 0;
	public static final int		UPDATE						= 1;
	public static final int		DELETE						= 2;
	public static final int		COMPUTE_SIZE				= -1;

	/**
	 * Logger
	 */
	private static Log						logger						= LogService.getLog(ObjectDataPacket.class);

	private int									type;								// (insert/update/delete)
	private ObjectId						id;
	private Set									domains						= new HashSet();

	/**
	 * Besides real attribute names this map also carries ModifierLastPeerID and conflictCreator.
	 * The receiving side only looks up descriptor names, so these extra keys are never written
	 * onto a value object.
	 */
	private Map									attributeValues		= new HashMap();		// key is attribute name
	// key is RoleDef, value is the Set of related ObjectIds
	private Map									roleValues				= new HashMap();

	/**
	 * Factory method to prepare an ObjectDataPacket from a BObject; used for
	 * object insert and update processing (peer to peer replication, message
	 * queue)
	 * 
	 * @param objmgr
	 *          object manager
	 * @param obj
	 *          object
	 * @param type
	 *          type (INSERT or UPDATE is valid)
	 * @return the ObjectDataPacket
	 */
	public static ObjectDataPacket prepareUpdate(ConnectionImpl objmgr, IObject obj, int type)
	{
		return prepareUpdate(objmgr, obj, type, false, true);
	}

	/**
	 * Factory method to prepare an ObjectDataPacket from a BObject
	 * 
	 * @param objmgr
	 *          object manager
	 * @param obj
	 *          object
	 * @param type
	 *          type (INSERT or UPDATE is valid)
	 * @param createDiff
	 *          true if longbinary-item diffs should be created for updates
	 * @return the ObjectDataPacket
	 */
	public static ObjectDataPacket prepareUpdate(ConnectionImpl objmgr, IObject obj, int type, boolean createDiff)
	{
		return prepareUpdate(objmgr, obj, type, false, createDiff);
	}

	/**
	 * Factory method to prepare an ObjectDataPacket from a BObject
	 * 
	 * @param objmgr
	 *          object manager
	 * @param obj
	 *          object
	 * @param type
	 *          type (INSERT, UPDATE or COMPUTE_SIZE)
	 * @param onlyEssentials
	 *          true if longbinary-item diffs should be left untouched
	 * @param createDiff
	 *          true if longbinary-item diffs should be created
	 */
	private static ObjectDataPacket prepareUpdate(ConnectionImpl objmgr, IObject obj, int type, boolean onlyEssentials,
		boolean createDiff)
	{
		ObjectDataPacket odp = new ObjectDataPacket();
		odp.type = type;
		odp.id = obj.getId();

		// get value object
		Object valueObject = OjbObject.getValueObject(obj);

		// get class descriptor
		IClassDescriptor cd = objmgr.getRepositoryDescriptor().getClassDescriptor(obj.getId());

		// iterate through attributes
		IAttributeDescriptor[] ad = cd.getAttributes();
		for (int i = 0; i < ad.length; i++)
		{
			// Fetch the attribute value of the value object
			Object attrValue = VOManipulator.getProperty(ad[i], valueObject);

			// check, if we have an ojb-long-binary-item
			if (attrValue instanceof OjbLongBinaryItem)
			{
				OjbLongBinaryItem longBinaryItem = (OjbLongBinaryItem) attrValue;
				// When only essentials are needed the diff state of the item is left as it is.
				// This lets the size computation avoid changing it.
				if (!onlyEssentials) //in case of only essentials it doesn't make sense to create a diff or reset one
				{
					if (type == UPDATE)
					{
						if (createDiff)
						{
							//	create a diff for updates
							longBinaryItem.createDiff();
						}
						else
						{
							//	otherwise reset the diff
							longBinaryItem.resetDiff();
						}
					}
					else
					{
						//in INSERT and DELETE there is never a diff needed
						longBinaryItem.resetDiff();
					}
				}
			}

			odp.attributeValues.put(ad[i].getName(), attrValue);
		}

		if (obj instanceof AObject)
		{
			AObject aObject = (AObject) obj;
			// Every AObject packet carries the ModifierLastPeerID key, even when no modifier is
			// set.
			String peerID = "";
			User modifiedBy = aObject.getModifiedBy();
			if (modifiedBy != null)
			{
				peerID = modifiedBy.getLastPeerId();
			}
			odp.attributeValues.put(MODIFIER_LAST_PEER_ID_ATTR_KEY, peerID);
		}

		// iterate through roles
		IRoleDescriptor[] rd = cd.getOppositeRoles();
		// Decided once per packet, because it depends only on the class name and the packet type.
		boolean doNotSendRelatedObjects = false;
		if ("Discussion".equals(cd.getName()) && type == UPDATE)
		{
			logger.debug("Discussion update. Don't send related objects.");
			doNotSendRelatedObjects = true;
		}

		for (int i = 0; i < rd.length; i++)
		{
			if (rd[i].getConnectedRole().isVisibleInClass())
			{
				RoleDef role = new RoleDef(rd[i].getRelationDescriptor().getName(), rd[i].getName());
				Set relPartnerIDs = new HashSet();

				// For Discussion updates only these two roles go into roleValues. The receiver
				// updates only roles present in the packet, so the other relations stay as they
				// are on the remote side rather than being cleared.
				if (doNotSendRelatedObjects == false || role.toString().equalsIgnoreCase("ObjectsInFolder.folders")
					|| role.toString().equalsIgnoreCase("ModifiedBy.user"))
				{
					// Cardinality 2 and 3 are handled as to-many relations here and on the
					// receiving side. All other values are handled as single-partner relations.
					if ((rd[i].getCardinality() == 2) || (rd[i].getCardinality() == 3))
					{
						Iterator it = obj.getObjectsByRelation(rd[i]).iterator();
						while (it.hasNext())
							relPartnerIDs.add(((IObject) it.next()).getId());
					}
					else
					{
						IObject relPartner = obj.getObjectByRelation(rd[i]);
						if (relPartner != null)
							relPartnerIDs.add(relPartner.getId());
					}
					// An empty set is still put for a missing single partner, so the receiver
					// clears that relation.
					odp.roleValues.put(role, relPartnerIDs);
				}
			}
		}

		return odp;
	}

	/**
	 * Factory method to prepare a delete ObjectDataPacket for an object id
	 */
	public static ObjectDataPacket prepareDelete(ConnectionImpl objmgr, ObjectId objID)
	{
		ObjectDataPacket odp = new ObjectDataPacket();
		odp.type = DELETE;
		odp.id = objID;

		// the creator of the delete is sent along and passed on when the delete is processed
		String belmemexName = objmgr.getUser().getBelmemexName();
		// Delete packets carry no modificationTime, so getVersion must not be called on them.
		// process routes DELETE past the version check.
		odp.attributeValues.put("conflictCreator", belmemexName);
		return odp;
	}

	/**
	 * Process a received object packet
	 * 
	 * @param objmgr
	 *          object manager
	 * @param odp
	 *          an ObjectDataPacket
	 */
	public static IObject process(ConnectionImpl objmgr, ObjectDataPacket odp, String objectID)
	{
		IObject iObject = null;
		switch (odp.type)
		{
			// Every type other than DELETE, including COMPUTE_SIZE, is handled as an insert or
			// update.
			default: //INSERT or UPDATE
				iObject = processUpdate(objmgr, odp, objectID);
				break;
			case DELETE:
				String conflictCreator = (String) odp.getAttributeValue("conflictCreator");
				processDelete(objmgr, odp.id, conflictCreator, objectID);
				break;
		}
		return iObject;
	}

	/**
	 * processes an insert or update
	 */
	private static IObject processUpdate(ConnectionImpl objmgr, ObjectDataPacket odp, String objectID)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Processing inbound packet:");
			logger.debug(odp.dump().toString());
		}

		ArrayList binaryItems = new ArrayList(); //OJB
		IObject iObject = null;
		boolean stored = false;
		IClassDescriptor cd = objmgr.getRepositoryDescriptor().getClassDescriptor(odp.id);
		try
		{
			// --- STEP 1: Check or create the value object
			Object voObj = null;
			if (odp.type == INSERT)
			{
				// A repeated insert of an existing object is ignored, and the caller receives
				// null.
				if (objmgr.getByObjectIdInternally(odp.id) != null)
				{
					logger.debug("Failed: insert new object: " + odp.id + " object already exists!");
					return null;
				}
				voObj = cd.getJavaVoClass().newInstance();
				VOManipulator.setId(voObj, odp.id);
				logger.debug("insert new object: " + odp.id);
			}
			else if (odp.type == UPDATE)
			{
				voObj = objmgr.getByObjectIdInternally(odp.id);
				logger.debug("update object: " + odp.id);
				if (voObj == null)
				{
					logger.debug("Object doesn't exist. Updating of this object is not allowed. Object Type: "
						+ cd.getJavaVoClass());
					// The packet's objectID is queued before the exception propagates. A later
					// successful lookup for the same objectID removes it from the queue again.
					UpdateObjectsQueue.enqueue(objectID, odp.id);
					throw new RelatedNotFoundException();
				}
				else
				{
					if (UpdateObjectsQueue.replicaExists(objectID))
						UpdateObjectsQueue.dequeue(objectID);
				}
				if (voObj instanceof IObjectVersion)
				{

					// A negative result drops the packet and a positive one applies it. On a tie
					// the local copy wins when the incoming modifier's last peer id sorts lower
					// than the local modifier's, as a String comparison. This lets peers with the
					// same modification time settle on the same copy.
					long diff = ConcurrentVersionsService.getInstance().validate((IObjectVersion) voObj, odp);
					if (0 > diff)
					{
						logger.debug("diff=" + diff + ", object updating is not allowed");
						return null;
					}
					else if (0 == diff)
					{
						if (voObj instanceof AObjectVO)
						{
							AObjectVO aObjectVO = (AObjectVO) voObj;
							Object modifiedByLastPeerID = odp.getAttributeValue(MODIFIER_LAST_PEER_ID_ATTR_KEY);
							if ((null != modifiedByLastPeerID) && (modifiedByLastPeerID instanceof String))
							{
								String odpModifiedByLastPeerID = (String) modifiedByLastPeerID;
								UserVO compareToUser = aObjectVO.userByModifiedBy;
								if ((null != compareToUser)
									&& (odpModifiedByLastPeerID.compareTo(compareToUser.lastPeerId) < 0))
								{
									return null;
								}
							}
						}
					}
				}
			}

			IAttributeDescriptor[] ad = cd.getAttributes();

			//check if a folder has been deleted remotely. If it still has visible content, the delete is deferred
			if ((voObj instanceof FolderVO) && ((FolderVO) voObj).isVisible
				&& !((Boolean) (odp.attributeValues.get("isVisible"))).booleanValue())
			{
				boolean hasVisibleChildren = false;
				FolderVO folderVO = (FolderVO) voObj;
				if (logger.isDebugEnabled())
				{
					logger.debug("Deleting of a folder is received for folder with id: " + folderVO.id + " and name "
						+ folderVO.name);
				}
				if (folderVO.childrenBySubFolders != null)
				{
					Iterator iterIt = folderVO.childrenBySubFolders.iterator();
					while (iterIt.hasNext())
					{
						FolderVO fvo = (FolderVO) iterIt.next();
						if (fvo.isVisible)
						{
							hasVisibleChildren = true;
							break;
						}
					}
				}
				//last check is to find if there are other objects visible in the folder
				if (!hasVisibleChildren)
				{
					Collection foundObjFolders = objmgr.getCollectionByOql(objmgr.getRepositoryDescriptor()
						.getClassDescriptor(BObject.class), "foldersByObjectsInFolder.id=$2", new Object[]
					{ folderVO.id.toString() });
					if ((foundObjFolders != null) && (foundObjFolders.size() > 0))
					{
						hasVisibleChildren = true;
					}
				}
				if (hasVisibleChildren)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("The folder has a visible content, so it should not be deleted at this stage");
					}
					// Throwing the same exception as for a missing related object keeps the folder
					// visible. The exception propagates to the caller rather than being logged
					// here.
					throw new RelatedNotFoundException();
				}
			}

			// **********************************************************************
			// --- STEP 2: Update attribute values, ...
			// **********************************************************************
			ApplyDiffStatus diffStatus = ApplyDiffStatus.NO_DIFF;
			// diffStatus is overwritten per long-binary attribute. With several such attributes,
			// only the last one decides the conflict type set in step 4.
			for (int i = 0; i < ad.length; i++)
			{
				Object attrValue = odp.attributeValues.get(ad[i].getName());

				if (attrValue instanceof OjbLongBinaryItem)
				{
					OjbLongBinaryItem longBinaryItem = (OjbLongBinaryItem) attrValue;

					// remember the item so that its diff can be reset if storing fails
					binaryItems.add(longBinaryItem);

					// ... and apply diff
					diffStatus = longBinaryItem.applyDiff(objmgr, ad[i], odp.id);
				}

				// Attributes missing from the packet are set to null here, because Map.get returns
				// null for them. For tasks some of these are filled in again right after.
				VOManipulator.setProperty(ad[i], voObj, attrValue);
			}

			// --- Update attribute fields for TaskVO if any have been omitted ---
			Class myClass = voObj.getClass();
			if (myClass.getName().endsWith(".TaskVO"))
			{
				System.out.println("processUpdate() -> convert task attributes");
				ObjectDataPacket.updateOmittedTaskAttributes(odp, voObj, ad);
			}

			//**********************************************************************
			// --- STEP 3: Update relations
			//**********************************************************************
			Iterator rdIt = odp.roleValues.keySet().iterator();
			while (rdIt.hasNext())
			{
				RoleDef role = (RoleDef) rdIt.next();
				IRoleDescriptor rd = cd.getOppositeRole(role.relation, role.role);

				// the role is unknown or not visible in this class
				if ((rd == null) || !rd.getConnectedRole().isVisibleInClass())
				{
					logger.warn(role.toString() + "undefined in class definition");
					continue;
				}

				Set rvs = (Set) odp.roleValues.get(role);

				if ((rd.getCardinality() == 2) || (rd.getCardinality() == 3))
				{
					// For folder updates the whole to-many relation is left as it is. Existing
					// partners are not removed and no packet partners are added.
					if (!(voObj instanceof FolderVO && odp.type == UPDATE))
					{
						// If the value object is a foldervo and packetType is update,
						// do not delete existing objects
						VOManipulator.removeAllObjectsByRelation(rd, voObj);
						Iterator rvsIt = rvs.iterator();
						while (rvsIt.hasNext())
						{
							ObjectId rvId = (ObjectId) rvsIt.next();
							Object rvObj = objmgr.getByObjectIdInternally(rvId);
							if (rvObj != null)
							{
								VOManipulator.addObjectByRelation(rd, voObj, rvObj);
							}
							else
							{
								logger.warn("1-M Related value object was not found by ObjectId = " + rvId + " Object: "
									+ voObj.getClass().getCanonicalName() + " RoleName: " + rd.getName()
									+ " RoleRelation: " + rd.getRelationDescriptor().getName());
								// One unknown partner aborts the whole update with this exception,
								// after the existing partners have already been removed from
								// voObj.
								throw new RelatedNotFoundException(objmgr.getClassDescriptorByObjectId(rvId));
							}
						}
					}
				}
				else
				{
					// Clearing first means an empty set removes the existing partner. Only the
					// first id of the set is used.
					VOManipulator.setObjectByRelation(rd, voObj, null);
					if (!rvs.isEmpty())
					{
						Iterator rvsIt = rvs.iterator();
						ObjectId rvId = (ObjectId) rvsIt.next();
						Object rvObj = objmgr.getByObjectIdInternally(rvId);
						if (rvObj != null)
						{
							VOManipulator.setObjectByRelation(rd, voObj, rvObj);
						}
						else
						{
							logger.warn("1-1 Related value object was not found by ObjectId = " + rvId + " Object: "
								+ voObj.getClass().getCanonicalName() + " RoleName: " + rd.getName() + " RoleRelation: "
								+ rd.getRelationDescriptor().getName());

							// a missing related user of a user is ignored
							if ((!(voObj instanceof UserVO))
								|| (!UserVO.class.isAssignableFrom(objmgr.getRepositoryDescriptor().getClassDescriptor(rvId)
									.getJavaVoClass())))
							{
								// the related object may not have been received yet
								throw new RelatedNotFoundException(objmgr.getClassDescriptorByObjectId(rvId));
							}
						}
					}
				}
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("Storing object internally. objectId = " + odp.id);
			}

			// --- STEP 4: Store the object
			VOManipulator.setPersistent(voObj, odp.type == UPDATE);

			iObject = OjbObject.wrapValueObject(objmgr, voObj, true);
			if (iObject instanceof BObject && odp.type == UPDATE)
			{
				BObject bObject = (BObject) iObject;
				// Set only on updates of BObjects. It depends on the status of the last
				// long-binary diff applied.
				if (diffStatus == ApplyDiffStatus.DIFF_FAILED_CRC)
				{
					bObject.setConflictType(2);
				}
				else
				{
					bObject.setConflictType(1);
				}
			}

			objmgr.storeInternally(iObject, false);
			stored = true;
		}
		catch (RelatedNotFoundException rnfe)
		{
			// Rethrown so the generic handler below does not swallow it. The caller gets the
			// exception instead of null.
			throw rnfe;
		}
		catch (Exception e)
		{
			logger.error("processUpdate()", e);
			return null;
		}
		finally
		{
			// This runs on every exit that did not store, including the early null returns, and
			// resets any collected long-binary items. The early returns happen before any item is
			// collected, so the list is empty there.
			if (!stored)
			{
				for (Iterator iter = binaryItems.iterator(); iter.hasNext();)
				{
					OjbLongBinaryItem item = (OjbLongBinaryItem) iter.next();
					item.setSaved();
					item.resetDiff();
				}
			}
		}

		return iObject;
	}

	/**
	 * processes a delete
	 */
	private static void processDelete(ConnectionImpl objmgr, ObjectId objectIdToDelete, String conflictCreator,
		String objectID)
	{
		Object voObj = objmgr.getByObjectIdInternally(objectIdToDelete);
		if (voObj == null)
		{
			// Same queueing as for an update of a missing object. The exception reaches the
			// caller.
			UpdateObjectsQueue.enqueue(objectID, objectIdToDelete);
			throw new RelatedNotFoundException(objmgr.getClassDescriptorByObjectId(objectIdToDelete));
		}
		if (UpdateObjectsQueue.replicaExists(objectID))
			UpdateObjectsQueue.dequeue(objectID);

		objmgr.deleteInterally(objectIdToDelete, false, conflictCreator);
	}

	public static StringBuffer dump(ObjectDataPacket odp)
	{
		StringBuffer sb = new StringBuffer().append("[\n");
		sb.append("ID = " + odp.id + "\n");

		// --- Domains
		sb.append("Domains:\n").append(odp.domains).append('\n');

		// --- Attribute Values
		Iterator it = odp.attributeValues.keySet().iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			sb.append(key).append(": ").append(odp.attributeValues.get(key)).append('\n');
		}

		// --- Role Values
		it = odp.roleValues.keySet().iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			sb.append(key).append(":\n");
			sb.append(odp.roleValues.get(key)).append('\n');
		}

		sb.append('\n');
		return sb;
	}

	/**
	 * Private helper identifying a role by its relation and role name
	 */
	private static class RoleDef implements Serializable
	{
		private static final long	serialVersionUID	= -2983932386940184882L;
		String										relation;
		String										role;

		RoleDef(String relation, String role)
		{
			// Rejecting nulls here keeps equals, hashCode and toString free of null checks.
			if (relation == null)
				throw new IllegalArgumentException("relation is null");
			if (role == null)
				throw new IllegalArgumentException("role is null");

			this.relation = relation;
			this.role = role;
		}

		public boolean equals(Object o)
		{
			if (o instanceof RoleDef)
			{
				if (((RoleDef) o).relation.equals(this.relation) && ((RoleDef) o).role.equals(this.role))
					return true;
				else
					return false;
			}
			else
				return false;
		}

		public int hashCode()
		{
			// Different splits such as "ab"+"c" and "a"+"bc" share a hash code. equals still tells
			// them apart.
			return relation.concat(role).hashCode();
		}

		public String toString()
		{
			return new StringBuilder(relation).append(".").append(role).toString();
		}
	}
	/**
	 * Static synchronized, so all calls share the class lock. Only attributes whose packet entry
	 * is null are filled.
	 */
	private static synchronized void updateOmittedTaskAttributes(ObjectDataPacket odp, Object voObj,
		IAttributeDescriptor[] ad)
	{
		for (int j = 0; j < ad.length; j++)
		{
			String name = ad[j].getName();

			if (odp.attributeValues.get(name) == null)
			{
				if (name.equals("allDayTask"))
				{
					VOManipulator.setProperty(ad[j], voObj, new Boolean(true));
				}
				else if (name.equals("progressStatus"))
				{
					Object temp = odp.attributeValues.get("progress");
					if (temp != null)
					{
						int status = TaskUtils.convertProgress(temp.toString());
						VOManipulator.setProperty(ad[j], voObj, new Integer(status));
					}
				}
				else if (name.equals("startDate"))
				{
					Date temp = new Date();
					temp = TaskUtils.calculateEndDateForAllDayTaskInGMT(temp);

					VOManipulator.setProperty(ad[j], voObj, temp);
				}
				else if (name.equals("startTime"))
				{
					Date temp = (Date) odp.attributeValues.get("startDate");
					if (temp == null)
						temp = new Date();
					temp = TaskUtils.calculateEndDateForAllDayTaskInGMT(temp);

					VOManipulator.setProperty(ad[j], voObj, temp);
				}
				else if (name.equals("dueTime"))
				{
					Date temp = (Date) odp.attributeValues.get("dueDate");
					if (temp == null)
						temp = new Date();
					temp = TaskUtils.calculateEndDateForAllDayTaskInGMT(temp);

					VOManipulator.setProperty(ad[j], voObj, temp);
				}
				else if (name.equals("dueDate"))
				{
					// This branch runs only when the packet's dueDate is null, so it always starts
					// from the current time.
					Date temp = (Date) odp.attributeValues.get("dueDate");
					if (temp == null)
						temp = new Date();
					temp = TaskUtils.calculateEndDateForAllDayTaskInGMT(temp);

					VOManipulator.setProperty(ad[j], voObj, temp);
				}
				else if (name.equals("assignedTo"))
				{
					// The packet entry is already null here, so the account owner is always
					// assigned.
					if (odp.attributeValues.get("assignedTo") == null)
					{
						// assign to task to the account owner
						String owner = Personal.getAccount().getAccountId();
						VOManipulator.setProperty(ad[j], voObj, owner);
					}
				}
			}
		}
	}

	/**
	 * processes the attributes for an insert or update
	 * 
	 */
	static IObject processUpdateOnlyAttributes(ConnectionImpl objectManager, ObjectDataPacket odp)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Processing only attributes from inbound packet:");
			logger.debug(odp.dump().toString());
		}
		IObject iObject = null;

		try
		{
			IClassDescriptor cd = objectManager.getRepositoryDescriptor().getClassDescriptor(odp.id);
			Object voObj = null;
			if (odp.type == INSERT)
			{
				voObj = cd.getJavaVoClass().newInstance();
				VOManipulator.setId(voObj, odp.id);
			}
			else
			{
				voObj = objectManager.getByObjectIdInternally(odp.id);
				if (voObj == null)
				{
					logger.warn("processUpdateOnlyAttributes - Can not get object by id = " + odp.id);
					voObj = cd.getJavaVoClass().newInstance();
					VOManipulator.setId(voObj, odp.id);
				}
			}

			// --- Update attribute values, ...
			IAttributeDescriptor ad[] = cd.getAttributes();

			for (int i = 0; i < ad.length; i++)
			{
				Object attrValue = odp.attributeValues.get(ad[i].getName());
				if (attrValue instanceof OjbLongBinaryItem)
				{
					OjbLongBinaryItem ojbLongBinaryItem = (OjbLongBinaryItem) attrValue;

					// ... and apply diff
					ojbLongBinaryItem.applyDiff(objectManager, ad[i], odp.id);
				}
				VOManipulator.setProperty(ad[i], voObj, attrValue);
			}
			// --- Update attribute fields for TaskVO if any have been omitted ---
			Class myClass = voObj.getClass();
			if (myClass.getName().endsWith(".TaskVO"))
			{
				System.out.println("processUpdateOnlyAttributes() -> convert task attributes");
				ObjectDataPacket.updateOmittedTaskAttributes(odp, voObj, ad);
			}

			// now we have the updated value object
			VOManipulator.setPersistent(voObj, odp.type == UPDATE);

			// and as last we update the wrapped BObject
			iObject = OjbObject.wrapValueObject(objectManager, voObj);
			objectManager.storeInternally(iObject, false);
		}
		catch (Exception e)
		{
			logger.error("processUpdateOnlyAttributes()", e);
			return null;
		}

		return iObject;
	}

	/**
	 * processes the relations for an insert or update
	 * 
	 */
	static IObject processUpdateOnlyRelations(ConnectionImpl objectManager, ObjectDataPacket odp)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Processing only relations from inbound packet:");
			logger.debug(odp.dump().toString());
		}
		IObject iObject = null;

		try
		{
			IClassDescriptor cd = objectManager.getRepositoryDescriptor().getClassDescriptor(odp.id);
			Object voObj = objectManager.getByObjectIdInternally(odp.id);
			if (voObj == null)
			{
				logger.error("FIX ME: processUpdateOnlyRelations - Can not get object by id = " + odp.id
					+ " Must be updated, but forced to Create new VO: " + cd.getJavaVoClass());
				voObj = cd.getJavaVoClass().newInstance();
				VOManipulator.setId(voObj, odp.id);
			}

			// --- STEP 3: Update relations
			Iterator rdIt = odp.roleValues.keySet().iterator();
			while (rdIt.hasNext())
			{
				RoleDef role = (RoleDef) rdIt.next();
				IRoleDescriptor rd = cd.getOppositeRole(role.relation, role.role);

				// the role is unknown or not visible in this class
				if ((rd == null) || !rd.getConnectedRole().isVisibleInClass())
				{
					logger.warn(role.toString() + "undefined in class definition");
					continue;
				}

				Set rvs = (Set) odp.roleValues.get(role);

				if ((rd.getCardinality() == 2) || (rd.getCardinality() == 3))
				{
					VOManipulator.removeAllObjectsByRelation(rd, voObj);
					Iterator rvsIt = rvs.iterator();
					while (rvsIt.hasNext())
					{
						ObjectId rvId = (ObjectId) rvsIt.next();
						Object rvObj = objectManager.getByObjectIdInternally(rvId);
						if (rvObj != null)
							VOManipulator.addObjectByRelation(rd, voObj, rvObj);
						else
							logger.warn("Related value object was not found by ObjectId = " + rvId);
					}
				}
				else
				{
					VOManipulator.setObjectByRelation(rd, voObj, null);
					if (!rvs.isEmpty())
					{
						Iterator rvsIt = rvs.iterator();
						ObjectId rvId = (ObjectId) rvsIt.next();
						Object rvObj = objectManager.getByObjectIdInternally(rvId);
						if (rvObj != null)
							VOManipulator.setObjectByRelation(rd, voObj, rvObj);
						else
							logger.warn("Related value object was not found by ObjectId = " + rvId);
					}
				}
			}

			// now we have the updated value object
			VOManipulator.setPersistent(voObj, odp.type == UPDATE);

			// and as last we update the wrapped BObject
			iObject = OjbObject.wrapValueObject(objectManager, voObj);
			objectManager.storeInternally(iObject, false);
		}
		catch (Exception e)
		{
			logger.error("processUpdateOnlyRelations()", e);
			return null;
		}

		return iObject;
	}

	/**
	 * @see com.belmemex.objectmanager.version.IObjectVersion#dump()
	 */
	public StringBuffer dump()
	{
		return dump(this);
	}

	/**
	 * @see com.belmemex.objectmanager.version.IObjectVersion#getBaseVersion()
	 */
	public long getBaseVersion()
	{
		// Always 0, because a packet has no base version of its own.
		return 0;
	}

	/**
	 * @see com.belmemex.objectmanager.version.IObjectVersion#getObjectIdentifier()
	 */
	public String getObjectIdentifier()
	{
		return id.toString();
	}

	/**
	 * @see com.belmemex.objectmanager.version.IObjectVersion#getVersion()
	 */
	public long getVersion()
	{
		// The version is the packet's modificationTime in milliseconds, so insert and update
		// packets must carry a Date under that key.
		return ((java.util.Date) attributeValues.get("modificationTime")).getTime();
	}

	/**
	 * Fetches an attribute value from the object updates data packet
	 * @param key
	 *          Attributes 
	 * @return  value object (might be <code>null</code>
	 */
	Object getAttributeValue(String key)
	{
		return this.attributeValues.get(key);
	}

	/**
	 * Sets an attribute value on the object updates data packet
	 * @param key
	 * 	Name of the attribute
	 * @param value
	 * 	Value of the attribute
	 */
	void setAttributeValue(String key, Object value)
	{
		this.attributeValues.put(key, value);
	}


	/**
	 * Serializes an essentials-only packet without touching long-binary diffs. The count includes
	 * Java serialization headers and class descriptors. After an IOException it returns the bytes
	 * written so far.
	 */
	public static long getSize(ConnectionImpl ms, IObject iobj, int type)
	{
		//
		//   Compute the size of the *essentials only*
		//
		ObjectDataPacket dp = prepareUpdate(ms, iobj, type, true, true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(dp);
			os.close();
		}
		catch (IOException e)
		{
			logger.error("error computing bobject's size", e);
		}

		return out.size();
	}


	/**
	 * Same measurement as getSize for an existing packet. Its diff state is whatever it currently
	 * holds.
	 */
	public static long getSizeFromPacket(ObjectDataPacket odp)
	{

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(odp);
			os.close();
		}
		catch (IOException e)
		{
			logger.error("error computing bobject's size", e);
		}

		return out.size();
	}
}
