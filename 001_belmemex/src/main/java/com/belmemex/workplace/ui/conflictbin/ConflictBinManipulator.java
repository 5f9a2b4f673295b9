package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.NoMoreWorkerThreadsException;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ConflictBinBarLabel;
import com.belmemex.workplace.ui.conflictbin.ConflictListener.ConflictType;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.util.SoundAlertHelper;

import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ConflictBinManipulator
{

	private static final Log log = LogService.getLog(ConflictBinManipulator.class);

	private static final IPreferenceStore preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();

	/**
	 * Preference values are in megabytes and scaled by a decimal factor, so a preference of 5
	 * gives a limit of 5000000 in the units of BObject.getSize().
	 */
	private static final long MB_COEF = 1000000;

	/**
	 * Created eagerly, so the bin size is computed once at class load. After that it is only kept
	 * current by the additions and deletions made here.
	 */
	private static ConflictBinManipulator instance = new ConflictBinManipulator();

	private volatile long size;

	private ConflictBinBarLabel statusBarItem;

	private ConflictBinManipulator()
	{
		super();
		// Starting point for every later increment and decrement; changes made to the bin folders
		// elsewhere are not reflected until a new instance exists.
		size = computeConflictBinSize();
	}

	public static ConflictBinManipulator getInstance()
	{
		if (instance == null)
		{
			instance = new ConflictBinManipulator();
		}
		return instance;
	}

	/**
	 * Deletes bobject in the conflict bin by the delete action delegate of its
	 * dynamic space adapter and decreases the conflict size by the size of the
	 * deleted object
	 * 
	 * @param object
	 *            - object to be deleted
	 * @param contentProvider
	 */
	public void deleteObject(BObject object, BinObjectContentProvider contentProvider)
	{
		IDynamicSpaceAdapter dsAdapter = null;

		// Only the first dynamic space of the object is used to find the adapter that supplies the
		// delete action.
		if (object.getDynamicSpaces().toArray().length > 0)
		{
			DynamicSpace dynamicSpace = (DynamicSpace) object.getDynamicSpaces().toArray()[0];
			dsAdapter = SpacesService.getInstance().getDynamicSpaceAdapterById(dynamicSpace.getId());
			contentProvider.setDsAdapter(dsAdapter);
		}
		IObjectActionDelegate delegate = (dsAdapter == null) ? null : dsAdapter.getGlobalSpaceAdapter().getActionDelegateDistributor()
				.getDeleteActionDelegateInstance(object.getClassDescriptor());
		if (delegate != null)
		{
			// The size is reduced by the object's stored size before the delegate runs.
			addToSize(-object.getSize());
			log.debug("Deleting object" + object.toString() + " from conflict bin, size = " + size);
			delegate.run(contentProvider, new StructuredSelection(object));
			// Only marks the bar empty; the non-empty state is set again when a conflict is added
			// through updateConflictBin(false).
			if (size <= 0 && statusBarItem !=null)
			{
				statusBarItem.setEmpty(true);
			}
		}

	}

	public void deleteFromConflictBin(BObject object) {

		log.debug(object.toString() + ": start deleting restored object from bin");
		Object[] folders = object.getFolders().toArray();
		// An object in no folder is left alone, and the bin size stays unchanged.
		if (folders == null || folders.length == 0) {
			return;
		}
		// Only the first folder is treated as the conflict bin entry.
		Folder folder = (Folder) folders[0];
		folder.removeObject(object);
		// The removal is persisted locally before the in-memory size is adjusted.
		folder.storeLocally();
		addToSize(-object.getSize());
		if (size <= 0 && statusBarItem !=null)
		{
			statusBarItem.setEmpty(true);
		}
		log.debug(object.toString() + ": removed from conflict bin after restore");

	}

	/**
	 * @return - size of the conflict bin
	 */
	public long getSize()
	{
		return size;
	}

	private synchronized long addToSize(long delta)
	{
		size = size + delta;
		return size;
	}

	/**
	 * Starts replieing and storing in the conflict bin
	 * 
	 * @param sourceObject
	 *            - conflict bobject
	 * @param conflictBin
	 *            - folder to which replica of conflict bobject is to be stored
	 * @param type
	 *            - type of conflict (set in the conflict listener)
	 */
	public void addObject(BObject sourceObject, Folder conflictBin, ConflictType type)
	{
		CreateConflictObjectWorker conflictWorker = new CreateConflictObjectWorker(sourceObject, conflictBin, type);
		// Must run before the copy is taken. It records creator, time, id and original folder, and
		// for MODIFY conflicts resets the source object, so the copy reflects the object as
		// resetObject left it.
		doSynchron(sourceObject, conflictBin, type, conflictWorker);
		// A null copy means the current account neither created nor last modified the object. The
		// worker then tries the copy again on the pool thread.
		conflictWorker.setConflictObject(conflictWorker.getSourceObjectCopy(sourceObject));
		try
		{
			// If no pool thread is available, the failure is only logged: no replica is stored and
			// the size stays unchanged.
			ThreadPool.getInstance().performWork(conflictWorker, BasicWorkerAdapter.class);
		}
		catch (NoMoreWorkerThreadsException e)
		{
			log.error("Error adding conflict", e);
		}
		catch (InstantiationException e)
		{
			log.error("Error adding conflict", e);
		}
	}

	public boolean isEmpty()
	{
		// Deletions subtract without a floor, so a negative size also counts as empty.
		if (size <= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Counts sizes of all files in Conflict bin folders and returns it
	 * 
	 * @return long - the actual conflict size
	 */
	private long computeConflictBinSize()
	{
		long size = 0;
		// With no conflict bin folders, the size starts at 0.
		for (Folder f : ConflictBinHelper.getConflictBinFolders())
		{
			size += f.computeSize();
		}
		log.debug("Conflict bin initial size=" + size);
		return size;
	}

	/**
	 * If ConflictType.MODIFY resets the sourceObject. 
	 * Gets conflict creator. Gets originalFolder. Gets bobject id
	 * 
	 * @param sourceObject
	 * @param conflictBin
	 * @param type
	 *            the type of conflict
	 */
	private void doSynchron(BObject sourceObject, Folder conflictBin, ConflictType type,
			CreateConflictObjectWorker conflictWorker)
	{
		log.debug(sourceObject.toString() + ": start synchron, type: " + type.getCaption()); 
		// The conflict time is taken here on the calling thread, not when the worker stores the
		// replica.
		Date conflictTime = new Date();
		Folder originalFolder = null;
		String conflictCreatorId;
		// An existing conflict creator id wins. Otherwise the last modifier's name is used, or
		// null when there is no modifier.
		if (sourceObject.getConflictCreatorId() == null)
		{
			conflictCreatorId = (sourceObject.getModifiedBy() == null) ? null : sourceObject.getModifiedBy().getBelmemexName();
			log.debug(sourceObject.toString() + ": conflict creator: getModifiedBy " + conflictCreatorId + " "
					+ ((sourceObject.getModifiedBy() == null) ? null : sourceObject.getModifiedBy().getId()));
		}
		else
		{
			conflictCreatorId = sourceObject.getConflictCreatorId();
			log.debug(sourceObject.toString() + ": conflict creator: getConflictCreatorId " + conflictCreatorId);
		}
		// The source object must be in at least one folder; the first one is recorded as its
		// origin.
		originalFolder = (Folder) sourceObject.getFolders().toArray()[0];

		ObjectId objectId = sourceObject.getId();
		IConnection api = conflictBin.getConnection();

		// getSourceObjectCopy locks the same object, so the reset and the copy never interleave.
		synchronized (sourceObject)
		{
			log.debug(sourceObject.toString() + ": SYNCH bobject synchronized BEGIN ");
			if (type.equals(ConflictType.MODIFY))
			{
				api.resetObject(sourceObject);
				log.debug(sourceObject.toString() + ": reset successfully");
			}
			log.debug(sourceObject.toString() + ": SYNCH bobject synchronized END");
		}
		conflictWorker.setConflictCreator(conflictCreatorId);
		conflictWorker.setConflictTime(conflictTime);
		conflictWorker.setOldObjectId(objectId);
		conflictWorker.setOriginalFolder(originalFolder);
	}

	public void setStatusBarItem(ConflictBinBarLabel statusBarItem)
	{
		this.statusBarItem = statusBarItem;
	}

	/**
	 * Does the replica. Returns null if no conflict was found and the replica,
	 * if conflict was found, stored in the conflict bin.
	 */
	protected class CreateConflictObjectWorker extends BackgroundWorker
	{

		private BObject bobject;
		private BObject conflictObject;
		private Folder conflictBin;
		private ConflictType type;
		private Folder originalFolder;
		private ObjectId oldObjectId;
		private Date conflictTime;
		private String conflictCreator;
		/**
		 * Captured at construction, before doSynchron may reset the object, so a replica copied on
		 * the calling thread gets the pre-reset size.
		 */
		private Integer sourceObjectSize;

		/**
		 * @param bobject
		 *            - conflict to be replicated
		 * @param conflictBin
		 *            - folder in which replica to be stored
		 * @param type
		 *            - type of conflict
		 */
		CreateConflictObjectWorker(BObject bobject, Folder conflictBin, ConflictType type)
		{
			super();
			this.bobject = bobject;
			sourceObjectSize = bobject.getSize();
			this.conflictBin = conflictBin;
			this.type = type;
		}

		public Object doAsynchron()
		{
			log.debug(bobject.toString() + ": start asynchron");
			Object result = null;
			// conflictObject is set only when the copy succeeded on the calling thread; otherwise
			// the copy is attempted again here.
			if (conflictObject == null)
			{
				result = createConflictObject(bobject);
			}
			else
			{
				result = conflictObject;
				applyConflictPropertiesAndStore(conflictObject, sourceObjectSize);
				updateConflictBin(false);
			}
			return result;
		}

		/**
		 * @param sourceObject
		 * @return <ul>
		 *         <li>BObject - replica
		 *         <li>null - no conflict found, that is the sourceObject was
		 *         not created and not modified by the current user.
		 */
		private BObject getSourceObjectCopy(BObject sourceObject)
		{
			BObject sourceObjectCopy = null;
			synchronized (sourceObject)
			{
				log.debug(sourceObject.toString() + ": ASYNCH bobject synchronized BEGIN");
				// A conflict exists only if the current account created or last modified the
				// object. Both checks tolerate a null creator or modifier.
				if ((sourceObject.getCreatedBy() != null && sourceObject.getCreatedBy().getBelmemexName()
						.equals(Personal.getAccount().getBelmemexName()))
						|| (sourceObject.getModifiedBy() != null && sourceObject.getModifiedBy().getBelmemexName()
								.equals(Personal.getAccount().getBelmemexName())))
				{
					sourceObjectCopy = sourceObject.copy(null);

					log.debug(sourceObject.toString() + ": copied succesfully, creator"
							+ ((sourceObject.getCreatedBy() == null) ? null : sourceObject.getCreatedBy().getBelmemexName())
							+ ", last modifier "
							+ ((sourceObject.getModifiedBy() == null) ? null : sourceObject.getModifiedBy().getBelmemexName()));
						log.debug(sourceObject.toString() + ": ASYNCH bobject synchronized END");
				}
				else
				{
					log.debug(sourceObject.toString() + ": not a conflict, creator"
							+ ((sourceObject.getCreatedBy() == null) ? null : sourceObject.getCreatedBy().getBelmemexName())
							+ ", last modifier "
							+ ((sourceObject.getModifiedBy() == null) ? null : sourceObject.getModifiedBy().getBelmemexName()));
				}
			}
			return sourceObjectCopy;
		}

		/**
		 * Sets for the replicated object the conflict creator, conflictTime,
		 * the oldObjectId, the originalFolderId of the bobject which is the
		 * base for the replica, its size, and the conflict type. Adds the
		 * replicated object to the passed conflict bin (folder). Stores the
		 * replicated object. Increases the conflict size by the sourceObject
		 * size.
		 * 
		 * @param replicatedObject
		 *            - the replicated BObject to set the props and store
		 * @param sourceSize
		 * @precondition: replicatedObject was replicated from the BObject
		 *                sourceObject
		 */
		private void applyConflictPropertiesAndStore(BObject replicatedObject, Integer sourceSize)
		{
			replicatedObject.setOriginalFolderId(originalFolder.getId());
			replicatedObject.setConflictCreatorId(conflictCreator);
			replicatedObject.setConflictTime(conflictTime);
			replicatedObject.setConflictObjectId(oldObjectId);

			// Setting the size explicitly makes the amount added to the bin equal the source size,
			// whatever the copy reports.
			replicatedObject.setSize(sourceSize);
			replicatedObject.setConflictType(type.getValue());
			conflictBin.addObject(replicatedObject);
			replicatedObject.storeLocally();
			// Mirrors the subtraction in deleteObject and deleteFromConflictBin, keeping the size
			// consistent with the stored replicas.
			addToSize(replicatedObject.getSize());
			log.debug(replicatedObject.toString() + ": conflict added to bin, size=" + size);
		}

		/**
		 * Gets replica of sourceObject.
		 * 
		 * @param sourceObject
		 *            - copy of this one is created
		 * @return BObject - or null if not possible to replicate sourceObject
		 *         (see help of private method getSourceObjectCopy)
		 */
		public Object createConflictObject(BObject sourceObject)
		{
			BObject replicatedObject = getSourceObjectCopy(sourceObject);
			if (replicatedObject != null)
			{
				// On this path the size is read from the source object at the time the worker
				// runs, not the value captured in the constructor.
				applyConflictPropertiesAndStore(replicatedObject, sourceObject.getSize());
				updateConflictBin(false);
			}
			else
			{
				log.debug(sourceObject.toString() + ": could not create conflict bin entry!");
			}

			return replicatedObject;
		}

		/**
		 * Updates the empty state of the status bar item and runs the size check
		 */
		private void updateConflictBin(boolean emptyConflictBin)
		{
			if (statusBarItem != null) {
				// false marks the bar as non-empty, since a replica was just stored.
				statusBarItem.setEmpty(emptyConflictBin);
			}
			checkSize();
		}

		/**
		 * Compares the size of the Conflict Bin with the size of the preference
		 * "Bin Capacity" and alerts the user if it is exceeded.
		 */
		private void checkSize()
		{
			long currentBinSize = getInstance().getSize();
			// The int preference is multiplied by a long, so the limit is computed in long and a
			// large preference does not overflow int.
			long maxBinSize = MB_COEF * preferenceStore.getInt("workplace.data.bin.size");
			if (currentBinSize > maxBinSize)
			{
				log.debug(bobject.toString() + ": Conflict bin size exceeded - limit=" + maxBinSize + " size="
						+ currentBinSize);
				// The alert repeats on every addition that leaves the bin over the limit.
				SoundAlertHelper.playConflictBinSizeExceededSound();
				final Display display = PlatformUI.getWorkbench().getDisplay();

				// The dialog is posted to the UI thread because this runs on a pool thread and SWT
				// widgets may only be touched from the display thread.
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						MessageDialog.openInformation(display.getActiveShell(), Messages
								.getString("ConflictListener.dialog.exceedSize.title"), Messages
								.getString("ConflictListener.dialog.exceedSize.message"));
					}
				});
			}
			else
			{
				log.debug(bobject.toString() + ": conflict bin size check success - limit=" + maxBinSize + " size="
						+ currentBinSize);
			}
		}

		public void setConflictCreator(String conflictCreator)
		{
			this.conflictCreator = conflictCreator;
		}

		public void setConflictTime(Date conflictTime)
		{
			this.conflictTime = conflictTime;
		}

		public void setOldObjectId(ObjectId oldObjectId)
		{
			this.oldObjectId = oldObjectId;
		}

		public void setOriginalFolder(Folder originalFolder)
		{
			this.originalFolder = originalFolder;
		}

		protected BObject getConflictObject()
		{
			return conflictObject;
		}

		protected void setConflictObject(BObject conflictObject)
		{
			this.conflictObject = conflictObject;
		}

	}
}
