/*
 * Counts workplace operations by string key and reports them, together with live totals over all
 * spaces, through a console dump listener. A single lazily created instance loads its WPStatistic
 * counters from the Personal database into a sorted map. It increments them through operate while
 * gathering is on, and writes them back to the database on each dump or locally on shutdown. The
 * on/off flag lives in the same map under an internal key. The gathering start and stop times are
 * kept as PersonalSpaceOption entries holding millisecond strings. A missing start time is read as
 * the epoch date, which the code treats as "not recorded".
 */
package com.belmemex.workplace.services;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.PersonalSpaceOption;
import com.belmemex.models.personal.WPStatistic;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.ui.console.ConsoleView;
import com.belmemex.workplace.ui.console.IDumpListener;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;

/**
 * <code>WPStatisticService</code> gathers statistic of use Workplace.
 * 
 */

public class WPStatisticService  {
    
    // By default statistic gathering enabled.
    private final static boolean statisticGatheringDefault = true;  
            
    // Prefix of internal statistic keys, which are excluded from the dump.
    private final static String INTERNAL_KEY_PREFIX = "_s_";
    
    // Key of the internal statistic that holds the gathering state.
    private final static String _S_STATISTIC_GATHERING_STARTED = 
           INTERNAL_KEY_PREFIX + "Gathering statistic started";
    
    // Keys for internal options, that are stored in PSO.
    private final static String STATISTIC_GATHERING_START_TIME = "Gathering statistic start time";
    /**
     * Written only when gathering is switched off while it is running, so it can be older than the
     * start time after a restart.
     */
    private final static String STATISTIC_GATHERING_STOP_TIME  = "Gathering statistic stop time";
    
    
    // Workplace Operations
    public final static String ASSIGN_OBJECT_TO_FOLDER          = "Assign object to folder";
    public final static String CHANGE_PERMISSIONS               = "Change permissions";
    public final static String DEPLOY_BUSINESS_MODEL            = "Deploy business model";
    public final static String INVITE_USER                =         "Invite user";
    public final static String JOIN_DYNAMIC_SPACE               = "Join dynamic space";
    public final static String POST_DISCUSSION_MESSAGE          = "Post discussion message";
    public final static String SET_BUSY                         = "Set busy";
    public final static String SET_OFFLINE                      = "Set offline";
    public final static String SET_ONLINE                       = "Set online";
    public final static String SEND_USER_NOTIFICATION           = "Send user notification";
    public final static String WORKPLACE_STARTUP                = "Workplace startup";
    public final static String WORKPLACE_SHUTDOWN               = "Workplace shutdown";
    public final static String CREATE_RELATION                  = "Create relation";
    /**
     * These four end in a space because operate(String, String) appends the object type directly,
     * e.g. "Create " + "folder" gives the key "Create folder".
     */
    public final static String OBJECT_CREATE                    = "Create ";
    public final static String OBJECT_DELETE                    = "Delete ";
    public final static String OBJECT_OPEN                      = "Open ";
    public final static String OBJECT_CHANGE                    = "Change ";
    /**
     * When passed as the objectType of operate(String, String), these form keys such as "Delete
     * dynamic space".
     */
    public final static String GLOBAL_SPACE_NAME                = "global space";
    public final static String DYNAMIC_SPACE_NAME               = "dynamic space";
    public final static String FOLDER_NAME                      = "folder";
    
    // Standalone Activities 
    public final static String CURRENT_TOTAL_NUMBER_OF_GSES   = "Current total number of GSes";
    public final static String CURRENT_TOTAL_NUMBER_OF_DSES   = "Current total number of DSes";
    public final static String CURRENT_TOTAL_NUMBER_OF_FOLDERS_IN_ALL_DSES   = "Current total number of Folders in all DSes";
    public final static String CURRENT_TOTAL_NUMBER_OF_MEMBERS_IN_ALL_DSES   = "Current total number of members in all DSes";
    public final static String CURRENT_TOTAL_NUMBER_OF_BUSINESS_OBJECTS   = "Current total number of business objects";
    /**
     * Despite the name, the dump shows this in bytes when the total is under 1000.
     */
    public final static String CURRENT_TOTAL_SIZE_IN_KB_OF_ALL_DSES   = "Current total size of all DSes";
    
    
    /**
     * Null until the first getInstance call and again after shutdown.
     */
    private static  WPStatisticService service;
    
    /**
     * TreeMap from statistic key to WPStatistic, so the dump lists counters in key order; it also
     * holds the internal "_s_" flag entry.
     */
    private Map mapStatistics;
    
    // Connection for workplace with local Personal database.
    private IConnection connection; 
    
    // Provides the statistic dump for the console.
    private IDumpListener listener = new IDumpListener() {        
        public String getName() { return "WPStatisticService"; }       
        // Gets the dump text by first persisting every counter, then writing the gathering period,
        // the stored counters and freshly computed space totals, one tab-indented "name: value"
        // line each.
        public StringBuffer getDump() {
            
            // Force statistic saving.
            store();
            
            StringBuffer dump = new StringBuffer();    
            
            // Reports gathering statistic start time
            Date dateStart = getGatheringStatisticTime(STATISTIC_GATHERING_START_TIME);
            // The epoch date is returned when no start option exists, so the period line is left
            // out in that case.
            if(dateStart.compareTo(new Date(0)) != 0) {
                Date dateEnd; 
                // While gathering runs the period ends now; once stopped it ends at the recorded
                // stop time.
                if (isGatheringStarted()) {
                    dateEnd = Calendar.getInstance().getTime();
                }
                else { 
                    dateEnd = getGatheringStatisticTime(STATISTIC_GATHERING_STOP_TIME) ;
                }
                dump.append("\tWP usage activity since '").append(dateStart).
                     append("' till '").append(dateEnd).append("'\n");
            }
            
            // Reports Statistic to Dump.
            String key;            
            // Locks the outer instance, the same monitor the synchronized operate and
            // getWPStatistic use, so those calls cannot add entries to the map during this
            // iteration.
            synchronized (WPStatisticService.this) {
                for (Iterator it = mapStatistics.keySet().iterator(); it.hasNext(); ) {
                    key = (String)it.next();
                    WPStatistic statistic = (WPStatistic)mapStatistics.get(key);
                    
                    // Exclude internal options.
                    if (key.substring(0,INTERNAL_KEY_PREFIX.length()).compareTo(INTERNAL_KEY_PREFIX) == 0) {
                        continue;
                    }
                    
                    // Produces a line such as "\tCreate folder: 3".
                    dump.append('\t').append(key).append(':').append(' ').
                         append(statistic.getValue()).append('\n');
                }
            }
            
            // Produces Standalone Activities.
                
            Object[] gArray = SpacesService.getInstance().getGlobalSpaces().toArray();
            
            // CURRENT_TOTAL_NUMBER_OF_GSES
            dump.append("\t").append(CURRENT_TOTAL_NUMBER_OF_GSES).
                 append(":").append(" ").append(gArray.length).append('\n');
            
            int dynamicSpaceNumber = 0;
            int foldersNumber = 0;
            int objectsNumber = 0;            
            // Keyed by account id, so a user who is a member of several dynamic spaces is counted
            // once in the member total.
            Map membersIdsMap = new HashMap();  
            
            // Each global space adds its dynamic spaces to the count, and each dynamic space is
            // queried through its own connection for folders, business objects and users.
            for (int i = 0; i < gArray.length; i++ ) {                
                
                IGlobalSpaceAdapter gAdpater =  (IGlobalSpaceAdapter)gArray[i];
                Object[] dsArray = (gAdpater.getDynamicSpaces().toArray());
                
                // CURRENT_TOTAL_NUMBER_OF_DSES
                dynamicSpaceNumber = dynamicSpaceNumber + dsArray.length;
                
                for (int j=0; j < dsArray.length; j++) {
                    IDynamicSpaceAdapter dynamicSpace = (IDynamicSpaceAdapter)dsArray[j];
                    
                    // CURRENT_TOTAL_NUMBER_OF_FOLDERS_IN_ALL_DSES
                    foldersNumber = foldersNumber + 
                            dynamicSpace.getConnection().getCollectionByOql(Folder.class,null,null).size();
                    
                    // CURRENT_TOTAL_NUMBER_OF_BUSINESS_OBJECTS
                    objectsNumber = objectsNumber + 
                            dynamicSpace.getConnection().getCollectionByOql(BObject.class,null,null).size();
                    
                    // CURRENT_TOTAL_NUMBER_OF_MEMBERS_IN_ALL_DSES
                    Collection usersCollection = dynamicSpace.getConnection().getCollectionByOql(User.class, null, null);
                    for (Iterator it = usersCollection.iterator(); it.hasNext(); ) {
                        String uid = ((User)it.next()).getAccountId();
                        // A repeated account id just overwrites its own entry, leaving the map
                        // size unchanged.
                        membersIdsMap.put(uid,uid);
                        
                    }
                    
                }
                
            }
            
            // CURRENT_TOTAL_NUMBER_OF_DSES
            dump.append("\t").append(CURRENT_TOTAL_NUMBER_OF_DSES).
                 append(":").append(" ").append(dynamicSpaceNumber).append('\n');
            
            // CURRENT_TOTAL_NUMBER_OF_FOLDERS_IN_ALL_DSES
            dump.append("\t").append(CURRENT_TOTAL_NUMBER_OF_FOLDERS_IN_ALL_DSES).
                 append(":").append(" ").append(foldersNumber).append('\n');
            // CURRENT_TOTAL_NUMBER_OF_MEMBERS_IN_ALL_DSES
            dump.append("\t").append(CURRENT_TOTAL_NUMBER_OF_MEMBERS_IN_ALL_DSES).
                 append(":").append(" ").append(membersIdsMap.size()).append('\n');
            
            // CURRENT_TOTAL_NUMBER_OF_BUSINESS_OBJECTS
            dump.append("\t").append(CURRENT_TOTAL_NUMBER_OF_BUSINESS_OBJECTS).
                 append(":").append(" ").append(objectsNumber).append('\n');
            
            // Retrieves a size of spaces folder in the workspace.
            String spacesDirPath = Platform.getInstanceLocation().getURL().getPath();
            // Measures the "spaces" subdirectory of the platform instance location.
            File dirSpaces = new File(spacesDirPath, "spaces"); 
            
            // Sums the sizes of all files under that directory recursively.
            long dirSize = getDirSize(dirSpaces); 
            // CURRENT_TOTAL_SIZE_IN_KB_OF_ALL_DSES
            if (dirSize >= 1000) {
                // Integer division by 1000, so 2500 bytes is shown as "2 Kb"; 999 bytes takes the
                // other branch and is shown as "999 b".
                dirSize = dirSize/1000;
                dump.append("\t").append(CURRENT_TOTAL_SIZE_IN_KB_OF_ALL_DSES).
                 append(":").append(" ").append(dirSize).append(" Kb\n");
            }
            else {
                dump.append("\t").append(CURRENT_TOTAL_SIZE_IN_KB_OF_ALL_DSES).
                 append(":").append(" ").append(dirSize).append(" b\n");
            }
            
            return dump;
        }
    };
    
    /**
     * Returns the instance of WPStatisticService.
     * 
     * @return The instance of singleton.
     */
    public static synchronized WPStatisticService getInstance() {
        // Created on first request; the synchronized static method keeps two threads from building
        // separate instances.
        if (service == null) {
            service = new WPStatisticService();
        }
        return service;
    }
    
    /**
     * Shutdown the service. 
     */   
    public synchronized void shutdown() {
        // Counters are saved locally before the reference is dropped; the next getInstance builds
        // a new instance that reloads them from the database.
        storeLocally();
        service = null;
    }
    
    /**
     * The order matters: the connection must be set before restore reads through it, and restore
     * must run before the flag check so a stored flag takes precedence over the default.
     */
    public WPStatisticService() {
        mapStatistics = new TreeMap();
        
        // Adds a listener that provides the statistic dump.
        ConsoleView.addDumpListener(listener);
        
        // Gets connection with Personal db.
        connection = Personal.getConnection();
        // Loads saved counters before the flag check below.
        restore();
        
       
        // First run only: with no stored flag, gathering is switched on by default, which also
        // records a start time.
        if (!mapStatistics.containsKey(_S_STATISTIC_GATHERING_STARTED)) {
            // One time initialization.
            setGatheringStarted(statisticGatheringDefault);
        }       
        // Covers a stored "started" flag whose start time option is missing, e.g. after that
        // option alone was deleted, by recording now as the start.
        if (isGatheringStarted() &&
                getGatheringStatisticTime(STATISTIC_GATHERING_START_TIME).
                    compareTo(new Date(0)) == 0) {
            
            Date dateStart = Calendar.getInstance().getTime();            
            setGatheringStatisticTime(STATISTIC_GATHERING_START_TIME, dateStart);
        }
    }
    
    // Restore WPStatistic data from Personal db
    private void restore() {
        // Emptied first so entries absent from the database do not survive a reload.
        mapStatistics.clear();
        
        Collection collection = connection.getCollectionByOql(WPStatistic.class, null, null);       
        for (Iterator it = collection.iterator(); it.hasNext(); ) {
            WPStatistic statistic = (WPStatistic)it.next();
            // If the database holds two statistics with the same key, the one iterated last wins.
            mapStatistics.put(statistic.getKey(), statistic);
        }
    }
    
    // Store WPStatistic data to db.
    private synchronized void store() {
        // Persists every entry, including the internal gathering flag.
        for (Iterator it = mapStatistics.values().iterator(); it.hasNext(); ) {
            ((WPStatistic)it.next()).store();
        }
    }
    
    // Store WPStatistic data locally.
    private void storeLocally() {
        for (Iterator it = mapStatistics.values().iterator(); it.hasNext(); ) {
            ((WPStatistic)it.next()).storeLocally();
        }    
    }
    
    /**
     * Clear all statistic data.
     */
    public void clear() {
        // Deletes every stored counter, clears the in-memory map and removes both time options. As
        // a result, the next isGatheringStarted call recreates the flag with the default value and
        // records a new start time.
        Collection collection = connection.getCollectionByOql(WPStatistic.class, null, null);
        if (collection != null && collection.size() > 0) {
            Iterator i = collection.iterator();
            while (i.hasNext()) {
                connection.delete((IObject)i.next());
            }
        }
        // Once the map is cleared, the flag entry is gone too, which triggers the one-time
        // initialization again on the next check.
        mapStatistics.clear();
        
        collection = connection.getCollectionByOql(PersonalSpaceOption.class, "key=$1",
                new Object[] { STATISTIC_GATHERING_START_TIME } );
        if (collection != null && collection.size() > 0) {
            Iterator i = collection.iterator();
            while (i.hasNext()) {
                connection.delete((IObject)i.next());
            }
        }
        
        collection = connection.getCollectionByOql(PersonalSpaceOption.class, "key=$1",
                new Object[] { STATISTIC_GATHERING_STOP_TIME } );
        if (collection != null && collection.size() > 0) {
            Iterator i = collection.iterator();
            while (i.hasNext()) {
                connection.delete((IObject)i.next());
            }
        }
    }
    
    /**
     * Each time identifying parameters occur registers one occurrence, 
     * even if results will be absolutely the same.
     * 
     * @param operation - The operation name of statistic.
     * @param objectType - The object type of operation. 
     */
    public synchronized void operate(String operation, String objectType) {
       
        // Counts only when gathering statistic is started.
        if ( !isGatheringStarted() ) { return; }
        
        // For example, operation "Open " with objectType "folder" counts under "Open folder". With
        // a null or empty objectType nothing is counted at all.
        String key = operation;   
    
        if ( objectType != null && !objectType.equals("") ) {
            key = key + objectType;
            operate(key);
        }
    }//operate()
    
    
    /**
     * Each time identifying parameters occur registers one occurrence, 
     * even if results will be absolutely the same.
     * @param key - The key of statistic.
     */
    public synchronized void operate(String key) { 
        
        // Counts only when gathering statistic is started.
        if ( !isGatheringStarted() ) { return; }
                
        // A key seen for the first time gets a new statistic at 0, so its first call leaves it at
        // 1.
        WPStatistic statistic = getWPStatistic(key);
        int value = statistic.getValue().intValue();
        statistic.setValue(new Integer(++value));        
    }//operate()
    
    /**
     * Returns whether Statistic gathering is Started.
     * 
     * @return Returns whether Statistic gathering is Started. 
     */
    public boolean isGatheringStarted() {
    
        // One time initialization.
        if (!mapStatistics.containsKey(_S_STATISTIC_GATHERING_STARTED)) {
            // Creates the flag with the default when it is missing, so the lookup below always
            // finds an entry.
            setGatheringStarted(statisticGatheringDefault);
        }
        
        int value = ((WPStatistic)mapStatistics.get(_S_STATISTIC_GATHERING_STARTED)).getValue().intValue();
        // Any non-zero stored value means gathering is on; setGatheringStarted writes only 1 or 0.
        return (value == 0) ? false :true;
    }
    
    /**
     * Sets new state of Statistic gathering.
     * 
     * @param start indicates the state: start or stop.
     */
    public synchronized void setGatheringStarted(boolean start) {
        
        // Identifies a statistic gathering start date.
        if (start && 
            getGatheringStatisticTime(STATISTIC_GATHERING_START_TIME).compareTo(new Date(0)) == 0){
                
            // The start time is recorded only when none exists yet, so stopping and restarting
            // keeps the original start.
            Date dateStart = Calendar.getInstance().getTime();            
            setGatheringStatisticTime(STATISTIC_GATHERING_START_TIME,dateStart);
        }        
        // Identifies a statistic gathering end date.
        if (!start && isGatheringStarted()) {
            
            // A stop time is recorded only on a real transition from running to stopped; stopping
            // twice keeps the first stop time.
            Date dateEnd = Calendar.getInstance().getTime();            
            setGatheringStatisticTime(STATISTIC_GATHERING_STOP_TIME,dateEnd);
        }
        
        // The flag is written last because the checks above read its previous value.
        getWPStatistic(_S_STATISTIC_GATHERING_STARTED).
                setValue(start ? new Integer(1) : new Integer(0) );
    }
    
    
    // Search in inner structure of data with given key, 
    // or creates new, otherwise.
    private synchronized WPStatistic getWPStatistic(String key) {
        WPStatistic statistic;
        
        if (!mapStatistics.containsKey(key)) {
            // A missing key gets a new statistic bound to the Personal connection, with value 0,
            // and is added to the map so later calls reuse it.
            statistic = WPStatistic.newWPStatisticInstance(connection);
            statistic.setKey(key);
            statistic.setValue(new Integer(0));
            mapStatistics.put(key, statistic);
        }
        else {
            statistic = (WPStatistic)mapStatistics.get(key);
        }
        
        return statistic;
    }
     
    // Returns statistic gathering start or stop time stored in Personal db.
    private Date getGatheringStatisticTime(String key) {
        
        Date date;        
        PersonalSpaceOption  pso = getPersonalSpaceOption(key);  
        if( pso == null ) {
            // The epoch date serves as the "no time recorded" marker that the callers compare
            // against.
            return new Date(0);
        }        
        
        // The option value is the decimal millisecond string written by setGatheringStatisticTime;
        // a non-numeric value would make this constructor throw NumberFormatException.
        Long longValueObj = new Long(pso.getValue());
        long longValue = longValueObj.longValue();
        
        date = new Date( longValue );
        
        return date;
    }
    
    // Stores statistic gathering start or stop time in Personal db.
    private synchronized void setGatheringStatisticTime(String key, Date date) {
        
        PersonalSpaceOption  pso = getPersonalSpaceOption(key);
        if (pso == null) {
            // A missing option is created for this key; an existing one is overwritten with the
            // new time.
            pso = PersonalSpaceOption.newDynamicSpaceOptionInstance(connection);
            pso.setKey(key);
            pso.setKey(key);
        }
        // Stored as milliseconds since the epoch in decimal text, the format
        // getGatheringStatisticTime parses back.
        pso.setValue(new Long(date.getTime()).toString());
        pso.store();
    }
    
    // Returns PersonalSpaceOption from Personal db, or null if no such option.
    private PersonalSpaceOption getPersonalSpaceOption(String key) {
        Collection collection = connection.getCollectionByOql(PersonalSpaceOption.class, "key=$1",
                new Object[] { key });
        
        // Null is returned for both a null result and an empty one.
        if ( collection == null || collection.size() <= 0) {
            return null;
        }
        
        // When several options share the key, the first one in the collection's order is used.
        return (PersonalSpaceOption)collection.toArray()[0];
    }
    
    // Returns a Dir size.
    private long getDirSize(File dir) {
        // A plain file contributes its length; for a missing path File.length() returns 0.
        if(!dir.isDirectory()) {
              return dir.length();
        }
        long size = 0;
        // Each child is sized recursively, so the result is the total file bytes of the whole
        // subtree.
        for(int i=0; i < dir.listFiles().length; i++) {
              size += getDirSize(dir.listFiles()[i]);
        }
        
        return size;
    }
}
