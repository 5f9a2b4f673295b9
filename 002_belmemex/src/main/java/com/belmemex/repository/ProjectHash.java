package com.belmemex.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class serves the dictionary of opened projects for quick access to them or querying the project by its name.
 */
public class ProjectHash {

	/**
	 * The dictionary of loaded project descriptor.
	 */
	private static Map repositoryDescriptorsMap = new HashMap ();

	/**
	 * Gets the information about whether specified project contains in the dictionary.
	 * @param projectName The name of the specified project.
	 * @return The information about whether the dictionary contains specified project.
	 */
	public static boolean containsProject (String projectName) {
		// A hashed lookup: it finds a key only if the name-only descriptor has the same hashCode
		// and compares equal; getProjects relies on equals alone.
		ImportDescriptor importDescriptor = new ImportDescriptor (projectName);
		return repositoryDescriptorsMap.containsKey (importDescriptor);
	}

	/**
	 * Gets the information about whether the specified project of version contains in the dictionary.
	 * @param projectName The name of the specified project.
	 * @param projectVersion The version of the specified project.
	 * @return The information about whether the dictionary contains specified project.
	 */
	public static boolean containsProject (String projectName, String projectVersion) {
		ImportDescriptor importDescriptor = new ImportDescriptor (projectName, projectVersion);
		return repositoryDescriptorsMap.containsKey (importDescriptor);
	}

	/**
	 * Gets the information about whether the specified project import descriptor contains in the dictionary.
	 * @param importDescriptor The import descriptor.
	 * @return The information about whether the dictionary contains specified project by its import descriptor.
	 */
	public static boolean containsProject (ImportDescriptor importDescriptor) {
		return repositoryDescriptorsMap.containsKey (importDescriptor);
	}

	/**
	 * Gets the reference on the loaded project descriptor.
	 * @param projectName The name of the specified project.
	 * @param projectVersion The version of the specified project.
	 * @return The repository descriptor of loaded project (if project is not loaded then null is returned).
	 */
	public static RepositoryDescriptor getProject (String projectName, String projectVersion) {
		ImportDescriptor importDescriptor = new ImportDescriptor (projectName, projectVersion);
		return (RepositoryDescriptor)repositoryDescriptorsMap.get (importDescriptor);
	}

	/**
	 * Gets the loaded project descriptors that match the specified project name.
	 * @param projectName The name of the specified project.
	 * @return The repository descriptors of loaded projects (empty if no project is loaded).
	 */
	public static RepositoryDescriptor[] getProjects (String projectName) {
		ImportDescriptor importDescriptor = new ImportDescriptor (projectName);
		List projects = new ArrayList ();
		// Scans every key instead of using get, so all loaded entries equal to the name-only
		// descriptor are collected. equals is called on the probe, not on the stored key.
		Object[] objects = repositoryDescriptorsMap.keySet ().toArray ();
		for (int i = 0; i < objects.length; ++i)
			if (importDescriptor.equals(objects[i]))
				projects.add(repositoryDescriptorsMap.get (objects[i]));
		// No match gives a zero-length array, never null.
		RepositoryDescriptor[] result = new RepositoryDescriptor[projects.size ()];
		for (int i = 0; i < projects.size (); ++i)
			result[i] = (RepositoryDescriptor)projects.get (i);
		return result;
	}

	/**
	 * Gets the reference on the loaded project descriptor.
	 * @param importDescriptor The import descriptor with the name and version of the project.
	 * @return The reference on the repository descriptor of loaded project (if project is not loaded then null is returned).
	 */
	public static RepositoryDescriptor getProject (ImportDescriptor importDescriptor) {
		// Returns null when no entry matches.
		return (RepositoryDescriptor)repositoryDescriptorsMap.get (importDescriptor);
	}

	/**
	 * Gets the information about opened projects.
	 * @return The collection of the import descriptors about opened projects.
	 */
	public static ImportDescriptor [] getOpenedProjects () {
		// A snapshot: later opens and closes do not change the returned array. Its order follows
		// HashMap iteration.
		Object [] importDescriptorObjects = repositoryDescriptorsMap.keySet ().toArray ();
		ImportDescriptor [] importDescriptors = new ImportDescriptor [importDescriptorObjects.length];
		for (int i = 0; i < importDescriptorObjects.length; ++i)
			importDescriptors [i] = (ImportDescriptor)importDescriptorObjects [i];
		return importDescriptors;
	}

	/**
	 * Puts the descriptor of opened repository into the dictionary.
	 * @param repositoryDescriptor The descriptor of opened project.
	 */
	protected static void putProject (RepositoryDescriptor repositoryDescriptor) {
		// A null descriptor is ignored. The key is fixed from the name and version at this moment;
		// a second descriptor with an equal key replaces the first.
		if (repositoryDescriptor != null) {
			ImportDescriptor importDescriptor = new ImportDescriptor (repositoryDescriptor.getName (), repositoryDescriptor.getVersion ());
			repositoryDescriptorsMap.put (importDescriptor, repositoryDescriptor);
		}
	}

	/**
	 * Removes the descriptor of opened repository from the dictionary.
	 * @param repositoryDescriptor The descriptor of opened project.
	 */
	public static void removeProject (RepositoryDescriptor repositoryDescriptor) {
		// The key is rebuilt from the current name and version, so the entry is removed only if
		// these still match what putProject used. Unlike putProject, a null argument is not
		// skipped.
		ImportDescriptor importDescriptor = new ImportDescriptor (repositoryDescriptor.getName (), repositoryDescriptor.getVersion ());
		repositoryDescriptorsMap.remove (importDescriptor);
	}
}
