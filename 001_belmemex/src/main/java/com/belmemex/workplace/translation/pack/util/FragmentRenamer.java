/*
 * Command-line tool that copies a source directory tree to a destination tree. While copying, it
 * renames property bundle files so that the part between the last underscore and the extension
 * becomes a given locale name. Subdirectories are mirrored by recursion into a matching
 * destination path. Hidden source directories and the listed folder names are not entered. Files
 * are copied byte for byte in 64 KiB blocks.
 */
package com.belmemex.workplace.translation.pack.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility to rename the language bundles
 * 
 *
 */
public class FragmentRenamer {

	public static final String PROPERTY_FILE_EXTENSION = ".properties";
	public static final String HIDDEN_FILE_PREFIX = ".";
	private static final int BUFFER_SIZE = 65536; // 64k
	/**
	 * Exact file names, matched case-sensitively without their path, that are copied under their
	 * old name and never renamed.
	 */
	private static Set<String> filesExcludeSet = new HashSet<String>();
	/**
	 * Directory names in this set fall to the file branch, where neither name has a dot after its
	 * last underscore, so they are neither entered nor copied.
	 */
	private static Set<String> foldersExcludeSet = new HashSet<String>();

	static {
		filesExcludeSet.add("OJB.properties");
		filesExcludeSet.add("OJB-logging.properties");
		filesExcludeSet.add("ObjectManagerFactory.properties");
		filesExcludeSet.add("build.properties");
		filesExcludeSet.add("dbupdate.properties");
		filesExcludeSet.add("links.properties");
		filesExcludeSet.add("node.properties");
		filesExcludeSet.add("smilies.properties");
		filesExcludeSet.add("BandwidthTypePropertiesHelper.properties");
		filesExcludeSet.add("CacheDriver.properties");
		filesExcludeSet.add("belmemex.log4j.properties");
		filesExcludeSet.add("DbConnectionManager.properties");
		filesExcludeSet.add("ReplicationHelper.properties");
		filesExcludeSet.add("ReplicationServiceImpl.properties");
		filesExcludeSet.add("User.properties");
		filesExcludeSet.add("WorkplaceApplicationAdvisor.properties");
		filesExcludeSet.add("AcceptedNotificationWorker.properties");
		filesExcludeSet.add("AccountStatusUpdater.properties");
		filesExcludeSet.add("SearchUsersDialog.properties");
		filesExcludeSet.add("ToolBarActionSet.properties");
		filesExcludeSet.add("about.properties");
		foldersExcludeSet.add("src_forms");
		foldersExcludeSet.add("bin");
	}
	
	/**
	 * Prints the usage text and ends the JVM with exit status 0.
	 */
	public static void usage() {
		System.out.println("The usage is: java FragmentRenaimer -dstDir -srcDir -newLocaleName");
		System.exit(0);
	}
	
	public static void renameBundles(File srcDir, File destDir, String newLocaleName){
		// The dot-prefix check runs on each directory reached by recursion, so hidden
		// subdirectories and their contents are skipped.
		if (srcDir != null && srcDir.exists() && !srcDir.getName().startsWith(HIDDEN_FILE_PREFIX)) {
			String[] listChilds = srcDir.list();
			String baseDirPath = srcDir.getAbsolutePath();
			for (int k = 0; k < listChilds.length; ++k) {
				String file_name = listChilds[k];
				File file = new File(baseDirPath + File.separator + file_name);
				if (file.isDirectory() && !foldersExcludeSet.contains(file_name)) {
					// The destination directory is only created once a file is reached, so source
					// directories without files produce nothing.
					File dstDir = new File(destDir + File.separator + file.getName());
					renameBundles(file, dstDir, newLocaleName);
				} else {
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					int us_position = file_name.lastIndexOf("_");
					int extension_position = file_name.lastIndexOf(".");
					// Only names whose last dot follows their last underscore are copied:
					// "messages_de.properties" (underscore 8, dot 11) passes, while "README" (both
					// -1) and "a.b_c" (dot 1, underscore 3) are skipped.
					if (extension_position > us_position) {
						System.out.println("Old filename = " + file_name);
						String newFileName = file_name;
						// Excluded files, files that are not property files and names with no
						// underscore are still copied, but under their unchanged name.
						if (file_name.endsWith(PROPERTY_FILE_EXTENSION) && !filesExcludeSet.contains(file_name) && us_position >= 0) {
							// Only the segment after the last underscore is replaced:
							// "msg_de_CH.properties" with locale "fr" becomes "msg_de" + "_fr" +
							// ".properties", that is "msg_de_fr.properties".
							newFileName = file_name.substring(0, us_position) + "_" + newLocaleName + file_name.substring(extension_position);
						}
						System.out.println("New File Name = " + newFileName);
						File newFile = new File(destDir + File.separator + newFileName);
						FileInputStream fis = null;
						FileOutputStream fos = null;
						try {
							// An existing target file is not an error here, and FileOutputStream
							// then truncates it, so an earlier copy is overwritten.
							newFile.createNewFile();
							fis = new FileInputStream(file);
					        fos = new FileOutputStream(newFile);
					        byte[] buffer = new byte[BUFFER_SIZE];

					        int bytesread;
					        // read returns -1 at end of file, and only bytesread bytes are written
					        // because the last block is usually partial.
					        while ((bytesread = fis.read(buffer)) != -1) {
					            fos.write(buffer, 0, bytesread); 
					        }
						} catch (IOException e) {
							// A failed copy is reported and the loop moves on to the next entry.
							System.err.println("Failed to copy " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
							e.printStackTrace();
						} finally{
							// Each stream is closed in its own try, so a failure closing the input
							// still lets the output be closed.
							try {
								if (fis != null) {
									fis.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						
					}
				}
			}
		}
	}
	
	public static void main(String[] args) {
		// usage exits, so the indexing below never runs with fewer than three arguments; args[0]
		// is the source, args[1] the destination and args[2] the locale name.
		if (args == null || args.length < 3) {
			usage();
		}
		File srcDir = new File(args[0]);
		File destDir = new File(args[1]);
		System.out.println("Destination directory : " + destDir.getAbsolutePath());
		System.out.println("Source directory : " + srcDir);
		renameBundles(srcDir, destDir, args[2]);
	}

}
