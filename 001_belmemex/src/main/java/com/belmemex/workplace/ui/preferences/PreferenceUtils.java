/*
 * Static helpers around the workplace plugin's preference store. They save the store to disk,
 * check and reset a fixed list of keys that count as changed when they differ from their defaults,
 * remember the last data directory, and keep a list of files to clean up. That list lives in one
 * string preference, "workplace.files.garbage", and every add or remove reads it, changes it and
 * writes it back whole.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceUtils {

	private static Log log = LogService.getLog( PreferenceUtils.class );
	
	/**
	 * Marks the end of each stored path. It has no regex special characters, so split can take it
	 * as is.
	 */
	private static final String GARBAGE_FILE_DELIMETER = ":~:"; 
	/**
	 * Keys reported by hasDurtyPreferences and reset by removeAllDurtyPreferences.
	 */
	private static final String durtyPreferences[] = {"workplace.data.location"};
	
	public static IPreferenceStore getPreferenceStore() {
		return WorkplacePlugin.getDefault().getPreferenceStore();
	}
	
	public static void storePreferences() {
		storePreferences( getPreferenceStore() );
	}
	
	public static void storePreferences( IPreferenceStore preferenceStore ) {
		// The cast needs a store that can persist itself; an IOException on save is only logged.
		try {
			 ( ( IPersistentPreferenceStore ) preferenceStore ).save();
		} catch (IOException e) {
			log.error( "error on force saving preferences", e);
		}
	}
	
	public static boolean hasDurtyPreferences() {
		IPreferenceStore store = getPreferenceStore();
		
		for ( String durtyPreference : durtyPreferences ) {
			// A key counts only when it is present and not at its default value; the first match
			// returns true.
			if ( store.contains( durtyPreference ) 
					&& !store.isDefault( durtyPreference )) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void removeAllDurtyPreferences() {
		IPreferenceStore store = getPreferenceStore();
		
		for ( String durtyPreference : durtyPreferences ) {
			if ( store.contains( durtyPreference )) {
				// Resetting to the default drops the stored value; nothing is saved to disk here.
				store.setToDefault( durtyPreference );
			}
		}
	}
	
	
	public static boolean hasGarbageFiles() {
		String garbageStore = getGarbageStore();
		
		// A value of only spaces counts as no garbage, the same as in getGarbageFiles.
		boolean result = ( garbageStore != null  && garbageStore.trim().length() > 0); 
		
		if( log.isDebugEnabled() ) {
			log.debug( "There are garbage files : " + result );
		}
		
		return result; 
	}
	
	public static void addGarbageFile( File garbageFile ) {
		List<File> garbageFiles = getGarbageFiles(); 
		// List.contains uses File.equals, a path comparison, so a path that is already listed is
		// not added twice.
		if( !garbageFiles.contains( garbageFile ) ) {
			garbageFiles.add( garbageFile );
			setGarbageStore( garbageFiles );
		}
	}
	
	public static void removeGarbageFiles( List<File> garbageFiles ) {
		List<File> existingGarbageFiles = getGarbageFiles();
		
		for ( File garbageFile : garbageFiles ) {
			// Paths not in the stored list are skipped, and the list is written back even if
			// nothing changed.
			existingGarbageFiles.remove( garbageFile );
		}
		
		setGarbageStore( existingGarbageFiles );	
	}

	
	public static void removeGarbageFile( File garbageFile ) {
		List<File> existingGarbageFiles = getGarbageFiles();
		
		if ( existingGarbageFiles.remove( garbageFile ) ) {
			setGarbageStore( existingGarbageFiles );
		}
	}
	

	public static List<File> getGarbageFiles() {
		String garbage = getGarbageStore();
		
		// An empty or blank value gives a new empty list that callers may add to.
		if ( garbage == null || garbage.trim().length() == 0 ) {
			return new LinkedList<File>(); 
		}
		
		// Example: "/tmp/a:~:/tmp/b:~:" splits into "/tmp/a" and "/tmp/b", because split drops the
		// trailing empty piece left by the final delimiter.
		String garbageFiles[] = garbage.split( GARBAGE_FILE_DELIMETER ); 
		
		List<File> result = new ArrayList<File>( garbageFiles.length );
		
		for ( String garbageFile : garbageFiles ) {
			result.add( new File( garbageFile ));
		}
		
		return result;
	}
	
	private static String getGarbageStore() {
		return getPreferenceStore().getString( "workplace.files.garbage" );
	}
	
	private static void setGarbageStore( List<File> garbageFiles ) {
		StringBuffer garbageFilesStore = new StringBuffer();
		for ( File garbageFile : garbageFiles ) {
			// Each entry is written as an absolute path followed by the delimiter, so two files
			// give "A:~:B:~:" and an empty list gives the empty string.
			garbageFilesStore.append( garbageFile.getAbsoluteFile() + GARBAGE_FILE_DELIMETER );
		}
		
		setGarbageStore( garbageFilesStore.toString() );
	}
	
	private static void setGarbageStore( String garbageStore ) {
		WorkplacePlugin.getDefault().getPreferenceStore().setValue( 
				"workplace.files.garbage", garbageStore );
	}
	
	public static void setLastDataDir(String dataDir) {
		getPreferenceStore().setValue("last.data.location", dataDir);
		// Saved right away, unlike the garbage list, which is set in the store with no save call
		// here.
		storePreferences();
	}
	
	public static String getLastDataDir() {
		return getPreferenceStore().getString("last.data.location");
	}
}
