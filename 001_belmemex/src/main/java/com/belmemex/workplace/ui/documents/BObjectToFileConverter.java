/*
 * Serializes a business object into an XML file in a given folder. The file path comes from the
 * class's simple name and the object's text. Class, repository and workspace-version data and two
 * attribute maps are gathered into an IObjectReflectionBean, which java.beans.XMLEncoder writes.
 * FileToClipboardObjectConverter reads such files back with XMLDecoder after checking their
 * content.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.feature.upgrade.WorkplaceDataHelper;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.ClassDecorationManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

public class BObjectToFileConverter implements IObjectToFileConverter {

	private static Log log = LogService.getLog(WatchDog.class);
	
	private BObject object;

	public BObjectToFileConverter(BObject object) {
		this.object = object;
	}

	/**
	 * Returns null without writing when the object or folder is null. A null from prepareBObject,
	 * meaning the file could not be opened, becomes an Exception carrying the object's text.
	 */
	public File convertObjectToFile(File outputDir) throws FilePathDisallowedSymbolsException, Exception {
		if (object == null || outputDir == null) {
			return null;
		}
		File tmpFile = prepareBObject(object, outputDir.getAbsolutePath());
		if (tmpFile == null) {
			throw new Exception(object.toString());
		}
		return tmpFile;
	}

	private File prepareBObject(BObject bobject, String outputFolderName) throws FilePathDisallowedSymbolsException {
		String fileExtension = ".xml";
		String type = bobject.getClass().getSimpleName();
		String name = bobject.toString();
		// Example: a Task whose toString is "Review" gives "Task_Review" before convertToAllowed
		// rewrites any characters it disallows. An existing file with the final name is
		// overwritten.
		String fileName = FileUtils.convertToAllowed((type+'_'+name).trim());
		

			File tempFile = new File(outputFolderName + File.separator
					+ fileName + fileExtension);
			FileOutputStream fileOutput = null;
			try {
				String classType = BObjectConversionAttributeKey.BELMEMEX_BOBJECT_TYPE_ID.getCaption();
				String createdBy = bobject.getCreatedByUserName();
				String version = getCurrentVersion();
				String classFullName = bobject.getClassDescriptor().getFullName();
				IRepositoryDescriptor repositoryDesc = bobject.getRepositoryDescriptor();
				String repositoryName = repositoryDesc.getName();
				String repositoryVendor = repositoryDesc.getProvider();
				String repositoryVersion = repositoryDesc.getVersion();
				
				// The first map is keyed by attribute caption and holds the decoration manager's
				// display value. The second is keyed by attribute name and holds the raw value's
				// toString, or null when the property is null. Attributes sharing a caption keep
				// only the last value.
				Map<String, Object> attributesCaptions = new HashMap<String, Object>();
				Map<String, Object> attributeTitletoValues = new HashMap<String, Object>();
				DynamicSpace dynamicspace =	bobject.getConnection().getDynamicSpace();
				ClassDecorationManager cm  = SpacesService.getInstance().getDynamicSpaceAdapterById(dynamicspace.getId())
					.getGlobalSpaceAdapter().getClassDecorationManager();
				
			
				for (IAttributeDescriptor attrib : bobject.getClassDescriptor().getAttributes()) {
					String attributeValue = null;
					Object obj = bobject.getProperty(attrib);
					if (obj != null){
						attributeValue = obj.toString();
					}
					attributesCaptions.put(attrib.getCaption(), cm.getPropertyValue(attrib.getName(), bobject));
					attributeTitletoValues.put(attrib.getName(), attributeValue);
				}
				
				IObjectReflectionBean serilazableBObject = new IObjectReflectionBean(classType, type, name, createdBy, version, 
						classFullName, repositoryName, repositoryVendor, repositoryVersion, attributesCaptions, attributeTitletoValues);

				// Only FileNotFoundException is caught, turning into a null result; any other
				// failure while gathering data or encoding propagates to the caller.
				fileOutput = new FileOutputStream(tempFile);
				XMLEncoder encoder = new XMLEncoder(
						new BufferedOutputStream(fileOutput));
				encoder.writeObject(serilazableBObject);
				// Closing the encoder flushes the XML through the buffered stream. The finally
				// block closes the file stream again and ignores any error, so the stream is also
				// released when encoding throws.
				encoder.close();
			} catch (FileNotFoundException filenotfound) {
				log.info("failed to create document for opening",
						filenotfound);
				filenotfound.printStackTrace();
				return null;
			} finally {
				try {
					if (fileOutput != null) {
						fileOutput.close();
					}
				} catch (Exception e) {
				}
			}
			return tempFile;
		
	}

	/**
	 * Reads the VERSION property through a WorkplaceDataHelper rooted at the path of the workspace
	 * instance location.
	 */
	private String getCurrentVersion() {
		String dataPath = Platform.getInstanceLocation().getURL().getPath();
    	WorkplaceDataHelper wdh = new WorkplaceDataHelper(dataPath);
    	return wdh.getProperty(WorkplaceDataHelper.DataProperties.VERSION);
	}
}
