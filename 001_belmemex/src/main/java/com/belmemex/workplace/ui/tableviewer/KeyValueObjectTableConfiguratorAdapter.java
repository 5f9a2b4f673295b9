/*
 * Key and value configurator whose getObjects always returns an empty array, so its table shows no
 * rows.
 */
package com.belmemex.workplace.ui.tableviewer;

public class KeyValueObjectTableConfiguratorAdapter extends KeyValueObjectTableConfigurator {

	@Override
	IKeyValueObject[] getObjects(Object inputElement) {
		return new IKeyValueObject[0];
	}

}
