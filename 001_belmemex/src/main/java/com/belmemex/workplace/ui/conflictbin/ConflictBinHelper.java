package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.SpacesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Helper Class to assemble infos relevant to the conflict bin.
 * 
 * 
 */
public class ConflictBinHelper {

    /**
     * Returns all conflict bins related to all dynamic spaces.
     * 
     * @return <code>List<Folder></code>: List of all conflict bins (folders)
     */
    public static List<Folder> getConflictBinFolders() {
        List<Folder> boxes = new ArrayList<Folder>();
        SpacesService spaceService = SpacesService.getInstance();
        Set<?> dsSet = spaceService.getAllDynamicSpaces();

        // Iterates an array copy of the set of dynamic spaces.
        Object[] dsArray = dsSet.toArray();
        for (int j = 0; j < dsArray.length; j++) {
            Folder box = ((DSAdapter) dsArray[j]).getConflictBin();
            // Spaces without a conflict bin are skipped, so the result can be empty but never
            // contains null.
            if (box != null)
                boxes.add(box);
        }
        return boxes;
    }

    /**
     * Returns all currently stored conflict bin objects
     * 
     * @return <code>List<BObject></code>: List of all BObjects in all conflict
     *         bins
     */
    public static List<BObject> getConflictBinObjects() {
        List<Folder> binFolders = getConflictBinFolders();
        List<BObject> objects = new ArrayList<BObject>();
        for (Folder binFolder : binFolders) {
            // An object held by more than one bin appears once per bin.
            Collection<BObject> currentObjects = binFolder.getObjects();
            objects.addAll(currentObjects);
        }
        return objects;
    }

    /**
     * Returns a List of all root folders present.
     * 
     * @return <code>List<Folder></code>: List of all root folders present
     */
    public static List<Folder> getRootFolders() {
        List<Folder> folders = new ArrayList<Folder>();
        SpacesService spaceService = SpacesService.getInstance();
        Set<?> dsSet = spaceService.getAllDynamicSpaces();

        Object[] dsArray = dsSet.toArray();
        for (int j = 0; j < dsArray.length; j++) {
            // Spaces without a root folder are skipped.
            Folder folder = ((DSAdapter) dsArray[j]).getRootFolder();
            if (folder != null)
                folders.add(folder);
        }
        return folders;
    }

    /**
     * Locks the class and then the object's folder collection during iteration. This only excludes
     * other code that synchronizes on the same collection.
     */
    public static synchronized boolean isConflictBinObject(final BObject bobject) {
        Collection<?> folders = bobject.getFolders();
        synchronized (folders) {
            for (final Object folderObj : folders) {
                // Entries that are not Folder instances are ignored. One conflict-bin folder is
                // enough to return true.
                if (folderObj instanceof Folder) {
                    Folder folder = (Folder) folderObj;
                    if (folder.isConflictBin()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
