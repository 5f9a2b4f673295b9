/*
 * Compares the Workplace bundle's Bundle-Version header with a VERSION_NUMBER option kept in the
 * personal space, and creates that option when none exists. A lazily created singleton exposes
 * checkVersion, which looks options up by key through Personal.getConnection(). When the
 * skip.version.control system property is "yes", it deletes every stored VERSION_NUMBER option
 * instead of comparing. Two getters report the stored version and the bundle version separately.
 */
package com.belmemex.workplace.services;

import com.belmemex.models.personal.PersonalSpaceOption;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Collection;

import org.osgi.framework.Constants;

public class VerificationStartupService {

	public static final String SYSTEM_PROPERTY_SKIP_VERSION_NUMBER = "skip.version.control";
	
	private static final String SYSTEM_PROPERTY_SKIP_VERSION_NUMBER_YES_KEY = "yes";
	
	private static final String VERSION_NUMBER = "VERSION_NUMBER";
	
	private static VerificationStartupService verificationStartupService;

	private VerificationStartupService() {}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static VerificationStartupService getInstance() {
		if (verificationStartupService == null)
			verificationStartupService = new VerificationStartupService();
		return verificationStartupService;
	}

	/**
	 * If no VERSION_NUMBER option exists in the personal space,
	 * creates a new personal space option with the current Workplace version number.
	 * If personal space version is different, return false, else true.
	 * If exists a VERSION_NUMBER option and System_Property_skip_version_number = yes,
	 * remove VERSION_NUMBER option
	 * 
	 * @return true if versions matches
	 */
	public boolean checkVersion() {
		IConnection connection = Personal.getConnection();
		// An unset property yields null, which is not equal to "yes", so the comparison runs by
		// default. The match is case-sensitive, so "YES" does not skip it.
		if(!SYSTEM_PROPERTY_SKIP_VERSION_NUMBER_YES_KEY.equals(
				System.getProperty(SYSTEM_PROPERTY_SKIP_VERSION_NUMBER))){
			Collection<PersonalSpaceOption> options = (Collection<PersonalSpaceOption>) 
					connection.getCollectionByOql(
							PersonalSpaceOption.class, 
									"key=$1", //$NON-NLS-1$
									new Object[] {VERSION_NUMBER.toString()});
			if(options != null && options.size() > 0){
				// Only the first option in iteration order is compared, and any duplicates are
				// ignored.
				PersonalSpaceOption pso = options.toArray(new PersonalSpaceOption[]{})[0];
				// A stored null value counts as a match. For example, stored "1.2.0" against
				// header "1.3.0" returns false.
				if(pso.getValue()!=null && !pso.getValue().equals(
						WorkplacePlugin.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION))){
					return false;
				}
			}
			else{
				// The first run seeds the current version and falls through to true, so the next
				// check compares equal.
				createCheckVersionRecord(connection);
			}
		}
		else{
			Collection<PersonalSpaceOption> options = (Collection<PersonalSpaceOption>) 
					connection.getCollectionByOql(
							PersonalSpaceOption.class,
									"key=$1", //$NON-NLS-1$
									new Object[] {VERSION_NUMBER});
			if(options != null && options.size() > 0){
				// Copies the results to an array first, so the deletions do not run while
				// iterating the query's collection.
				for (PersonalSpaceOption pso : options.toArray(new PersonalSpaceOption[]{})){
					connection.delete(pso);
				}
			}
		}
		return true;
	}

	public String getPersonDataBaseVersion(){
		// Stays empty when no option is stored. It can be null if the first option's value is
		// null.
		String version = ""; //$NON-NLS-1$
		IConnection connection = Personal.getConnection();
		Collection<PersonalSpaceOption> options = (Collection<PersonalSpaceOption>) 
				connection.getCollectionByOql(
						PersonalSpaceOption.class, 
								"key=$1", //$NON-NLS-1$
								new Object[] {VERSION_NUMBER.toString()});
		if(options != null && options.size() > 0){
			version = options.toArray(new PersonalSpaceOption[]{})[0].getValue();
		}
		return version;
	}

	public String getWorkplaceVersion(){
		return WorkplacePlugin.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
	}
	
	private void createCheckVersionRecord(IConnection connection){
		PersonalSpaceOption pso = PersonalSpaceOption.newDynamicSpaceOptionInstance(connection);
		pso.setKey(VERSION_NUMBER);
		pso.setValue(WorkplacePlugin.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION));
		// The option is persisted only here, and not at creation on the line above.
		pso.store();
	}
}
