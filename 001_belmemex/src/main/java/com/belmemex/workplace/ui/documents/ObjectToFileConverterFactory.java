/*
 * Picks the export converter for a repository object. Folder instances get
 * FolderToDirectoryConverter, objects whose class descriptor full name equals the standard
 * Document name get DocumentToFileConverter, and everything else is cast to BObject for
 * BObjectToFileConverter. The descriptor is read first, so object must be non-null.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;

public class ObjectToFileConverterFactory {
	
    public static IObjectToFileConverter getObjectToFileConverter(IObject object) {
      
       IObjectToFileConverter fileConverter = null;  
       
    	String objectClassDescriptorFullName = object.getClassDescriptor().getFullName();
    	if (object instanceof Folder) {	
    		fileConverter = new FolderToDirectoryConverter((Folder) object);
    	}
    	else if (objectClassDescriptorFullName.equals("com.belmemex.models.standard.Document")) {
    		fileConverter = new DocumentToFileConverter((BObject) object);
    	}
    	else {
    		fileConverter =  new BObjectToFileConverter((BObject) object);
    	}
    	return fileConverter;
	}
}
