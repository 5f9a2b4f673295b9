package com.belmemex.workplace.translation.pack.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility to extract the language bundles into a destination directory
 * 
 *
 */
public class DefaultBundlesExtractor {
	public static final String PROPERTY_FILE_EXTENSION = ".properties";
	public static final String HIDDEN_FILE_PREFIX = ".";
	private static final int BUFFER_SIZE = 65536; // 64k
	/**
	 * Entries are matched against the bare file or folder name, not the path, so a listed name is
	 * excluded at any depth.
	 */
	private static Set<String> filesExcludeSet = new HashSet<String>();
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
    	filesExcludeSet.add("belmemex.advanced.log4j.properties");
		
		foldersExcludeSet.add("src_forms");
		foldersExcludeSet.add("bin");
	}
	
	public static void usage() {
		System.out.println("The usage is: java DefaultBundlesExtractor -dstDir -baseDir -srcDir [-srcDir2...]");
		System.exit(0);
	}
	
	public static void extractBundles(File srcDir, File destDir){
		// A missing source and a folder whose own name starts with a dot are skipped with nothing
		// written.
		if (srcDir != null && srcDir.exists() && !srcDir.getName().startsWith(HIDDEN_FILE_PREFIX)) {
			String[] listChilds = srcDir.list();
			String baseDirPath = srcDir.getAbsolutePath();
			for (int k = 0; k < listChilds.length; ++k) {
				String file_name = listChilds[k];
				File file = new File(baseDirPath + File.separator + file_name);
				// Each subfolder is mirrored under destDir with the same relative path.
				if (file.isDirectory() && !foldersExcludeSet.contains(file_name)) {
					File newDir = new File(destDir + File.separator + file.getName());
					extractBundles(file, newDir);
				} else {
					if (file_name.endsWith(PROPERTY_FILE_EXTENSION) && !filesExcludeSet.contains(file_name)) {
						// The destination folder is created only when a bundle is about to be
						// copied, so source trees without bundles leave no empty folders behind.
						if (!destDir.exists()) {
							destDir.mkdirs();
						}
						File newFile = new File(destDir + File.separator + file_name);
						FileInputStream fis = null;
						FileOutputStream fos = null;
						try {
							// An existing file of the same name is overwritten, so the last source
							// folder that holds a given relative path wins.
							newFile.createNewFile();
							fis = new FileInputStream(file);
					        fos = new FileOutputStream(newFile);
					        byte[] buffer = new byte[BUFFER_SIZE];

					        int bytesread;
					        while ((bytesread = fis.read(buffer)) != -1) {
					            fos.write(buffer, 0, bytesread); 
					        }
						} catch (IOException e) {
							System.err.println("Failed to copy " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
							e.printStackTrace();
						} finally{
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
		// usage() exits the VM, so args is never indexed when fewer than three are given.
		if (args == null || args.length < 3) {
			usage();
		}
		File destDir = new File(args[0]);
		File base_dir = new File(args[1]);
		List<File> foldersList = new ArrayList<File>();
		// Every argument from index 2 on is resolved against the base directory. For example, base
		// "/work" with "ui" gives "/work/ui". All of these trees are copied into the one
		// destination.
		for (int i = 2; i < args.length; i++) {
			String folder_name = args[i];
			foldersList.add(new File(base_dir + File.separator + folder_name));
		}
		System.out.println("Destination directory : " + destDir.getAbsolutePath());
		System.out.println("Base directory : " + base_dir.getAbsolutePath());
		System.out.println("Folders to process : " + foldersList);
		for (File srcDir : foldersList) {
			extractBundles(srcDir,	destDir);
		}
	}

}
