/*
 * Holds the integer type ids that fetch messages report, and the serializable contract they
 * implement.
 */
package com.belmemex.p2prs.fetch.message;

import java.io.Serializable;

public interface IFetchMessage extends Serializable {

	int ID_PARAM_VERSION = 0x00;
	int ID_FETCH_INFO = 0x00;

	int ID_FETCH_REQUEST = 0x01;

	int ID_FETCH_DATA = 0x02;

	int ID_FETCH_HAVE = 0x03;
	int ID_FETCH_RESPONSE = 0x04;
	int ID_FETCH_CANCEL = 0x05;
	int ID_FETCH_HAND_SHAKE = 0x06;

	int ID_SYNC_METADATA_REQUEST = 0x07;
	int ID_SYNC_METADATA_ID_LIST = 0x08;
	int ID_SYNC_METADATA_ENTRY_REQUEST = 0x09;
	int ID_SYNC_METADATA_ENTRY = 0x0A;
	int ID_FETCH_RAW_DATA = 0x0B;

	/**
	 * Interface fields are implicitly public static final, so this is a constant 0x01;
	 * FetchMessage.getVersion reads its own field instead.
	 */
	int version = 0x01;

	public int getVersion();

	public int getType();

}
