package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.core.util.FileUtils;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.FileToClipboardObjectConverter;
import com.belmemex.workplace.ui.documents.IObjectToFileConverter;
import com.belmemex.workplace.ui.documents.ObjectToFileConverterFactory;

import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class represents the Belmemex clipboard.
 * <p>
 * Objects copied while in a Dynamic Space will be added into this Clipboard. This Clipboard will be used for all actions
 * (copy, cut, paste, link, paste link) in all Dynamic Spaces.
 * </p>
 * <p>
 * The Clipboard consists of a set of {@code IClipboardObject}s.
 * </p>
 */
public class ObjectBuffer {
	
	/**
	 * Temporary files for the clipboard live under java.io.tmpdir in this directory.
	 */
	private static final String DIR_CLIPBOARD = "Clipboard"; //$NON-NLS-1$
	
	/**
	 * Shared by all dynamic spaces and keyed by object id string. Putting the same id again keeps
	 * only the last object.
	 */
	private static Map<String, IClipboardObject> bufferedMap = new HashMap<String, IClipboardObject>();
	
	/**
	 * Single owner used by the public putObjects. It is told which objects the latest put created.
	 */
	private static DefaultClipboardOwner owner = new DefaultClipboardOwner(null, null);
	
	// defeat instantiation - static access only
	private ObjectBuffer() {
		
	}
	
	/**
	 * Returns the number of objects that are in the Belmemex clipboard.
	 * 
	 * @return The number of objects that are in the Belmemex clipboard.
	 */
	public static int getBufferSize() {
		return bufferedMap.size();
	}
	
	/**
	 * Checks if the Clipboard is empty.
	 * 
	 * @return {@code true} if the Clipboard is empty and {@code false} if the Clipboard is not empty
	 */
	public static boolean isEmpty() {
		boolean result = true;
		
		// The clipboard counts as non-empty if the local map has entries, or if the OS clipboard
		// lists files that all still exist. One missing file makes the OS part count as empty.
		String[] belmemexObjectsPath = getOSClipboardFileContent();
		boolean filesExist = true;
		if (belmemexObjectsPath != null) {
			for (String path : belmemexObjectsPath) {
				File file = new File(path);
				if (!file.exists()) {
					filesExist = false;
					break;
				}
			}
		} else {
			filesExist = false;
		}
		
		if (filesExist || bufferedMap.size() > 0){
			result = false;
		} 
		
		return result;
	}
	
	/**
	 * Gets the objects that have been locally put in the Clipboard since the beginning of this program instance.
	 * 
	 * @return The objects that have been locally put in the Clipboard since the beginning of this program instance.
	 */
	public static IClipboardObject[] getLocalObjects() {
		// Without the Belmemex marker, another application has replaced the OS clipboard. The
		// local map is then stale and is dropped.
		if (getOSClipboardBelmemexContent() == null) {
			bufferedMap.clear();
			return new IClipboardObject[0];
		}

		return bufferedMap.values().toArray(new IClipboardObject[bufferedMap.values().size()]);
	}
	
	public static IClipboardObject[] getBufferObjects() {
		List<IClipboardObject> buffer = new ArrayList<IClipboardObject>();

		// Without the marker, objects are rebuilt from the files on the OS clipboard and the stale
		// map is cleared. With the marker, the local map is used as is.
		if (getOSClipboardBelmemexContent() == null) {
			List<IClipboardObject> osObjects = getOSClipboardObjects();
			
			bufferedMap.clear();
			
			buffer.addAll(osObjects);
		} else {
			buffer.addAll(bufferedMap.values());
		}

		return buffer.toArray(new IClipboardObject[buffer.size()]);
	}
	
	/**
	 * Gets the objects that have been externally put in the Clipboard.
	 * 
	 * @return The objects that have been externally put in the Clipboard.
	 */
	public static List<IClipboardObject> getOSClipboardObjects() {
		List<IClipboardObject> objects = new ArrayList<IClipboardObject>();
		
		String[] belmemexObjectsPath = getOSClipboardFileContent();
		if (belmemexObjectsPath != null) {
			for (String path : belmemexObjectsPath) {
				File file = new File(path);
				// Paths that no longer exist are skipped. The result is empty, not null, when
				// nothing is found.
				if (file.exists()) {
					objects.add(createClipboardObjectFromFile(file));
				}
			}
		}
			
		return objects;
	}
	
	/**
	 * Gets the objects from a specified Dynamic Space that have been locally put in the Clipboard since the beginning
	 * of this program instance.
	 * 
	 * @param dynamicSpace
	 *            The dynamic space.
	 * @return The objects from a specified Dynamic Space that have been put locally in the Clipboard.
	 */
	public static List<IClipboardObject> getObjects(DynamicSpace dynamicSpace) {
		IClipboardObject[] objects = getLocalObjects();
		List<IClipboardObject> result = new ArrayList<IClipboardObject>();
		
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].getSourceDynamicSpaceId().equals(dynamicSpace.getId().toString())) {
				result.add(objects[i]);
			}
		}
		
		return result;
	}

	/**
	 * Puts a list of Belmemex objects in the Clipboard.
	 * 
	 * @param list
	 *            List of Belmemex objects.
	 * @param type
	 *            Type of clipboard operation (copy, cut, link).
	 * @param sourceFolder
	 *            Folder containing the objects; {@code null} if the clipboard if populated from OS clipboard
	 */
	
	public static void putObjects(List<AObject> list, ClipboardType type, Folder sourceFolder) {
		List<IClipboardObject> clipboardObjects = putObjects(list, type, sourceFolder, owner);
		owner.setObjectsToRemove(clipboardObjects);
	}

	/**
	 * BusyIndicator.showWhile runs the runnable synchronously on the calling thread, so
	 * clipboardList is complete when it is returned.
	 */
	public static synchronized List<IClipboardObject> putObjects(final List<AObject> list, final ClipboardType type,
			final Folder sourceFolder, final ClipboardOwner clipboardOwner) {

		final List<IClipboardObject> clipboardList = new ArrayList<IClipboardObject>();
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
			@Override
			public void run() {
				for (AObject object : list) {

					IClipboardObject clipboardObject = new ClipboardObject(object, sourceFolder);
					clipboardObject.setType(type);
					clipboardObject.setSourceFolder(sourceFolder);
					clipboardList.add(clipboardObject);
				}
				
				// Files and Belmemex OS clipboard data from the previous put are removed before
				// the new objects are written.
				ObjectBuffer.cleanupTempFiles();
				ObjectBuffer.putObjects(clipboardList, clipboardOwner);
			}
		});

		return clipboardList;
	}

	/**
	 * Cleans up the temporary data from file system and OS clipboard.
	 */
	public static void cleanupTempFiles() {
		
		// For example: <tmpdir>/Clipboard. Only its entries are deleted; the directory itself is
		// kept.
		String prefixTempFileNames = System.getProperty("java.io.tmpdir") + File.separator + DIR_CLIPBOARD; //$NON-NLS-1$
		File dir = new File(prefixTempFileNames);
		if (dir.exists()) {
			// The OS clipboard is cleared only when it carries Belmemex data, so content from
			// other applications is left alone.
			deleteBelmemexDataFromOSClipboard();
			File[] entries = dir.listFiles();
			for (File directoryEntry : (entries != null) ? entries : new File[0]) {
				if (directoryEntry.isDirectory()) {
					FileUtils.getInstance().deleteDirectory(directoryEntry);
				} else {
					directoryEntry.delete();
				}
			}
		}
	}
	
	/**
	 * Removes all objects in the Clipboard from the Clipboard.
	 * 
	 * @param objects
	 *            The objects to be removed from the Clipboard.
	 */
	public static void removeAll(List<IClipboardObject> objects) {
		for (IClipboardObject clipboardObject : objects) {
			removeObject(clipboardObject);
		}
	}
	
	/**
	 * Removes a specified clipboard object from the Clipboard.
	 * 
	 * @param object
	 *            The object to be removed
	 */
	public static void removeObject(IClipboardObject object) {
		if (object != null) {
			bufferedMap.remove(object.getObjectId());
		} 
	}

	/**
	 * Removes all objects from the Clipboard, the temporary files and the OS clipboard.
	 */
	public static void cleanAll() {
	    // Unlike cleanupTempFiles, this overwrites the OS clipboard even when it holds content
	    // from another application.
	    bufferedMap.clear();
	    ObjectBuffer.cleanupTempFiles();
	    cleanOSClipboard();
	}
	
	/**
	 * Checks is a local clipboard object which equals a given object is of type cut.
	 * 
	 * @param aobject
	 *            the object to check
	 * @return {@code true} if a local clipboard object which equals the given aobject is of type cut.
	 */
	public static boolean isObjectCut(AObject aobject) {
		boolean result = false;
		String objectIdToFind = aobject.getId().toString();
		// Only locally buffered objects are checked, by id. Objects read from the OS clipboard are
		// never reported as cut.
		if (bufferedMap.containsKey(objectIdToFind)) {
			IClipboardObject clipboardObject = bufferedMap.get(objectIdToFind);
			
			//Now Verify if the clipboardObject is of type cut
			if (clipboardObject.getType() == ClipboardType.CUT_TYPE) {
				result = true;
			}
		} 
		return result;
	}
	
	/**
	 * Gets the source folder of a local clipboard object which equals a given object. 
	 * <p>
	 * The source folder is the folder which contains the object 
	 * <b>before</b> it was added to the clipboard.
	 * </p>
	 * 
	 * @param aobject
	 *            for which the source folder will be returned.
	 * @return the source folder of a local clipboard object which equals the given object, null if such object 
	 * 		was not found.
	 */
	public static Folder getSourceFolder(AObject aobject) {
		Folder result = null;
		String objectIdToFind = aobject.getId().toString();
		IClipboardObject clipboardObject = bufferedMap.get(objectIdToFind);
		if (clipboardObject != null) {
			result = clipboardObject.getSourceFolder();
		} 
		return result;
	}
	
	/**
	 * Clears the Clipboard if it contains an object marked for a CUT operation.
	 * 
	 * @return {@code true} if the Clipboard was flushed, otherwise {@code false}.
	 */
	public static boolean flushCutObjects(){
		boolean result = false;
		
		Iterator<IClipboardObject> iterator = bufferedMap.values().iterator();
		while(iterator.hasNext()) {
			IClipboardObject clipboardObject = iterator.next();
			// A single cut object clears the whole map, including copied objects. The loop breaks
			// because the iterator is invalid after clear().
			if (clipboardObject.getType().equals(ClipboardType.CUT_TYPE)) {
				ObjectBuffer.deleteBelmemexDataFromOSClipboard();
				bufferedMap.clear();
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Creates the clipboard object from a file. !important for this method to work, the root object must be a Belmemex
	 * attachment!
	 * 
	 * @param rootFile
	 *            the file from which to create object should not be {@code null}.
	 * @return the clipboard object created from the file.
	 */
	private static IClipboardObject createClipboardObjectFromFile(File rootFile){
		return (new FileToClipboardObjectConverter(rootFile)).convertFileToClipboardObject();
	}

	/**
	 * Populates the Clipboard with OS clipboard and stores objects to clipboard, in buffered map.
	 * 
	 * @param objects
	 *            Belmemex objects that will be put in the Clipboard.
	 */
	private static void putObjects(List<IClipboardObject> objects, ClipboardOwner clipboardOwner) {
		
		// Each put replaces the previous clipboard content rather than adding to it.
		bufferedMap.clear();
		
		synchronized(objects) {
			if (objects != null) {
			    List<String> allAbsoluteFilePaths = new ArrayList<String>();
			    String prefixTempFileNames = System.getProperty("java.io.tmpdir") + File.separator + DIR_CLIPBOARD; //$NON-NLS-1$
			    File dir = new File(prefixTempFileNames);
			    if (!dir.exists()) {
			        dir.mkdirs();
			    } else {
			    	//otherwise clean the existing temporary files
			    	cleanupTempFiles();
			    }
			    // A directory named after the current millisecond time keeps the files of this put
			    // apart.
			    File uniqueDir = new File(dir + File.separator + System.currentTimeMillis());
			    uniqueDir.mkdirs();
			    boolean conversionFailed = false;
			    
				for (IClipboardObject object : objects) {
					// Extraction runs with no target folder, because the object is only being
					// converted to a file here.
					AObject obj = object.extractBelmemexObject(null);
					if (obj != null) {
						IObjectToFileConverter objectToFileConverter = ObjectToFileConverterFactory
								.getObjectToFileConverter(obj);
						if (objectToFileConverter != null && !conversionFailed) {
							try {
								File convertedObjectFile = objectToFileConverter.convertObjectToFile(uniqueDir);
								if (convertedObjectFile != null && convertedObjectFile.exists()) {
									allAbsoluteFilePaths.add(convertedObjectFile.getAbsolutePath());
								}
							} catch (Exception e) {
								//free temporary used space if restored objects data is not written.
								ObjectBuffer.cleanupTempFiles();
								conversionFailed = true;
								allAbsoluteFilePaths.clear();
								DefaultBundlePropertiesGetter bundlePropertiesGetter = new DefaultBundlePropertiesGetter(ObjectBuffer.class.getName());
								String message = bundlePropertiesGetter.getBundleProperty("error.cannotCopyObjects");
								WorkplacePlugin.handleException(message, e, true);
							}
						}
						//bufferedMap is populated even if converter is null, as it contains other type of data than folders and attachments
						bufferedMap.put(obj.getId().toString(), object);					
					}
				}

				// The OS clipboard is only set when at least one file was written. Otherwise it
				// keeps whatever survived the cleanup.
				if (!allAbsoluteFilePaths.isEmpty()) {
					putOSClipboardContent(
							allAbsoluteFilePaths.toArray(new String[allAbsoluteFilePaths.size()]),
							clipboardOwner);
				}
			}
		}
		
	}
	
	/**
	 * Puts the Clipboard objects in the OS Clipboard as a list of files.
	 * 
	 * @param files
	 *            The files to be put in the OS Clipboard
	 */
	private static void putOSClipboardContent(String[] files, ClipboardOwner clipboardOwner) {
		Clipboard cb = new Clipboard(Display.getDefault());
		
		// The marker carries the workspace instance location. Its presence is what getLocalObjects
		// and getBufferObjects use to tell local content from external content.
		BelmemexClipboardData[] clipData = new BelmemexClipboardData[] {new BelmemexClipboardData(Platform
				.getInstanceLocation().getURL()
				.getFile())};
		
		// Text flavour: one path per line, each ending in "\n". Two files give "a\nb\n".
		StringBuilder sb = new StringBuilder();
		for (String file : files) {
			sb.append(file).append("\n");
		}

		Object data[] = new Object[] { files, clipData, sb.toString() };
		Transfer types[] = new Transfer[] { FileTransfer.getInstance(), BelmemexClipboardTransfer.getInstance(),
				TextTransfer.getInstance() };
		
		cb.setContents(data, types);
		
		// Disposing the SWT Clipboard releases the handle. The contents set above stay on the OS
		// clipboard.
		cb.dispose();
	}
	
	/**
	 * Gets the OS clipboard content as a set of files.
	 * 
	 * @return An array of Strings of file names.
	 */
	private static String[] getOSClipboardFileContent() {
		String[] files = null;
		
		Clipboard cb = new Clipboard(Display.getDefault());
		Object data = cb.getContents(FileTransfer.getInstance());
		
		if (data != null) {
			files = (String[]) data;
		} else {
		    //fall back to existing file paths given as text lines
		    data = cb.getContents(TextTransfer.getInstance());
		    if (data != null && (data instanceof String)) {
		        String[] filePathList = ((String)data).split("\n");
		        List<String> files2Add = new ArrayList<String>();
		        for (String str : filePathList) {
					File file = new File(str);
					if (file.exists()) {
						files2Add.add(str);
					}
				}
		        
		        if (!files2Add.isEmpty()) {
		        	files = files2Add.toArray(new String[files2Add.size()]);
		        }

		    }
		}
		cb.dispose();
				
		return files;
	}
	
	/**
	 * Gets the OS clipboard content as a set of Belmemex objects.
	 * 
	 * @return An object of BelmemexClipboardData.
	 */
	private static BelmemexClipboardData[] getOSClipboardBelmemexContent() {
		BelmemexClipboardData[] data = null;
		
		Clipboard cb = new Clipboard(Display.getDefault());
		Object content = cb.getContents(BelmemexClipboardTransfer.getInstance());
		// Returns null when the OS clipboard holds no Belmemex marker.
		if (content != null && content instanceof BelmemexClipboardData[]) {
			data = (BelmemexClipboardData[]) content;
		}
		cb.dispose();
				
		return data;
	}

    /**
     * Clears the OS clipboard by explicitly setting its content to the text " ".
     */
    private static void cleanOSClipboard() {
        Clipboard cb = new Clipboard(Display.getDefault());
        // SWT's TextTransfer rejects an empty string, so a single space is used to replace the
        // content.
        Object[] data = new Object[] { " " };
        Transfer types[] = new Transfer[] { TextTransfer.getInstance() };
        cb.setContents(data, types);
        cb.dispose();
    }
	
	/**
	 * Clears the OS clipboard if it contains Belmemex data.
	 */
	public static void deleteBelmemexDataFromOSClipboard() {
		BelmemexClipboardData[] data = getOSClipboardBelmemexContent();
		if (data != null) {
			cleanOSClipboard();
		}
	}

	/**
	 * AWT Transferable offering only the Java file list flavour. getTransferData ignores the
	 * requested flavour, and null names give an empty list.
	 */
	static class FileTransferable implements Transferable {
		
		String[] fileNames ;

		public FileTransferable(String[] fileNames) {
			this.fileNames = fileNames;
		}
		
		@Override
		public Object getTransferData(DataFlavor flavour) throws UnsupportedFlavorException, IOException {
			List<File> fileList = new ArrayList<File>();
			if (fileNames != null) {
				for (String name : fileNames) {
					File file = new File(name);
					fileList.add(file);
				}
			}
			return fileList;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.javaFileListFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor df) {
			return df.equals(DataFlavor.javaFileListFlavor);
		}
	}
}
