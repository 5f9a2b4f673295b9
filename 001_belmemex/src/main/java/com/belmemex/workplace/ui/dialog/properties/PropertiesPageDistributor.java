package com.belmemex.workplace.ui.dialog.properties;

import com.belmemex.repository.runtime.IRepositoryDescriptor;

/**
 * The properties page distributor of a global space, as the space adapters name it. The pages
 * are kept and created by {@link com.belmemex.workplace.ui.dialog.PropertiesPageDistributor}.
 */
public class PropertiesPageDistributor extends com.belmemex.workplace.ui.dialog.PropertiesPageDistributor {

	/**
	 * @param repository repository where the class descriptors are looked up
	 */
	public PropertiesPageDistributor(IRepositoryDescriptor repository) {
		super(repository);
	}
}
