/*
 * Public-field counterpart of GlobalSpaceInfo, with one field per property key plus the nested
 * application collection.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.LongBinaryItem;

import java.util.Collection;

public class GlobalSpaceInfoVO extends AObjectVO {

	public String databaseHost;
	public String databaseName;
	public String databasePass;
	public String databaseUser;
	public LongBinaryItem deploymentPackage;
	public String description;
	public String modelName;
	public String modelVersion;
	public String modelProvider;
	public String name;
	public Collection appByNestedApplication;
	public String ownerAccountId;
	public String ownerPeerId;
	public String ownerFullName;
	public Boolean isDeleted;
	
	/**
	 * Starts as Boolean false, the same value getIsDefault returns for a null flag; isDeleted has
	 * no initial value and starts as null.
	 */
	public Boolean isDefault = new Boolean( false);

}
