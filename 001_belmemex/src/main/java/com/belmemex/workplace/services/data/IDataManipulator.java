package com.belmemex.workplace.services.data;

import java.io.File;

/**
 * One operation on workplace data, performed against a directory. Failure is reported by returning
 * false.
 */
public interface IDataManipulator {

	/**
	 * @param file file to work with
	 * @return true if success
	 */
	public boolean manipulate( File file );
	
}
