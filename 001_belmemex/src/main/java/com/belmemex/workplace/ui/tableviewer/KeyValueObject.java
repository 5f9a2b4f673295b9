package com.belmemex.workplace.ui.tableviewer;

/**
 * Holds a row's key and value; nothing changes them after construction.
 */
public class KeyValueObject implements IKeyValueObject {

	private String key;
	private String value;

	public KeyValueObject(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
