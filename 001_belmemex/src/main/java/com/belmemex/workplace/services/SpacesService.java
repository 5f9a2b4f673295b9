/*
 * Process-wide registry of global space adapters, built from every GlobalSpaceInfo in the personal
 * database. The constructor finds the highest "GS_" sequence number among stored database names,
 * renames database folders whose names are 64 characters or longer to the next free "GS_<n>", and
 * then wraps each info in a GSAdapter. Public lookups go through getGlobalSpaces, which only
 * returns persistent infos, and dynamic spaces and users are found by scanning every adapter. The
 * set of dynamic-space listeners is shared with each adapter, and listener changes are also pushed
 * to the adapters that already exist.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.objectmanager.ojb.OjbLongBinaryItem;
import com.belmemex.repository.ObjectId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SpacesService {

	private final static Log log = LogService.getLog(SpacesService.class);

	public static final String GS_FOLDER_NAME_STARTER = "GS_";
	public static final String SPACES_ROOT_FOLDER = "spaces";

	/**
	 * Highest "GS_" number in use. It is raised to allocate a new folder name and lowered again
	 * when a rename fails.
	 */
	private int maxGSSeqNum = 0;

	private static SpacesService singleton;

	/**
	 * Holds every adapter, persistent or not; the public queries filter through getGlobalSpaces.
	 */
	private Set<IGlobalSpaceAdapter> gsAdapters = new HashSet<IGlobalSpaceAdapter>();

	private List<IGSLifecycleListener> gsLifecycleListenerList = new ArrayList<IGSLifecycleListener>();

	/**
	 * The same set instance is handed to each GSAdapter when it is built.
	 */
	private Set<IDSLifecycleListener> dsLifecycleListenerSet = new HashSet<IDSLifecycleListener>();

	/**
	 * Lazily builds the singleton. After shutdown clears it, the next call reads the database
	 * again.
	 */
	public static synchronized SpacesService getInstance() {
		if (singleton == null) {
			singleton = new SpacesService();
		}
		return singleton;
	}

	public SpacesService() {
		log.info("starting service");
		Collection gses = ObjectManagerFactory.getInstance().getPersonalConnection().getCollectionByOql(GlobalSpaceInfo.class, null, null);

		List<GlobalSpaceInfo> oldGS_names = new ArrayList<GlobalSpaceInfo>();

		// Get max number of GS
		int maxLocalGS_num = 0;
		for (Iterator iterator = gses.iterator(); iterator.hasNext();) {
			GlobalSpaceInfo gsi = (GlobalSpaceInfo) iterator.next();
			// Only the file-name part of the stored database path is examined.
			File gsi_db = new File(gsi.getDatabaseName());
			String gsi_db_name = gsi_db.getName();
			// database names of 64 chars or more are renamed below
			if (gsi_db_name.length() >= 64) {
				oldGS_names.add(gsi);
				continue;
			}
			if (gsi_db_name.length() < 64) {
				String sGSNum = GS_FOLDER_NAME_STARTER;
				// Drops the first three characters, the length of "GS_": for example "GS_12"
				// becomes "12" and then 12.
				gsi_db_name = gsi_db_name.substring(sGSNum.length());
				Integer iGSNum = 0;
				try {
					iGSNum = Integer.parseInt(gsi_db_name);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
					// Names with a non-numeric suffix are skipped and do not affect the maximum.
					continue;
				}
				// Zero and negative numbers are ignored. For example, GS_3 and GS_7 give a maximum
				// of 7.
				if (iGSNum > 0 && iGSNum > maxLocalGS_num) {
					maxLocalGS_num = iGSNum;
				}
			}
		}

		setMaxGSSeqNum(maxLocalGS_num);

		// Rename GS with database.name more than 64 chars to "GS_" + num
		String gs_name;
		String gs_old_name;
		int gsSeqNum;
		// The folder under which spaces live: the database.objects.location property followed by
		// "/spaces/".
		String spacesRoot = ObjectManagerFactory.getDbProperties().get("database.objects.location") + File.separator + SPACES_ROOT_FOLDER
				+ File.separator;
		// Collapses the doubled slash that appears when the location already ends with "/".
		spacesRoot = spacesRoot.replaceAll("//", "/");
		for (Iterator iterator = oldGS_names.iterator(); iterator.hasNext();) {
			GlobalSpaceInfo gsi = (GlobalSpaceInfo) iterator.next();
			// Takes the next number: with a maximum of 7, the first long name becomes GS_8.
			gsSeqNum = incMaxGSSeqNum();
			gs_name = spacesRoot + GS_FOLDER_NAME_STARTER + gsSeqNum;
			// The old path is rebuilt under spacesRoot from the file name alone, not taken from
			// the stored path as is.
			gs_old_name = spacesRoot + new File(gsi.getDatabaseName()).getName();
			boolean rc = new File(gs_old_name).renameTo(new File(gs_name));
			if (rc) {
				gsi.setDatabaseName(gs_name);
				// Only a successful rename is persisted.
				gsi.store();
			}
			else {
				log.debug("Unable to rename from: " + gs_old_name + " to " + gs_name);
				// On failure the info keeps the old path in memory only, and the number is given
				// back so the next long name reuses it.
				gsi.setDatabaseName(gs_old_name);
				decMaxGSSeqNum();
			}
		}

		// Every loaded info gets an adapter, renamed or not. An info whose adapter cannot be built
		// is logged and left out of the registry.
		for (Iterator iterator = gses.iterator(); iterator.hasNext();) {
			GlobalSpaceInfo gsi = (GlobalSpaceInfo) iterator.next();
			try {
				GSAdapter adapter = new GSAdapter(gsi, dsLifecycleListenerSet);
				gsAdapters.add(adapter);
			}
			catch (Exception e) {
				log.warn("Could not create a given global space adapter", e);
			}
		}
		log.info("service has been started");
	}

	/**
	 * The overloads without isCopy default to copying.
	 */
	public void changeDatabaseDirectory(File oldDir, File newDir) throws IOException {
		changeDatabaseDirectory(oldDir.getAbsolutePath(), newDir.getAbsolutePath(), true);
	}

	public void changeDatabaseDirectory(File oldDir, File newDir, boolean isCopy) throws IOException {
		changeDatabaseDirectory(oldDir.getAbsolutePath(), newDir.getAbsolutePath(), isCopy);
	}

	public void changeDatabaseDirectory(String oldPath, String newPath) throws IOException {
		changeDatabaseDirectory(oldPath, newPath, true);
	}

	/**
	 * For each persistent global space, re-roots the deployment package and database path from
	 * oldPath to newPath, using FileUtils.getDifference to get each file's path relative to
	 * oldPath. The package file is copied only when isCopy is true; otherwise only the stored
	 * paths change.
	 */
	public void changeDatabaseDirectory(String oldPath, String newPath, boolean isCopy) throws IOException {
		Set<IGlobalSpaceAdapter> gspaceSet = getGlobalSpaces();
		for (IGlobalSpaceAdapter adapter : gspaceSet) {
			GlobalSpaceInfo globalSpaceInfo = adapter.getGlobalSpaceInfo();
			FileUtils fileUtils = FileUtils.getInstance();
			File oldDeplPkg = new File(oldPath);
			File deplPkg = globalSpaceInfo.getDeploymentPackage().getFile();
			String subPath = fileUtils.getDifference(oldDeplPkg, deplPkg);
			File newDeplPkg = new File(newPath + File.separator + subPath);
			File oldDb = new File(globalSpaceInfo.getDatabaseName());
			subPath = fileUtils.getDifference(oldDeplPkg, oldDb);
			File newDb = new File(newPath + File.separator + subPath);

			if (log.isDebugEnabled()) {
				if (isCopy) {
					log.debug("change database \nfrom " + oldDb.getAbsolutePath() + "\nto " + newDb.getAbsolutePath());
				}
				log.debug("change space's deployment package " + globalSpaceInfo.getName() + "from: " + deplPkg.getAbsolutePath() + "\n"
						+ "to: " + newDeplPkg.getAbsolutePath());
			}

			try {

				if (isCopy) {
					fileUtils.copyFile(deplPkg, newDeplPkg);
				}
				String name = globalSpaceInfo.getDeploymentPackage().getName();
				// The deployment package item is replaced by one pointing at the new file.
				OjbLongBinaryItem longBinaryItem = new OjbLongBinaryItem(name, newDeplPkg);
				longBinaryItem.setStoreFile(newDeplPkg);
				globalSpaceInfo.setDeploymentPackage(longBinaryItem);
				((OjbLongBinaryItem) globalSpaceInfo.getDeploymentPackage()).setStoreFile(newDeplPkg);

				globalSpaceInfo.setDatabaseName(newDb.getAbsolutePath());
				// Each space is stored as it is handled. An IOException stops the loop with
				// earlier spaces already updated, and the exception is rethrown.
				globalSpaceInfo.store();
				newDeplPkg = globalSpaceInfo.getDeploymentPackage().getFile();
			}
			catch (IOException e) {
				log.error("Fail to change space's database directory", e);
				throw e;
			}
		}
	}

	/**
	 * Returns the adapters whose global space info is persistent.
	 */
	public Set<IGlobalSpaceAdapter> getGlobalSpaces() {
		// Returns a new set, so callers can change it without touching the registry.
		Set<IGlobalSpaceAdapter> spaces = new HashSet<IGlobalSpaceAdapter>();

		for (IGlobalSpaceAdapter adapter : gsAdapters) {
			if (adapter.getGlobalSpaceInfo().isPersistent()) {
				spaces.add(adapter);
			}
		}

		return spaces;
	}

	/**
	 * Returns null when no persistent space has this id.
	 */
	public IGlobalSpaceAdapter getGlobalSpaceAdapterById(ObjectId globalSpaceId) {
		Set<IGlobalSpaceAdapter> gspset = getGlobalSpaces();
		for (IGlobalSpaceAdapter adapter : gspset) {
			ObjectId id = adapter.getGlobalSpaceInfo().getId();
			if (id.equals(globalSpaceId)) {
				return adapter;
			}
		}
		return null;
	}

	public IDynamicSpaceAdapter getDynamicSpaceAdapterById(ObjectId dsId) {
		IDynamicSpaceAdapter adapterRet = null;
		Set<IGlobalSpaceAdapter> gspaceSet = getGlobalSpaces();
		for (IGlobalSpaceAdapter adapter : gspaceSet) {
			Set spSet = adapter.getDynamicSpaces();
			for (Object object : spSet) {
				IDynamicSpaceAdapter dsAdapter = (IDynamicSpaceAdapter) object;
				if (dsAdapter.getDynamicSpace().getId().equals(dsId)) {
					adapterRet = dsAdapter;
					// This break only leaves the inner loop. The search goes on through the
					// remaining global spaces, so if several match, the last one found is
					// returned.
					break;
				}
			}
		}
		return adapterRet;
	}

	public IDynamicSpaceAdapter getDynamicSpaceAdapterById(String dsStringId) {
		return getDynamicSpaceAdapterById(ObjectId.fromString(dsStringId));
	}

	public Set<IDynamicSpaceAdapter> getAllDynamicSpaces() {
		Set<IDynamicSpaceAdapter> spaceSet = new HashSet<IDynamicSpaceAdapter>();
		Set<IGlobalSpaceAdapter> gspaceSet = getGlobalSpaces();
		for (IGlobalSpaceAdapter adapter : gspaceSet) {
			Set spSet = adapter.getDynamicSpaces();
			for (Object object : spSet) {
				IDynamicSpaceAdapter dsAdapter = (IDynamicSpaceAdapter) object;
				spaceSet.add(dsAdapter);
			}
		}
		return spaceSet;
	}

	/**
	 * Shuts down every adapter, including non-persistent ones, then drops the singleton so
	 * getInstance builds a new one.
	 */
	public synchronized void shutdown() {
		for (IGlobalSpaceAdapter adapter : gsAdapters) {
			adapter.shutdown();
		}
		singleton = null;
	}

	/**
	 * A null info throws NullPointerException. The info is stored first when it is not yet
	 * persistent, so the new adapter shows up in getGlobalSpaces, and listeners hear of it only
	 * after it has been registered.
	 */
	public IGlobalSpaceAdapter createGlobalSpace(GlobalSpaceInfo gsInfo) {
		assertNotNull(gsInfo);

		if (!gsInfo.isPersistent()) {
			gsInfo.store();
		}
		GSAdapter adapter = new GSAdapter(gsInfo, dsLifecycleListenerSet);
		gsAdapters.add(adapter);
		notifyGlobalSpaceCreated(new GSLifecycleEvent(adapter, true));
		return adapter;
	}

	public void addGSLifecycleListener(IGSLifecycleListener listener) {
		gsLifecycleListenerList.add(listener);
	}

	public void removeGSLifecycleListener(IGSLifecycleListener listener) {
		gsLifecycleListenerList.remove(listener);
	}

	public void addDSLifecycleListener(IDSLifecycleListener listener) {
		dsLifecycleListenerSet.add(listener);
		// The cast holds because only GSAdapter instances are added to gsAdapters here.
		for (GSAdapter adapter : (Set<GSAdapter>) (Set) gsAdapters) {
			adapter.addDSLifecycleListener(listener);
		}
	}

	public void removeDSLifecycleListener(IDSLifecycleListener listener) {
		dsLifecycleListenerSet.remove(listener);
		for (GSAdapter adapter : (Set<GSAdapter>) (Set) gsAdapters) {
			adapter.removeDSLifecycleListener(listener);
		}
	}

	private void notifyGlobalSpaceCreated(GSLifecycleEvent event) {
		// Notifies from a snapshot, so a listener may add or remove listeners during the callback.
		Object[] listArray = gsLifecycleListenerList.toArray();
		for (int i = 0; i < listArray.length; i++) {
			((IGSLifecycleListener) listArray[i]).processCreate(event);
		}
	}

	void notifyUpdateGlobalSpace(GSLifecycleEvent event) {
		Object[] listArray = gsLifecycleListenerList.toArray();
		for (int i = 0; i < listArray.length; i++) {
			((IGSLifecycleListener) listArray[i]).processUpdate(event);
		}
	}

	void notifyDeleteGlobalSpace(GSLifecycleEvent event) {
		Object[] listArray = gsLifecycleListenerList.toArray();
		for (int i = 0; i < listArray.length; i++) {
			((IGSLifecycleListener) listArray[i]).processDelete(event);
		}
	}

	public void assertNotNull(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
	}

	public Set<IGlobalSpaceAdapter> getHomeGlobalSpaces() {
		Set<IGlobalSpaceAdapter> set = new HashSet<IGlobalSpaceAdapter>();
		Set<IGlobalSpaceAdapter> allSpaces = getGlobalSpaces();
		for (IGlobalSpaceAdapter adapter : allSpaces) {
			// Compares against the current account on each call.
			if (Personal.getAccount().getAccountId().equals(adapter.getGlobalSpaceInfo().getOwnerAccountId())) {
				set.add(adapter);
			}
		}
		return set;
	}

	/**
	 * Only removes the adapter from the registry; no listener is notified and the adapter is not
	 * shut down.
	 */
	public void removeGlobalSpace(IGlobalSpaceAdapter gsAdapter) {
		gsAdapters.remove(gsAdapter);
	}

	public boolean containsPeer(String peerId) {
		Set<IDynamicSpaceAdapter> spaces = getAllDynamicSpaces();
		for (IDynamicSpaceAdapter adapter : spaces) {
			Collection<User> users = (Collection<User>) adapter.getDynamicSpace().getUsers();
			for (User user : users) {
				if (user.getLastPeerId().equals(peerId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pending users count here, unlike in containsNotPendingUser.
	 */
	public boolean containsUser(String userBelmemexName) {
		if (getUser(userBelmemexName) == null) {
			return false;
		}
		return true;
	}

	public User getUser(String userBelmemexName) {

		// A null name never matches and gives null.
		if (userBelmemexName == null)
			return null;

		Set<IDynamicSpaceAdapter> spaces = getAllDynamicSpaces();

		for (IDynamicSpaceAdapter adapter : spaces) {
			Collection<User> users = (Collection<User>) adapter.getDynamicSpace().getUsers();
			for (User user : users) {
				if (userBelmemexName.equals(user.getBelmemexName())) {
					return user;
				}
			}
		}
		return null;
	}

	public boolean containsNotPendingUser(String userBelmemexName) {
		if (userBelmemexName == null) {
			return false;
		}
		Set<IDynamicSpaceAdapter> spaces = getAllDynamicSpaces();

		for (IDynamicSpaceAdapter adapter : spaces) {
			Collection<User> users = (Collection<User>) adapter.getDynamicSpace().getUsers();
			for (User user : users) {
				// Matches only a user with this name who is not pending.
				if (userBelmemexName.equals(user.getBelmemexName()) && !user.isPending()) {
					return true;
				}
			}
		}
		return false;
	}

	public int getMaxGSSeqNum() {
		return maxGSSeqNum;
	}

	private void setMaxGSSeqNum(int maxGSSeqNum) {
		this.maxGSSeqNum = maxGSSeqNum;
	}

	public int incMaxGSSeqNum() {
		maxGSSeqNum++;
		return maxGSSeqNum;
	}

	public int decMaxGSSeqNum() {
		maxGSSeqNum--;
		return maxGSSeqNum;
	}

	/**
	 * Returns the first persistent adapter in set order that reports itself as default, or null if
	 * there is none.
	 */
	public IGlobalSpaceAdapter getDefaultGSAdapter() {
		for (IGlobalSpaceAdapter gsAdapter : getGlobalSpaces()) {
			if (gsAdapter.isDefaultGlobalSpace()) {
				return gsAdapter;
			}
		}
		return null;
	}

}
