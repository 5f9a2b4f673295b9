/*
 * Contract for converting a disk file into a repository IObject.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.objectmanager.IObject;

public interface IFileToObjectConverter {

	IObject convertFileToObject();
}
