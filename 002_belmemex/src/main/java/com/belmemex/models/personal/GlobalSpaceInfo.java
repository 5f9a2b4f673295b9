/*
 * Describes one global space: database settings, model name, version and provider, a binary
 * deployment package, owner identity and a default flag. Each is read and written as a typed value
 * under a string key of the inherited property store. Nested web applications hang off the
 * NestedApplication relation under the role app. Most accessors are plain casts. A File overload
 * of setDeploymentPackage wraps the file in a LongBinaryItem, and the isDefault pair converts
 * between a primitive boolean and the stored Boolean.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

import java.io.File;
import java.util.Collection;

public class GlobalSpaceInfo extends AObject {

	private static final long serialVersionUID = -1058653935502488080L;

	public static GlobalSpaceInfo newGlobalSpaceInfoInstance(IConnection connection) {
		return (GlobalSpaceInfo)connection.newObjectInstance(GlobalSpaceInfo.class);
	}

	public String getDatabaseHost() {
		return (String)getProperty("databaseHost");
	}
	
	public String getDatabaseName() {
		return (String)getProperty("databaseName");
	}

	public String getDatabasePass() {
		return (String)getProperty("databasePass");
	}

	public String getDatabaseUser() {
		return (String)getProperty("databaseUser");
	}
	
	/**
	 * Returns the stored LongBinaryItem, whichever setter overload wrote it.
	 */
	public LongBinaryItem getDeploymentPackage() {
		return (LongBinaryItem)getProperty("deploymentPackage");
	}
	
	public String getDescription() {
		return (String)getProperty("description");
	}
	
	public String getModelName() {
		return (String)getProperty("modelName");
	}

	public String getModelVersion() {
		return (String)getProperty("modelVersion");
	}

	public String getModelProvider() {
		return (String)getProperty("modelProvider");
	}
	
	public String getName() {
		return (String)getProperty("name");
	}

	public void setDatabaseHost(String databaseHost) {
		setProperty("databaseHost",databaseHost);
	}
	
	public void setDatabaseName(String databaseName) {
		setProperty("databaseName",databaseName);
	}

	public void setDatabasePass(String databasePass) {
		setProperty("databasePass",databasePass);
	}

	public void setDatabaseUser(String databaseUser) {
		setProperty("databaseUser",databaseUser);
	}
	
	public void setDeploymentPackage(LongBinaryItem deploymentPackage) {
		setProperty("deploymentPackage",deploymentPackage);
	}
	
	/**
	 * Builds a new LongBinaryItem with fileName first and file second, then stores it under the
	 * same key as the item setter, so the last call of either overload wins.
	 */
	public void setDeploymentPackage(File file, String fileName) {
		setProperty("deploymentPackage",new LongBinaryItem(fileName, file));
	}
	
	public void setDescription(String description) {
		setProperty("description",description);
	}
	
	public void setModelName(String modelName) {
		setProperty("modelName",modelName);
	}

	public void setModelVersion(String modelVersion) {
		setProperty("modelVersion",modelVersion);
	}

	public void setModelProvider(String modelProvider) {
		setProperty("modelProvider",modelProvider);
	}
	
	public void setName(String name) {
		setProperty("name",name);
	}
	
	/**
	 * Raw collection on the app role of NestedApplication; the add and remove methods accept only
	 * WebApplication.
	 */
	public Collection getAppByNestedApplication() {
		return getObjectsByRelation("NestedApplication", "app");
	}
	
	public void addAppByNestedApplication(WebApplication app) {
		addObjectByRelation("NestedApplication", "app", app);
	}
	
	public void removeAppByNestedApplication(WebApplication app) {
		removeObjectByRelation("NestedApplication", "app", app);
	}

	/**
	 * The owner is kept as three separate strings, account id, peer id and full name, rather than
	 * as a relation to an Account.
	 */
	public void setOwnerAccountId(String ownerAccountId) {
		setProperty("ownerAccountId", ownerAccountId);
	}

	public String getOwnerAccountId() {
		return (String)getProperty("ownerAccountId");
	}

	public void setOwnerPeerId(String ownerPeerId) {
		setProperty("ownerPeerId", ownerPeerId);
	}

	public String getOwnerPeerId() {
		return (String)getProperty("ownerPeerId");
	}

	public void setOwnerFullName(String ownerFullName) {
		setProperty("ownerFullName", ownerFullName);
	}

	public String getOwnerFullName() {
		return (String)getProperty("ownerFullName");
	}
	
	/**
	 * Boxes the primitive before storing it, so after this call the property holds a non-null
	 * Boolean.
	 */
	public void setIsDefault( boolean value) {
		setProperty( "isDefault", new Boolean( value) );
	}
	
	/**
	 * Turns a null flag into false, so callers get a primitive: a stored null reads as false and a
	 * stored TRUE as true.
	 */
	public boolean getIsDefault() {
		Boolean value = (Boolean)getProperty("isDefault");
		return value != null ? value.booleanValue() : false;
	}
}
