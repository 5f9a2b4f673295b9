/*
 * Defines what the workplace needs from one global space: creating and deleting its dynamic
 * spaces, exposing its stored info and repository descriptor, checking and applying a database
 * given as raw bytes, and handing out the distributors used by the object navigator and properties
 * dialogs. SpacesService keeps a registry of these adapters and finds them by the id and
 * persistence of their GlobalSpaceInfo.
 */
package com.belmemex.workplace.services;

import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.ui.dialog.properties.PropertiesPageDistributor;
import com.belmemex.workplace.ui.objectnavigator.ActionDelegateDistributor;
import com.belmemex.workplace.ui.objectnavigator.ActionDistributor;
import com.belmemex.workplace.ui.objectnavigator.ObjectLayoutDistributor;

import java.io.InputStream;
import java.util.Set;

public interface IGlobalSpaceAdapter {

	/**
	 * InstallDynamicSpaceCommand.run calls this overload with the incoming stream still positioned
	 * just after the FetchInfo header, so the rest of the stream holds the space contents.
	 */
	public IDynamicSpaceAdapter createDynamicSpace(String _name, String _description, ObjectId rootObjectId,
			InputStream is);

	public IDynamicSpaceAdapter createDynamicSpace(String _name, String _description);

	public IDynamicSpaceAdapter createDynamicSpace(String _name, String _description, boolean activate);

	public IRepositoryDescriptor getRepositoryDescriptor();

	/**
	 * SpacesService reads isPersistent from this info to decide whether the adapter is visible,
	 * and its id to look the adapter up.
	 */
	public GlobalSpaceInfo getGlobalSpaceInfo();

	/**
	 * The set is raw; SpacesService casts each element to IDynamicSpaceAdapter.
	 */
	public Set getDynamicSpaces();

	public void shutdown();

	public ClassDecorationManager getClassDecorationManager();

	public ActionDelegateDistributor getActionDelegateDistributor();

	public ObjectLayoutDistributor getObjectLayoutDistributor();

	public PropertiesPageDistributor getPropertiesPageDistributor();

	public ActionDistributor getAdditionalActionsDistributor();

	public StringBuffer analyzeDatabaseBeforeUpdate(byte[] databaseBytes);

	public void updateDatabase(byte[] databaseBytes, boolean purge);

	public void setGlobalSpaceProperties(String gsName, String description, String filePath, boolean update);

	public void delete(boolean hardDelete);

	public void deleteDS(IDynamicSpaceAdapter dsAdapter, boolean hardDelete);

	public UnreadMarkService getUnreadMarkService();

	/**
	 * SpacesService.getDefaultGSAdapter returns the first persistent adapter answering true here.
	 */
	public boolean isDefaultGlobalSpace();
}
