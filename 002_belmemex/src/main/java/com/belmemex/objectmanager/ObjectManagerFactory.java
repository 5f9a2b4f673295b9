package com.belmemex.objectmanager;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.EncodeUtilities;
import com.belmemex.core.util.StringUtilities;
import com.belmemex.dbupdater.DbKind;
import com.belmemex.dbupdater.DbUpdater;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.Computer;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.ojb.BinaryMappingHelper;
import com.belmemex.objectmanager.ojb.ObjectManagerImpl;
import com.belmemex.objectmanager.utils.FileUtils;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Singleton. Creates {@link IObjectManager} instances, their databases
 * and the connection to the personal data.
 *
 */
public class ObjectManagerFactory {
	private static Log log = LogService.getLog(ObjectManagerFactory.class);
	/**
	 * Name of the model of the personal data.
	 */
	private static final String PERSONAL_MODEL_NAME = "com.belmemex.models.personal";
	
	/**
	 * Name of the system property that specifies the Belmemex runtime directory
	 */
	public static final String APP_RUNTIME_DIR = "app.runtime.dir";
	
      /**
      * Start part of the key in file of the properties for  ObjectManagerFactory
      */
     public static final String DB_PROPERTIES_PREFIX = "ObjectManagerFactory";

	/**
	 * Name of the folder, inside the database folder, that holds
	 *   the binary object content.
	 */
	private static final String BINARIES_FOLDER = "binaries"; 
	
	/**
	 * Default name of the Derby DB that stores personal data.
	 */
	public static final String DB_DEFAULT_PERSPATH = "personal";
	
	/**
	 * Default path to folder with Derby DB that stores
	 *   databases of all global spaces.
	 */
	public static final String DB_DEFAULT_PATH = "data";

	
	/**
	 * Name of the runtime property for paltform name (Derby, MySQL...)
	 */
	public static final String DB_PROPERTIES_PLATFORM = "database.platform";
	
	/**
	 * Name of the runtime property for JDBC Sub protocol 
	 *   (ie: "derby")
	 */
	public static final String DB_PROPERTIES_JDBCSUBPROTOCOL = "database.JDBCSubprotocol";

	/**
	 * Name of the runtime property for Platform-specific DB driver name 
	 */
	public static final String DB_PROPERTIES_DRIVER = "database.driver";
	
	/**
	 * Name of the runtime property for Protocol part of the JDBC connection line
	 *   (ie: jdbc:derby:)
	*/
	public static final String DB_PROPERTIES_PROTOCOL = "database.protocol";
	
	/**
	 * Name of the runtime property for objects DB password
	 */
	public static final String DB_PROPERTIES_OBJECTS_PASSWORD = "database.objects.password";
	
	/**
	 * Name of the runtime property for objects DB user name
	 */
	public static final String DB_PROPERTIES_OBJECTS_USER   = "database.objects.userName";
	
	/**
	 * Name of the runtime property for objects DB location
	 */
	public static final String DB_PROPERTIES_OBJECTS_LOCATION = "database.objects.location";
	
	/**
	 * Name of the runtime property for personal DB password
	 */
	public static final String DB_PROPERTIES_PERSONAL_PASSWORD = "database.personal.password";

	/**
	 * Name of the runtime property for personal DB user name
	 */
	public static final String DB_PROPERTIES_PERSONAL_USER   = "database.personal.userName";

	/**
	 * Name of the runtime property for personal DB location
	 */
	public static final String DB_PROPERTIES_PERSONAL_LOCATION = "database.personal.location";
	
	/**
	 * Name of the dynamic space that stores the personal data.
	 */
	private static final String PERSONAL_DS_NAME = "personal";
	
	/**
	 * Filled once by the static initializer below. It holds the normalized locations, the decoded
	 * passwords and the driver settings, keyed by the DB_PROPERTIES_* names.
	 */
	private static HashMap dbproperties = null;
	
	static {
		// Reads the keys under the ObjectManagerFactory prefix. The runtime directory comes from
		// that file first, then from the app.runtime.dir system property. Class loading fails with
		// IllegalArgumentException when neither gives one.
		ClassProperties cp = ClassProperties.getClassProperties(
				ObjectManagerFactory.class,
				DB_PROPERTIES_PREFIX,
				true);
		File contextDir = null;
		String runtimeDir;
		// When no properties were found, the working directory is used as the runtime directory.
		if (cp.isEmpty()) {
			 cp = ClassProperties.getClassProperties(
					ObjectManagerFactory.class,
					DB_PROPERTIES_PREFIX,
					true);
			runtimeDir = System.getProperty("user.dir");
		}
		else {
			runtimeDir = cp.getProperty(APP_RUNTIME_DIR);
		}
		if (runtimeDir == null) {
			runtimeDir = System.getProperty(APP_RUNTIME_DIR);
		}
		if(runtimeDir == null) {
			throw new IllegalArgumentException(
				"Argument defaultInstancePath is null!");
		}
		// Normalize the Personal storage path
		String personalPath;
		// The personal location is mandatory: a missing or empty value aborts class
		// initialization.
		String path = cp.getProperty(DB_PROPERTIES_PERSONAL_LOCATION);
		if (path == null || "".equals(path)) {
			throw new IllegalArgumentException(
					"Argument database.personal.location can not be null or empty!");
		}
		if(path == null || path.equals("")) {
			personalPath = runtimeDir + File.separator +
				DB_DEFAULT_PATH +
				File.separator +
				PERSONAL_DS_NAME;	
		} else if(path.charAt(0) == '/') {
			// A location starting with '/' is taken relative to the runtime directory. For
			// example, runtime dir C:\app and '/data/personal' give C:\app\data\personal on
			// Windows. Any other value is used as given, with '/' turned into the platform
			// separator.
			personalPath = runtimeDir +
				path.replace('/', File.separatorChar);
		} else {
			personalPath = path.replace('/', File.separatorChar);
		}
		// Normalize the Objects storage path
		String objectsDefaultPath;
		// Same rules as the personal location, for the folder that holds the global space
		// databases.
		String path1 = cp.getProperty(DB_PROPERTIES_OBJECTS_LOCATION);
		if (path1 == null || "".equals(path1)) {
			throw new IllegalArgumentException(
					"Argument database.objects.location can not be null or empty!");
		}
		if(path1 == null || path1.equals("")) {
			objectsDefaultPath = runtimeDir + File.separator +
				DB_DEFAULT_PATH;
		} else if(path1.charAt(0) == '/') {
			objectsDefaultPath = runtimeDir +
				path1.replace('/', File.separatorChar);
		} else {
			objectsDefaultPath = path1.replace('/', File.separatorChar);
		}
		dbproperties = new HashMap();
		// Collapses the doubled slash left by joining. For example, runtime dir '/opt/app/' plus
		// '/data' gives '/opt/app//data', stored as '/opt/app/data'.
		dbproperties.put(DB_PROPERTIES_PERSONAL_LOCATION, StringUtilities.replace(personalPath, "//", "/"));
		dbproperties.put(DB_PROPERTIES_PERSONAL_USER, cp.getProperty(DB_PROPERTIES_PERSONAL_USER));
	    String pass = cp.getProperty(DB_PROPERTIES_PERSONAL_PASSWORD);
	    // Passwords are kept encoded in the properties and decoded once here, so callers always
	    // get the decoded value.
	    dbproperties.put(DB_PROPERTIES_PERSONAL_PASSWORD, com.belmemex.core.util.EncodeUtilities.decode(pass));
		dbproperties.put(DB_PROPERTIES_OBJECTS_LOCATION, StringUtilities.replace(objectsDefaultPath, "//", "/"));
		dbproperties.put(DB_PROPERTIES_OBJECTS_USER, cp.getProperty(DB_PROPERTIES_OBJECTS_USER));
		pass = cp.getProperty(DB_PROPERTIES_OBJECTS_PASSWORD);
	    dbproperties.put(DB_PROPERTIES_OBJECTS_PASSWORD, com.belmemex.core.util.EncodeUtilities.decode(pass));
		dbproperties.put(DB_PROPERTIES_DRIVER, cp.getProperty(DB_PROPERTIES_DRIVER));
		dbproperties.put(DB_PROPERTIES_PROTOCOL, cp.getProperty(DB_PROPERTIES_PROTOCOL));
		dbproperties.put(DB_PROPERTIES_JDBCSUBPROTOCOL, cp.getProperty(DB_PROPERTIES_JDBCSUBPROTOCOL));
		dbproperties.put(DB_PROPERTIES_PLATFORM, cp.getProperty(DB_PROPERTIES_PLATFORM));
	}
	
	/**
	 * Returns the shared map itself, so a change made by a caller is seen by every later lookup.
	 */
	public static HashMap getDbProperties() {
		return dbproperties;
	}

	/**
	 * Holds the singleton instance of the object
	 * 
	 */
	private static ObjectManagerFactory instance;

	/**
	 * This constructor is private because of singleton pattern. 
	 */
	private ObjectManagerFactory() {
	}
	/**
	 * Returns singleton instance of the object
	 * 
	 * @return singleton instance of the object
	 */
	public static synchronized ObjectManagerFactory getInstance() {
		if (instance == null) {
			instance = new ObjectManagerFactory();
		}
		return instance;
	}

	/**
	 * Constructs new {@link IObjectManager} instance for the model with
	 * the provided name and the provided data source.
	 * Creates the database if the binaries folder does not exist yet.
	 * 
	 * @param modelName - name of the model 
	 * for which IObjectManager is needed
	 * @param databaseName - the location of the data source.
	 * @param userName - the optional parameter that specifies a username
	 *         which is used to connect the user to the storage data source. 
	 *         This parameter can be null, it is treated as empty.
	 * @param password - the optional parameter that specifies a password
	 *         which is used to connect to the storage data source.  
	 *         This parameter can be null, it is treated as empty.
	 * @param binariesFolder - the location of the binaries folder.
	 * @param cl - class loader that the IObjectManager should use.
	 * @return IObjectManager instance for the provided parameters.
	 */
	public IObjectManager createObjectManager(String modelName, String databaseName,
			String userName, String password, File binariesFolder, ClassLoader cl) {
		// Nulls become empty strings before they reach the object manager and database creation.
		if (userName == null) {
			userName = "";
		}
		if (password == null) {
			password = "";
		}
        IObjectManager impl = ObjectManagerImpl.creatObjectManager(
        		modelName, databaseName, userName, password, binariesFolder, cl);
        // A missing binaries folder marks a database that was never created. Database creation
        // makes the folder only after the schema update succeeds.
        if(!binariesFolder.exists()) {
        	createGlobalSpaceDatabase(impl, databaseName, userName, password);
        }
		return impl;
	}
	
	/**
	 * Creates IObjectManager instance using Delivery package of this
	 * GlobalSpaceInfo instance.
	 * 
	 * @param info - A GlobalSpaceInfo object that provides info
	 * 				 about global space needed by IObjectManager.
	 * @param cl - Classloader that should IObjectManager use; if null,
	 *            a BMClassLoader over the deployment package with the TCCL
	 *            as parent is used.
	 * 
	 * @return IObjectManager instance for the global space
	 */
	public IObjectManager createObjectManager(GlobalSpaceInfo info, ClassLoader cl) {
		ClassLoader classLoader = cl;
		if(cl == null) {
			classLoader = new BMClassLoader(
					info.getDeploymentPackage(),
					Thread.currentThread().getContextClassLoader());
		}
		return createObjectManager(info.getModelName(), info.getDatabaseName(), info.getDatabaseUser(),
				info.getDatabasePass(), getBinariesFolder(info.getDatabaseName()), classLoader);
	}
	
	/**
	 * Builds the personal connection on the first call and caches it. Synchronized so that
	 * concurrent first callers share one connection.
	 */
	public synchronized IConnection getPersonalConnection() {
		if (personalConnection == null) {
			String databaseName = (String) getDbProperties().get(DB_PROPERTIES_PERSONAL_LOCATION);
			String userName = (String) getDbProperties().get(DB_PROPERTIES_PERSONAL_USER);
			String password = (String) getDbProperties().get(DB_PROPERTIES_PERSONAL_PASSWORD);
			IObjectManager om = createObjectManager(PERSONAL_MODEL_NAME, 
					databaseName, userName, password,
					getBinariesFolder(databaseName), Thread.currentThread().getContextClassLoader());
			Collection collection = null;
			// Reading the dynamic spaces fails while the personal schema does not exist. The
			// schema is then created and the read retried once; a second failure propagates.
			try {
				collection = om.getDynamicSpaces();
			}
			catch (Exception e) {
				createPersonalDb(om);
				collection  = om.getDynamicSpaces();
			}
			// A fresh personal database has no dynamic space. The personal one is added and the
			// binary mapping table is indexed over plain JDBC. SQL errors here are only printed
			// and do not stop the connection.
			if (collection.size() == 0) {
				om.addDynamicSpace(PERSONAL_DS_NAME, "", null);
				    Connection conn = null;
					try {
						conn = DriverManager.getConnection("jdbc:derby:" + databaseName,
						        userName, password);
						PreparedStatement preparedStatement = conn.prepareStatement("CREATE INDEX IDX_402881281a00d54b011a00dfe29600e3 ON ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111(ia_8ae48aaffc3a4ebf00fc3a4f49999112)");
						preparedStatement.execute();
						preparedStatement.close();
						preparedStatement = conn.prepareStatement("CREATE INDEX IDX_402881281a00d54b011a00dfe29600e4 ON ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111(ia_8ae48aaffc3a4ebf00fc3a4f49999113)");
						preparedStatement.execute();
						preparedStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							try {
								conn.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
			}
			final DynamicSpace ds = om.getDynamicSpace(PERSONAL_DS_NAME);
			try {
				personalConnection = om.getConnection(userName, password, ds);
			}
			catch(UserNotFoundException e) {
				// An unknown user means a first start. The user is registered in the personal
				// space, and an Account with one current Computer is created for it.
				ds.addUser(userName,password);
				personalConnection = om.getConnection(userName, password, ds);
				Account accountVO = Account.newAccountInstance(personalConnection);
				// The account id and peer id reuse the generated object ids.
				accountVO.setAccountId(accountVO.getId().toString());
				accountVO.setFullName(System.getProperty("user.name"));
				Computer compurerVO = Computer.newComputerInstance(personalConnection);
				compurerVO.setIsCurrent(new Boolean(true));
				compurerVO.setName("localhost");
				compurerVO.setPeerId(compurerVO.getId().toString());
				accountVO.addComputerByAccountComputers(compurerVO);
				accountVO.setBelmemexName(System.getProperty("user.belmemex.name"));
				accountVO.store();
				compurerVO.store();
			}
			// Runs on every first connection in the process, for new and existing databases alike.
			BinaryMappingHelper.updateBinaryFolder(getBinariesFolder(databaseName), personalConnection);
		}
		return personalConnection;
	}

	/**
	 * Binaries live in a 'binaries' subfolder of the database folder; for example, data/personal
	 * gives data/personal/binaries.
	 */
	private File getBinariesFolder(String databaseName) {
		File dbDir = new File (databaseName);
		return new File (dbDir, BINARIES_FOLDER);
	}
	
	/**
	 * Creates the personal schema from the model's repository descriptor. Failures are only
	 * logged, so the caller's retried getDynamicSpaces is what then throws.
	 */
	private void createPersonalDb(IObjectManager om) {
		  IRepositoryDescriptor descriptor = om.getRepositoryDescriptor();
		  String databaseName = (String) getDbProperties().get(DB_PROPERTIES_PERSONAL_LOCATION);
		  String userName = (String) getDbProperties().get(DB_PROPERTIES_PERSONAL_USER);
		  String password = (String) getDbProperties().get(DB_PROPERTIES_PERSONAL_PASSWORD);
		  String platform = (String) getDbProperties().get(DB_PROPERTIES_PLATFORM);
		  try {
			  
			  DbUpdater updater = new DbUpdater(DbKind.getKindConstant(platform), "", databaseName, userName, password);
			  updater.analyze(descriptor);
			  updater.update();
			  // Made last, so the folder exists only after a successful update.
			  getBinariesFolder(databaseName).mkdir();
		  }
		  catch(Exception e) {
			  log.error("Unable to create personal database", e);
		  }
	}
	
	/**
	 * Creates a global space schema with its own credentials. On error the failure is logged and
	 * no binaries folder is made, so the next createObjectManager for it tries again.
	 */
	public void createGlobalSpaceDatabase(IObjectManager om,
			String databaseName, String userName, String password) {
		IRepositoryDescriptor descriptor = om.getRepositoryDescriptor();
		 String platform = (String) getDbProperties().get(DB_PROPERTIES_PLATFORM);
		  try {
			  DbUpdater updater = new DbUpdater(DbKind.getKindConstant(platform), "", databaseName, userName, password);
			  updater.analyze(descriptor);
			  updater.update();
			  getBinariesFolder(databaseName).mkdir();
		  }
		  catch(Exception e) {
			  log.error("Unable to create database: " + databaseName, e);
		  }		
	}
	
	/**
	 * Kill the Derby database on the filesystem
	 * 
	 * @param info -  A GlobalSpaceInfo object that provides info
	 * 				 about the global space.
	 */
	public void dropDatabase(GlobalSpaceInfo info){
		// Deletes the whole database folder, binaries included; nothing happens when it is absent.
		File f = new File (info.getDatabaseName());
		
		if (f.exists()) {
			FileUtils.deleteDirs(f);
		}
	}	
	
	/**
	 * Set once by getPersonalConnection under the instance lock.
	 */
	private IConnection personalConnection;

}
