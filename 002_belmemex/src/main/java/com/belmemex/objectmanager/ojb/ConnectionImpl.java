/*
 * Runs a database connection over Apache OJB persistence brokers. It resolves the session language
 * and user, runs OQL and dataset queries, creates, stores, resets and deletes objects, and
 * replicates changes through an optional changes-aware connector. Every storage operation opens a
 * fresh broker with createBroker and closes it with releaseBroker in a finally block, so no broker
 * outlives a call. Stores and deletes notify per-class change listeners before and after the
 * database transaction, walking each class descriptor up through its parents, and record the
 * change through BLLayer. When a connector is registered, each change becomes an ObjectDataPacket
 * that is serialised to a temporary file and handed to the connector, on a pool thread or on the
 * caller's thread, and incoming packets arrive through processData. Once close has run, every
 * operation that calls checkConnectionStatus throws ConnectionClosedException.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.changelogs.bl.BLLayer;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.AObjectVO;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.ConnectionClosedException;
import com.belmemex.objectmanager.DataSendException;
import com.belmemex.objectmanager.DatasetIterator;
import com.belmemex.objectmanager.DatasetQuery;
import com.belmemex.objectmanager.IChangesAwareConnector;
import com.belmemex.objectmanager.IChangesReceiver;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.objectmanager.IStringResourceFactory;
import com.belmemex.objectmanager.IncorrectPasswordException;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.objectmanager.OqlQuery;
import com.belmemex.objectmanager.RelatedNotFoundException;
import com.belmemex.objectmanager.UserNotFoundException;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ojb.broker.Identity;
import org.apache.ojb.broker.PBLifeCycleEvent;
import org.apache.ojb.broker.PBLifeCycleListener;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.PersistenceBrokerException;
import org.apache.ojb.broker.PersistenceBrokerFactory;
import org.apache.ojb.broker.metadata.MetadataManager;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;

/**
 * Acts as the connection, as an OJB broker life-cycle listener that keeps value-object flags in
 * step with the database, and as the receiver of replicated packets from the connector.
 */
class ConnectionImpl implements IConnection, PBLifeCycleListener,
        IChangesReceiver {
    private final static Log logger = LogService.getLog(ConnectionImpl.class);

    private ObjectManagerImpl objectManager;
    private DynamicSpace dynamicSpace;

    private User user;
    private ILanguageDescriptor lang;

    /**
     * Created on the first call to getPermissionManager.
     */
    private IPermissionManager pm;
    /**
     * Listeners per class descriptor. The map is guarded by its own monitor, and each set is a
     * synchronized set so it can be copied while notifying.
     */
    private Map<IClassDescriptor, Set<IObjectChangeListener>> changeListenerMap = new HashMap<IClassDescriptor, Set<IObjectChangeListener>>();

    private IStringResourceFactory resourceFactory;

    /**
     * Null when no connector is registered; doPrepareData then yields no packet, so stores and
     * deletes stay local.
     */
    private IChangesAwareConnector connector;
    /**
     * Starts true and is set false only at the end of close; checkConnectionStatus and both
     * listener loops read it.
     */
    private boolean isOpened = true;


    /**
     * Resolves the language first. Then, only when both a dynamic space and a login name are
     * given, it looks up the user by loginName, checks the password and reloads the dynamic space;
     * without either of them, user stays null.
     */
    public ConnectionImpl(ObjectManagerImpl objectManager, DynamicSpace ds,
            String loginName, String lang, String password) {
        synchronized (this) {
            this.objectManager = objectManager;
            this.dynamicSpace = ds;

            // -- create resource manager
            this.resourceFactory = new ResourceFactory(this);

            // -- create language from parameter
            if (lang != null) {
                // An unknown language code fails the whole construction instead of falling back to
                // the default language.
                this.lang = getRepositoryDescriptor().getLanguage(lang);
                if (this.lang == null)
                    throw new OmRuntimeException(
                            "connection.create.exception.langnotsupported",
                            null, new Object[] {
                                    getRepositoryDescriptor().getName(), lang });
            } else {
                // -- create default language
                this.lang = getRepositoryDescriptor().getDefaultLanguage();
            }

            // -- get a user
            if (dynamicSpace != null && loginName != null) {
                // This query runs during construction; it works because isOpened already starts
                // true and the language has just been resolved.
                Collection users = getCollectionByOql(
                        getRepositoryDescriptor().getClassDescriptor(
                                User.class), "loginName = $1",
                        new Object[] { loginName });
                // No matching user fails the connection, with the login name as message argument.
                if (users.size() == 0) {
                    throw new UserNotFoundException(
                            "connection.create.exception.nouser", null,
                            new Object[] { loginName });
                }

                // If several users share the login name, the first one in query order is taken.
                user = (User) users.iterator().next();

                boolean verified = true;
                // Password rule: a null or blank stored password accepts only a null or blank
                // supplied one, such as "" or "  ". Otherwise the supplied password must equal the
                // stored one exactly, so a null supplied password fails against stored "abc".
                if (user.getPassword() == null
                        || user.getPassword().trim().length() == 0) {
                    if (password != null && password.trim().length() != 0)
                        verified = false;
                } else if (user.getPassword() == null
                        || !user.getPassword().equals(password))
                    verified = false;

                if (!verified) {
                    throw new IncorrectPasswordException();
                }

                // -- update dynamicSpace with recent data
                this.dynamicSpace = (DynamicSpace) getByObjectId(ds.getId());

                // The passed dynamic space has been replaced by a fresh read of the same id, so
                // later sharing uses the current database state; a missing row ends construction.
                if (this.dynamicSpace == null) {
                    throw new OmRuntimeException(
                            "Invlid dynamic space passed to create connection");
                }
            }
        }
    }

    /**
     * Creates a PersistenceBroker for the object manager's PB key and
     * registers this connection as its life cycle listener.
     */
    PersistenceBroker createBroker() {
        activateOjbRepository();
        PersistenceBroker broker = PersistenceBrokerFactory
                .createPersistenceBroker(this.objectManager.getPbKey());
        // As listener, this connection gets the before and after hooks below for every insert,
        // update and delete done through this broker.
        broker.addListener(this);
        return broker;
    }

    /**
     * Releases specified PersistenceBroker by calling brocker.close() method.
     */
    void releaseBroker(PersistenceBroker broker) {
        if (broker != null) {
            broker.close();
        }
    }

    void activateOjbRepository() {
        // Loading the profile sets the per-thread descriptor and the profile key proxies keep.
        MetadataManager.getInstance().loadProfile(objectManager);
    }

    /**
     * Lazily builds the permission manager on first use; storeInternally reinitialises its granted
     * operations when the connection's own user is stored.
     */
    public IPermissionManager getPermissionManager() {
        if (this.pm == null) {
            this.pm = new PermissionManagerImpl(this);
        }
        return this.pm;
    }

    public OqlQuery createOqlQuery(IClassDescriptor cd, String oql) {

        checkConnectionStatus();

        // -- cd, lang, oql
        return new OqlQueryImpl(this, cd, oql);

    }

    /**
     * Resolves the Java class to its descriptor and fails with a message key and the class name
     * when the repository does not know it. It then delegates to the descriptor overload.
     */
    public Collection getCollectionByOql(Class contextClass, String oql,
            Object[] params) {

        checkConnectionStatus();

        IClassDescriptor cd = getRepositoryDescriptor().getClassDescriptor(
                contextClass);
        if (cd == null)
            throw new OmRuntimeException(
                    "connection.query.classnotfound.exception", null,
                    new Object[] { contextClass.getName() });

        return getCollectionByOql(createOqlQuery(cd, oql), params);
    }

    public Collection getCollectionByOql(IClassDescriptor cd, String oql,
            Object[] params) {

        checkConnectionStatus();

        return getCollectionByOql(createOqlQuery(cd, oql), params);
    }

    /**
     * All collection overloads end here; the query object runs the OQL with the positional
     * parameters ($1, $2, ...).
     */
    public Collection getCollectionByOql(OqlQuery query, Object[] params) {

        checkConnectionStatus();

        return query.queryCollection(params);
    }

    /**
     * Iterator counterpart of getCollectionByOql, with the same descriptor lookup and the same
     * failure.
     */
    public Iterator getIteratorByOql(Class contextClass, String oql,
            Object[] params) {

        checkConnectionStatus();

        IClassDescriptor cd = getRepositoryDescriptor().getClassDescriptor(
                contextClass);
        if (cd == null)
            throw new OmRuntimeException(
                    "connection.query.classnotfound.exception", null,
                    new Object[] { contextClass.getName() });

        return getIteratorByOql(createOqlQuery(cd, oql), params);

    }

    public Iterator getIteratorByOql(IClassDescriptor cd, String oql,
            Object[] params) {

        checkConnectionStatus();

        return getIteratorByOql(createOqlQuery(cd, oql), params);
    }

    public Iterator getIteratorByOql(OqlQuery query, Object[] params) {

        checkConnectionStatus();

        return query.queryIterator(params);
    }

    public DatasetIterator getDatasetIteratorByOql(DatasetQuery query,
            Object[] params) {

        checkConnectionStatus();

        return query.queryDatasetIterator(params);
    }

    public DatasetQuery createDatasetQuery(IClassDescriptor cd, String oql,
            String[] columns) {

        checkConnectionStatus();

        return new DatasetQueryImpl(this, cd, oql, columns);
    }

    /**
     * Reads the value object through getByObjectIdInternally and wraps it as an IObject; callers
     * such as deleteInterally test the result for null.
     */
    public IObject getByObjectId(ObjectId objectId) {

        checkConnectionStatus();

        Object voObject = getByObjectIdInternally(objectId);
        return OjbObject.wrapValueObject(this, voObject);
    }

    /**
     * Only maps the id to its class descriptor: no database access and no open-connection check.
     */
    public IClassDescriptor getClassDescriptorByObjectId(ObjectId objectId) {

        if (objectId == null)
            throw new IllegalArgumentException();

        return getRepositoryDescriptor().getClassDescriptor(objectId);
    }

    /**
     * Builds an empty value object of the id's class, sets only its id, and asks the broker to
     * look up that identity. Any exception is logged and turned into null, which processData uses
     * to detect a missing related object.
     */
    Object getByObjectIdInternally(ObjectId objectId) {

        if (objectId == null)
            throw new IllegalArgumentException();

        IClassDescriptor cd = getRepositoryDescriptor().getClassDescriptor(
                objectId);

        if (cd == null) {
            logger.warn("Cannot find class in repository by ObjectId = "
                    + objectId);
        }

        PersistenceBroker pb = createBroker();

        try {

            // The blank instance only carries the id into the OJB Identity used for the lookup.
            Object voObject = cd.getJavaVoClass().newInstance();
            VOManipulator.setId(voObject, objectId);

            return pb.getObjectByIdentity(new Identity(voObject, pb));
        } catch (Exception exc) {
            logger.fatal("getObjectIdInternally", exc);
            return null;
        } finally {
            releaseBroker(pb);
        }
    }

    /**
     * Deletes permanently by default.
     */
    public void delete(IObject object) {

        checkConnectionStatus();

        delete(object, true);
    }

    /**
     * With premanently true, the delete packet goes to recipients (when a connector exists) before
     * the row is removed locally. With false, the object is only detached from this connection's
     * dynamic space, stored as a change and replicated as an update.
     */
    public void delete(IObject object, boolean premanently) {

        checkConnectionStatus();

        if (logger.isDebugEnabled())
            logger.debug("deleteing "
                    + object.getId()
                    + (premanently ? " premanently" : "from DS = "
                            + getDynamicSpace()));

        // object's pre delete logic, now same for premanenetly and from ds
        object.doBeforeDelete(premanently);

        if (premanently) {
            // delete from server
            sendDeleteData(object.getId());

            // sync delete, ignoring persistent
            this.deleteInterally(object.getId(), true, null);
        } else {
            // delete from ds
            VOManipulator.removeFromDynamicSpace(this.getRepositoryDescriptor(),
                    OjbObject.getValueObject(object),
                    OjbObject.getValueObject(getDynamicSpace()));

            // create update objectdatapacket, create before store locally
            ObjectDataPacket data = doPrepareData(object, ObjectDataPacket.UPDATE);
            // store locally, changes should be registered
            storeInternally(object, true);

            // send update data
            if (data != null)
                doSendData(data);
        }
    }

    /**
     * Deletes the row in its own transaction, then removes the binary files and binary mappings of
     * the object's attributes and notifies after-change listeners with change type 2. An id with
     * no object is only logged.
     */
    void deleteInterally(ObjectId objectId, boolean storedLocally,
            String conflictCreatorStoreId) {

        IObject object = getByObjectId(objectId);

        if (object == null) {
            logger.warn("Cannot get object by its ObjectID");
            return;
        }

        logger.debug(object.toString() + " deleteInternally, isStoredLocally="
                + storedLocally);

        // The conflict creator id is set on BObject instances only, and before the listeners run,
        // so they see it.
        if (conflictCreatorStoreId != null && (object instanceof BObject))
            ((BObject) object).setConflictCreatorId(conflictCreatorStoreId);

        // Before-listeners run before any broker or transaction exists, so an exception from a
        // listener stops the delete with nothing begun.
        notifyObjectBeforeChangeListeners(object, 2, storedLocally);

        PersistenceBroker pb = createBroker();
        boolean commited = false;
        // Holds the object id as text; it prefixes each binary mapping id below.
        StringBuilder builder = new StringBuilder(object.getId().toString());

        pb.beginTransaction();

        try {
            // Recording the change in BLLayer is best effort: a failure is only debug-logged and
            // the row is still deleted.
            try {
                BLLayer.getInstance().registerChangeDelete(object);
            } catch (Exception exc) {
                logger.debug("Save object Change (Delete) fails:", exc);
            }
            pb.delete(OjbObject.getValueObject(object));
            pb.commitTransaction();
            commited = true;
        } catch (RuntimeException rtExc) {
            pb.abortTransaction();

            throw rtExc;
        }

        finally {
            releaseBroker(pb);
        }

        if (commited) {
            // check the object hasn't any reference to any file system file.
            Object voObject = OjbObject.getValueObject(object);
            IAttributeDescriptor[] ads = object.getClassDescriptor()
                    .getAttributes();

            // Only attributes whose value is an OjbLongBinaryItem get file and mapping cleanup.
            for (int i = 0; i < ads.length; i++) {
                Object value = VOManipulator.getProperty(ads[i], voObject);
                if (value instanceof OjbLongBinaryItem) {
                    OjbLongBinaryItem lbi = (OjbLongBinaryItem) value;
                    File file = lbi.getStoreFile();
                    if (file != null) {
                        // A failed file delete is only logged; the mapping removal below still
                        // runs.
                        if (!file.delete())
                            logger
                                    .error("Binary delete failed: IVO|Binary|StoreFile - "
                                            + voObject.toString()
                                            + "|"
                                            + lbi.toString()
                                            + "|"
                                            + file.getAbsolutePath());
                    }
                    // The mapping id is objectId_attributeId: for example, object id abc and
                    // attribute id 5 give abc_5.
                    StringBuilder binaryId = new StringBuilder(builder)
                            .append('_').append(ads[i].getId());
                    BinaryMappingHelper.deleteBinaryMappingByBinaryId(binaryId
                            .toString());
                }
            }

            notifyObjectAfterChangeListeners(object, 2, storedLocally);
        }
    }

    /**
     * Unlike delete(object, true), this removes the row locally first and sends the delete packet
     * afterwards. An id that resolves to no object does nothing.
     */
    public void deleteByObjectId(ObjectId objectId) {

        checkConnectionStatus();

        IObject object = getByObjectId(objectId);
        if (object != null) {
            // object's pre delete locgic
            object.doBeforeDelete(true);
            // delete locally
            this.deleteInterally(objectId, true, null);
            // delete from all recipients
            sendDeleteData(objectId);
        }
    }

    public void deleteCollection(Collection objects) {

        checkConnectionStatus();

        throw new OmRuntimeException("not.implemented", null, null);
    }

    public void deleteByOql(OqlQuery oqp, Object[] params) {

        checkConnectionStatus();

        throw new OmRuntimeException("not.implemented", null, null);
    }

    public IObjectManager getObjectManager() {
        return objectManager;
    }

    public User getUser() {
        return user;
    }

    public IRepositoryDescriptor getRepositoryDescriptor() {
        return objectManager.getRepositoryDescriptor();
    }

    public void storeCollection(Collection objects) {
        throw new OmRuntimeException("not.implemented", null, null);
    }

    /**
     * Cascade storing is ignored in current implementation!
     */
    public void store(IObject object, boolean sync) {

        // An invalid object is logged and skipped before the open check, so even a closed
        // connection raises no exception here.
        if (!object.isValid()) {
            logger.error("store() Failed : object is not valid");
            return;
        }

        // After this check the order is fixed: share with the dynamic space, pick INSERT or UPDATE
        // from isPersistent, run doBeforeStore, build the packet, set the size, store locally,
        // then send. The size is set before the local store, so the stored row and the sent packet
        // carry the same value.
        checkConnectionStatus();

        // share object with dynamic space
        if (dynamicSpace != null)
            object.share(dynamicSpace);

        // update for stored objects, insert for new ones
        int changeType = object.isPersistent() ? ObjectDataPacket.UPDATE : ObjectDataPacket.INSERT;

        // object's pre store logic
        object.doBeforeStore();
        // prepare data object according to change type
        ObjectDataPacket data = doPrepareData(object, changeType);

        // set the object size from the prepared packet
        updateObjectSizeFromPacket(object, data, changeType);

        // store locally, changes should be registered
        this.storeInternally(object, true);

        // send data
        if (data != null) {
            // With sync, the send runs on the caller's thread and DataSendException reaches the
            // caller; otherwise the send is queued on the thread pool and this call returns
            // without waiting.
            if (sync)
                doSendDataSync(data);
            else
                doSendData(data);
        }
    }

    /**
     * Serialises an UPDATE packet, built with force false, into a new temp file and returns that
     * File, which the caller then owns. An I/O error deletes the partial file and returns null.
     */
    public Object getDataPacketForObject(IObject object) {
        checkConnectionStatus();

        // prepare data object create packet
        ObjectDataPacket data = doPrepareData(object, ObjectDataPacket.UPDATE, false);

        // process the object data
        File pFile = null;
        try {
            pFile = File.createTempFile("rpob", ".bin", new File(System
                    .getProperty("java.io.tmpdir")));
            // 10 KB (10240 byte) buffer, the same size SendDataWorker uses.
            ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(pFile),
                            10 * 1024));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (IOException ioExc) {
            logger.error("doSendData()", ioExc);
            if (pFile != null) {
                pFile.delete();
                pFile = null;
            }
        }

        return pFile;
    }

    /**
     * Cascade storing is ignored in current implementation!
     */
    public void store(IObject object) {
        // regular save delegates sync flag to false
        this.store(object, false);
    }

    /**
     * Synchron save using immediate transfer ojbectdatapacket
     */
    public void storeSync(IObject object) {
        this.store(object, true);
    }

    /**
     * Returns un-cached object corresponding to ObjectID of the argument
     * object
     */
    public IObject cleanObjectInCache(IObject object) {

        // Evicts the cached value object so that the OQL query below reads the row from the
        // database, giving the last stored state. storeInternally uses this as the old side of an
        // update change.
        PersistenceBroker pb = createBroker();
        try {
            pb.removeFromCache(OjbObject.getValueObject(object));
        } finally {
            releaseBroker(pb);
        }

        // Looks the id up among BObject classes and returns the first match, or null when there is
        // none.
        Iterator tmp = getIteratorByOql(BObject.class, "id = $1",
                new Object[] { object.getId().toString() });

        if (tmp.hasNext()) {
            return (BObject) tmp.next();
        }
        return null;
    }

    void storeInternally(IObject object, boolean storedLocally) {
        // Registers the change in BLLayer by default.
        storeInternally(object, storedLocally, true);
    }

    /**
     * Explicit and transnparent implementation storing object alone
     */
    void storeInternally(IObject object, boolean storedLocally,
            boolean registerChanges) {

        checkConnectionStatus();

        PersistenceBroker pb = createBroker();

        // 0 = insert, 1 = update, 2 = delete (removed from dynamic space)
        int changeType;

        // Change code: a new object is 0. A persistent one is 2 when a dynamic space exists and
        // the object is no longer in it, else 1. For example, an object removed from the space by
        // delete(object, false) arrives here as 2.
        if (object.isPersistent()) {
            if (getDynamicSpace() != null) {
                if (!VOManipulator
                        .isInDynamicSpace(this.getRepositoryDescriptor(),
                                OjbObject.getValueObject(object),
                                OjbObject.getValueObject(getDynamicSpace())))
                    changeType = 2;
                else
                    changeType = 1;

            } else
                changeType = 1;

        } else
            changeType = 0;

        boolean commited = false;
        // Before-listeners run outside the transaction; after-listeners run only once the commit
        // has succeeded.
        notifyObjectBeforeChangeListeners(object, changeType, storedLocally);

        pb.beginTransaction();

        try {

            // register changes in raw DB as first step
            if (registerChanges) {

                // An update registration needs the old state, so cleanObjectInCache reads an
                // uncached copy, through its own broker, before pb.store writes the new state.
                try {
                    if (changeType == 0)
                        BLLayer.getInstance().registerChangeCreate(object);
                    else if (changeType == 2)
                        BLLayer.getInstance().registerChangeDelete(object);
                    else {
                        // l=obtain un-cached object clone
                        IObject oldObject = cleanObjectInCache(object);
                        BLLayer.getInstance().registerChangeUpdate(oldObject,
                                object);
                    }
                } catch (Exception exc) {
                    // A failed registration is only debug-logged and the store still proceeds.
                    logger.debug("Save object Change fails:", exc);
                }
            }

            // store locally
            pb.store(OjbObject.getValueObject(object));
            pb.commitTransaction();
            commited = true;

        } catch (RuntimeException rtExc) {
            // Abort, log and rethrow; commited stays false, so there are no after-listeners and no
            // permission refresh.
            pb.abortTransaction();

            logger.fatal("storeInternally()", rtExc);
            throw rtExc;
        }

        finally {
            releaseBroker(pb);
        }

        if (commited) {

            // Storing the connection's own user may change its granted operations, so the
            // permission manager reloads them.
            if (object.equals(this.getUser())) { // refresh granted operations
                ((PermissionManagerImpl) getPermissionManager())
                        .initGrantedOperations();
            }

            notifyObjectAfterChangeListeners(object, changeType, storedLocally);
        }
    }

    /**
     * Plain store in one transaction, with no listeners, no BLLayer registration and no permission
     * refresh.
     */
    public void storeInternallyRaw(IObject object) {

        checkConnectionStatus();

        PersistenceBroker pb = createBroker();

        pb.beginTransaction();

        try {
            // store locally
            pb.store(OjbObject.getValueObject(object));
            pb.commitTransaction();

        } catch (RuntimeException rtExc) {
            pb.abortTransaction();

            this.logger.fatal("storeInternally()", rtExc);
            throw rtExc;
        }

        finally {
            releaseBroker(pb);
        }
    }

    /**
     * Sets the size of a size-computable BObject from ObjectDataPacket.getSize for inserts and
     * updates; deletes and all other objects are left as they are.
     */
    private void updateObjectSize(IObject object, int changeType) {
        if (changeType != ObjectDataPacket.DELETE && object instanceof BObject) {
            BObject bo = (BObject) object;
            if (bo.isSizeComputable()) {
                bo.setSize((int) ObjectDataPacket.getSize(this, bo, changeType));
            }
        }
    }

    /**
     * Update the objects size in DB after store query or
     * ObjectReplicationPacket transform
     */
    private void updateObjectSizeFromPacket(IObject object,
            ObjectDataPacket packet, int changeType) {
        // Without a packet (no connector), the size is computed directly. With one, the size is
        // read from the packet and written back as its size attribute, so the sent copy and the
        // local row agree.
        if (packet == null) {
            updateObjectSize(object, changeType);
            return;
        }
        if (changeType != ObjectDataPacket.DELETE && object instanceof BObject) {
            BObject bo = (BObject) object;
            if (bo.isSizeComputable()) {
                Integer tmp = (int) ObjectDataPacket
                        .getSizeFromPacket(packet);
                bo.setSize(tmp);
                packet.setAttributeValue("size", tmp);
            }
        }
    }

    public ILanguageDescriptor getLanguageDescriptor() {
        return lang;
    }

    public DynamicSpace getDynamicSpace() {
        return dynamicSpace;
    }

    /**
     * Maps the Java class to its descriptor and delegates.
     */
    public IObject newObjectInstance(Class javaClass) {

        checkConnectionStatus();

        return newObjectInstance(getRepositoryDescriptor().getClassDescriptor(
                javaClass));
    }

    /**
     * Creates a new value object and adds it to this connection's dynamic space when there is one.
     * It is marked unchanged and not persistent, so a later store treats it as an insert. Any
     * failure is wrapped in OmRuntimeException naming the class.
     */
    public IObject newObjectInstance(IClassDescriptor cd) {
        checkConnectionStatus();

        PersistenceBroker pb = createBroker();
        try {
            Object obj = cd.getJavaVoClass().newInstance();
            new Identity(obj, pb);

            // add object to DS
            if (dynamicSpace != null) {
                VOManipulator.addToDynamicSpace(getRepositoryDescriptor(), obj,
                        OjbObject.getValueObject(dynamicSpace));
            }

            VOManipulator.setChanged(obj, false);
            VOManipulator.setPersistent(obj, false);

            return OjbObject.wrapValueObject(this, obj);

        } catch (Exception exc) {
            throw new OmRuntimeException(
                    "Exception during creation object of class "
                            + cd.getName(), exc);
        }

        finally {
            releaseBroker(pb);
        }
    }

    /**
     * Discards in-memory changes. It evicts the cached value object, re-reads the row by id and
     * swaps it into the existing wrapper, so every holder of this IObject sees the database state.
     * Non-persistent objects are rejected.
     */
    public void resetObject(IObject object) {
        checkConnectionStatus();

        PersistenceBroker pb = createBroker();
        try {
            if (!object.isPersistent()) {
                throw new OmRuntimeException("Object should be persistent");

            }

            Criteria criteria = new Criteria();
            criteria.addEqualTo("id", object.getId());

            pb.removeFromCache(OjbObject.getValueObject(object));

            Collection result = pb.getCollectionByQuery(new QueryByCriteria(
                    object.getClassDescriptor().getJavaVoClass(), criteria));

            OjbObject.getOjbObject(object).setValueObject(
                    result.iterator().next());

        } finally {
            releaseBroker(pb);
        }
    }

    // ////////////////////////////////////////////////////////////
    // Interface PBLifeCycleListener
    //

    public void beforeInsert(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
    }

    public void beforeUpdate(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
    }

    /**
     * Runs inside the broker's delete before the row goes, so every relation of the value object
     * is broken first.
     */
    public void beforeDelete(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
        Object obj = evt.getTarget();
        if (obj instanceof AObjectVO) {
            AObjectVO voObject = (AObjectVO) obj;
            VOManipulator.breakAllRelations(getRepositoryDescriptor(), voObject);
        }
    }

    /**
     * After an insert the value object is flagged persistent and unchanged; isPersistent then
     * selects UPDATE on the next store.
     */
    public void afterInsert(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
        if (evt.getTarget() instanceof AObjectVO) {
            VOManipulator.setChanged(evt.getTarget(), false);
            VOManipulator.setPersistent(evt.getTarget(), true);
        }
    }

    /**
     * Same flags after an update.
     */
    public void afterUpdate(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
        if (evt.getTarget() instanceof AObjectVO) {
            VOManipulator.setChanged(evt.getTarget(), false);
            VOManipulator.setPersistent(evt.getTarget(), true);
        }
    }

    /**
     * After a delete the value object stays in memory but counts as new again.
     */
    public void afterDelete(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
        if (evt.getTarget() instanceof AObjectVO) {
            VOManipulator.setChanged(evt.getTarget(), false);
            VOManipulator.setPersistent(evt.getTarget(), false);
        }
    }

    public void afterLookup(PBLifeCycleEvent evt)
            throws PersistenceBrokerException {
    }

    public void beginTransaction() {

        checkConnectionStatus();

        throw new OmRuntimeException("not.implemented", null, null);
    }

    public void commitTransaction() {

        checkConnectionStatus();

        throw new OmRuntimeException("not.implemented", null, null);
    }

    public void rollbackTransaction() {

        checkConnectionStatus();

        throw new OmRuntimeException("not.implemented", null, null);
    }

    /**
     * Registers a listener for one class descriptor. It also hears about changes to subclasses,
     * because notification walks up the descriptor parents.
     */
    public void addObjectChangeListener(IClassDescriptor javaClass,
            IObjectChangeListener objectChangeListener) {

        checkConnectionStatus();

        // -- add the listener to the set of
        // -------------------------------- listeners
        Set listenerSet = null;

        synchronized (changeListenerMap) {
            // The remove before the add makes this instance the stored one even when an equal
            // listener is already present, since HashSet.add keeps the existing element.
            listenerSet = changeListenerMap.get(javaClass);

            if (listenerSet == null) {
                listenerSet = Collections
                        .synchronizedSet(new HashSet<IObjectChangeListener>());
                changeListenerMap.put(javaClass, listenerSet);
            }

            // -----------------------------------------------
            // prevent listener duplciates in set
            listenerSet.remove(objectChangeListener);
            // -----------------------------------------------
            listenerSet.add(objectChangeListener);
        }
    }

    /**
     * Removes the listener from every class's set; sets that become empty stay in the map.
     */
    public void removeObjectChangeListener(
            IObjectChangeListener objectChangeListener) {

        synchronized (changeListenerMap) {
            Set listeners;
            for (IClassDescriptor klass : changeListenerMap.keySet()) {
                listeners = changeListenerMap.get(klass);
                listeners.remove(objectChangeListener);
            }
        }
    }

    /**
     * Notifies after-change listeners, starting with the object's own class descriptor and moving
     * to each parent until getParent returns null.
     */
    private void notifyObjectAfterChangeListeners(IObject object, int changeType, boolean storedLocally) {

        /*
         * inform parents also about the change in childs regarding to inherited
         * listeners, child first
         */
        IClassDescriptor cld = this.getRepositoryDescriptor()
                .getClassDescriptor(object.getId());

        do {
            Set listeners;
            Object[] listenerArray = null;

            // The set is copied to an array under the map lock, so listeners run without the lock
            // and may add or remove listeners meanwhile.
            synchronized (changeListenerMap) {
                if ((listeners = changeListenerMap.get(cld)) != null)
                    listenerArray = listeners.toArray();
            }

            if (listenerArray != null) {
                for (int i = 0; i < listenerArray.length; i++) {
                    IObjectChangeListener listener = (IObjectChangeListener) listenerArray[i];
                    // Checked for each listener: if a listener closes the connection, the
                    // remaining listeners are skipped.
                    if (isOpened)
                        listener
                                .processAfterChanged(new ObjectAfterChangeEvent(
                                        this, object, changeType, storedLocally));
                }
            }

            cld = cld.getParent();

        } while (cld != null);
    }

    /**
     * Same walk and locking as notifyObjectAfterChangeListeners, but with before-change events.
     */
    private void notifyObjectBeforeChangeListeners(IObject object,
            int changeType, boolean storedLocally) {

        /*
         * inform parents also about the change in childs regarding to inherited
         * listeners, child first
         */
        IClassDescriptor cld = this.getRepositoryDescriptor()
                .getClassDescriptor(object.getId());

        do {
            Set listeners;
            Object[] listenerArray = null;

            synchronized (changeListenerMap) {
                if ((listeners = changeListenerMap.get(cld)) != null)
                    listenerArray = listeners.toArray();
            }

            if (listenerArray != null) {
                for (int i = 0; i < listenerArray.length; i++) {
                    IObjectChangeListener listener = (IObjectChangeListener) listenerArray[i];
                    if (isOpened)
                        listener
                                .processBeforeChanging(new ObjectBeforeChangeEvent(
                                        this, object, changeType, storedLocally));
                }
            }

            cld = cld.getParent();

        } while (cld != null);
    }

    /**
     * Links the replication channel both ways: the connector gets this connection as receiver of
     * incoming data, and stores and deletes start producing packets for it. A second call replaces
     * the field without detaching the first connector.
     */
    public void registerChangesAwareConnector(IChangesAwareConnector connector) {
        checkConnectionStatus();

        this.connector = connector;
        this.connector.setChangesReceiver(this);
        logger.debug("IChangesAwareConnector " + connector
                + " has been registered");
    }

    /**
     * Also called by close; because of the status check, closing an already closed connection
     * throws ConnectionClosedException.
     */
    public void unregisterChangesAwareConnector() {
        checkConnectionStatus();

        if (this.connector != null) {
            this.connector.setChangesReceiver(null);
            this.connector = null;
        }
    }

    /**
     * Returns null when no connector is registered, which callers read as nothing to send.
     */
    private ObjectDataPacket doPrepareData(IObject object, int changeType) {

        ObjectDataPacket pData = null;

        if (this.connector != null) {
            // prepare data object
            pData = ObjectDataPacket.prepareUpdate(this, object, changeType);
        }

        return pData;
    }

    /**
     * Same as above, but passes force through to prepareUpdate; getDataPacketForObject uses it.
     */
    private ObjectDataPacket doPrepareData(IObject object, int changeType,
            boolean force) {

        ObjectDataPacket pData = null;

        if (this.connector != null) {
            // prepare data object
            pData = ObjectDataPacket.prepareUpdate(this, object, changeType,
                    force);
        }

        return pData;
    }

    /**
     * Deletes are always sent on the caller's thread.
     */
    private void sendDeleteData(ObjectId objectId) {

        if (this.connector != null) {
            // prepare data object, sync send
            doSendDataSync(ObjectDataPacket.prepareDelete(this, objectId));
        }

    }

    /**
     * Queues the send on the shared thread pool; a failure to queue is only debug-logged and the
     * packet is dropped.
     */
    private void doSendData(ObjectDataPacket pData) {
        // make the transfer on a different thread
        SendDataWorker wrk = new SendDataWorker(pData);

        try {
            ThreadPool.getInstance().performWork(wrk,
                    BasicWorkerAdapter.class);
        } catch (Exception e) {
            logger.debug("doSendData()", e);
        }
    }

    /**
     * Runs the worker body directly on this thread, so a DataSendException from it reaches the
     * caller.
     */
    private void doSendDataSync(ObjectDataPacket pData) {
        // make the transfer on the current thread
        SendDataWorker wrk = new SendDataWorker(pData);

        wrk.doAsynchron();
    }

    /**
     * Receives a serialised packet from the connector. When the change list is waiting for a
     * related object, that object must exist locally; otherwise RelatedNotFoundException is thrown
     * before the stream is read. During processing RelatedNotFoundException propagates, and any
     * other exception is only logged.
     */
    public void processData(ObjectInputStream stream, String changeList) {

        // if the processing packet is waiting for some related object
        // maybe it exists now, check it before attemp to process the packet
        if (UpdateObjectsQueue.replicaExists(changeList)) {
            ObjectId relDependency = UpdateObjectsQueue
                    .getPacketId(changeList);
            if (this.getByObjectIdInternally(relDependency) == null) {
                throw new RelatedNotFoundException();
            }
        }

        try {
            // read the objectdata packet from the stream
            ObjectDataPacket packet = (ObjectDataPacket) stream.readObject();

            // process the object data
            ObjectDataPacket.process(this, packet, changeList);

        } catch (RelatedNotFoundException dpExc) {
            throw dpExc;
        } catch (Exception exc) {
            logger.error("processData()", exc);
        }
    }

    public IStringResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }

    /**
     * Writes an INSERT packet for every AObject, skipping BObjects that have a conflict object id
     * and folders marked as conflict bin. Objects whose packet fails to serialise are collected
     * and reported together in DamagedObjectsException after the flush; other errors are wrapped
     * in RuntimeException.
     */
    public void dump(OutputStream stream) throws DamagedObjectsException {

        List<IObject> damagedObject = new ArrayList<IObject>();

        try {
            // An existing ObjectOutputStream is reused, because wrapping it again would write a
            // second stream header.
            ObjectOutputStream out = (stream instanceof ObjectOutputStream) ? (ObjectOutputStream) stream
                    : new ObjectOutputStream(stream);

            Iterator iter = this.getIteratorByOql(AObject.class, null, null);
            while (iter.hasNext()) {
                IObject obj = (IObject) iter.next();

                // obj should be excluded from dump
                if ((obj instanceof BObject
                        && ((BObject) obj).getConflictObjectId() != null)
                        || (obj instanceof Folder && ((Folder) obj)
                                .isConflictBin())) {
                    if (logger.isDebugEnabled())
                        logger.debug("Discard conflict object from dump "
                                + obj);

                    continue;
                }

                ObjectDataPacket pData = ObjectDataPacket.prepareUpdate(this,
                        obj, ObjectDataPacket.INSERT);

                // Throwable is caught here so that one bad object does not stop the rest of the
                // dump.
                try {
                    out.writeObject(pData);
                } catch (Throwable t) {
                    damagedObject.add(obj);
                    if (logger.isDebugEnabled())
                        logger.debug("Could not prepare object for replication "
                                + obj);
                }
            }
            out.flush();

        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }

        if (!damagedObject.isEmpty()) {
            throw new DamagedObjectsException(damagedObject);
        }
    }

    /**
     * Writes packets in a fixed order: deletes first, then INSERT packets for updatedIds, then
     * UPDATE packets for changedIds. Any exception stops the dump and is rethrown wrapped in
     * RuntimeException.
     */
    public void dump(OutputStream stream, List<ObjectId> updatedIds,
            List<ObjectId> changedIds, List<ObjectId> deletedIds) {

        try {
            ObjectOutputStream out = (stream instanceof ObjectOutputStream) ? (ObjectOutputStream) stream
                    : new ObjectOutputStream(stream);

            ObjectDataPacket pData;

            // first all deleted objcets
            for (ObjectId objectId : deletedIds) {
                pData = ObjectDataPacket.prepareDelete(this, objectId);
                out.writeObject(pData);
            }

            // updated objects
            for (ObjectId objectId : updatedIds) {
                IObject obj = this.getByObjectId(objectId);

                pData = ObjectDataPacket.prepareUpdate(this, obj, ObjectDataPacket.INSERT);
                out.writeObject(pData);
            }

            // changed objects
            for (ObjectId objectId : changedIds) {
                IObject obj = this.getByObjectId(objectId);

                pData = ObjectDataPacket.prepareUpdate(this, obj, ObjectDataPacket.UPDATE);
                out.writeObject(pData);
            }
            out.flush();

        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Loads every AObjectVO through the broker and discards each one; errors are only logged.
     */
    public void testSelectAllObjects() {

        PersistenceBroker pb = createBroker();
        try {

            Iterator iter = pb.getIteratorByQuery(new QueryByCriteria(
                    AObjectVO.class, new Criteria()));

            while (iter.hasNext()) {
                AObjectVO o = (AObjectVO) iter.next();
            }

        } catch (Exception exc) {
            logger.error("testSelectAllObject()", exc);
        } finally {
            releaseBroker(pb);
        }
    }

    /**
     * Detaches the connector, drops all listeners and clears the broker cache, in that order.
     * isOpened turns false only at the end, so if clearing the cache throws, the connection still
     * counts as open.
     */
    public void close() {
        logger.debug("Closing connection...");
        unregisterChangesAwareConnector();
        synchronized (changeListenerMap) {
            // -- remove all change listeners
            changeListenerMap.clear();
        }

        // -- clear pb cache
        PersistenceBroker pb = createBroker();
        try {
            pb.clearCache();
        } finally {
            releaseBroker(pb);
        }
        this.isOpened = false;
        logger.debug("Connection has been closed");
    }

    private void checkConnectionStatus() {
        if (!this.isOpened) {
            throw new ConnectionClosedException();
        }
    }

    public boolean isOpened() {
        return this.isOpened;
    }

    /**
     * Stores the object without building or sending a packet. It still runs doBeforeStore, plus
     * the listeners and change registration done inside storeInternally.
     */
    public void storeLocally(IObject object) {

        checkConnectionStatus();

        // make it shared for the current user
        if (dynamicSpace != null)
            object.share(dynamicSpace);

        logger.debug(object.toString() + " storing locally");

        // object's pre store logic
        if (object.isPersistent()) {
        } // TODO: Merge with updated ds
        object.doBeforeStore();
        // store locally, change should be registered where done
        this.storeInternally(object, true);
    }

    /**
     * Deletes the row and its binaries locally, without doBeforeDelete and without a delete
     * packet.
     */
    public void deleteLocally(IObject object) {

        checkConnectionStatus();

        logger.debug(object.toString() + " deleting locally");

        // delete locally, ignoring persistent, ds, changes registration
        this.deleteInterally(object.getId(), true, null);
    }

    // //////////////////////////////////////////////////
    //
    // Inner classes
    //
    // //////////////////////////////////////////////////

    // worker for data pseudo-asynchrouse transfer
    private final class SendDataWorker extends BackgroundWorker {

        /**
         * 10240 bytes of write buffer for the temp file.
         */
        private static final int BUFFER_SIZE = 10 * 1024;

        ObjectDataPacket packet = null;

        private SendDataWorker(ObjectDataPacket packet) {
            this.packet = packet;
        }

        // override
        public Object doAsynchron() {

            // Writes the packet to a temp file in java.io.tmpdir, hands the file to the connector,
            // and deletes the file in finally whether or not sending succeeded. I/O errors become
            // DataSendException.
            if (packet == null)
                throw new IllegalArgumentException();

            File pFile = null;
            try {
                // process the object data
                pFile = File.createTempFile("rpob", ".bin", new File(System
                        .getProperty("java.io.tmpdir")));
                ObjectOutputStream out = new ObjectOutputStream(
                        new BufferedOutputStream(new FileOutputStream(pFile),
                                BUFFER_SIZE));
                try {
                    out.writeObject(packet);
                } finally {
                    out.close();
                }

                // send
                connector.sendData(pFile);

            } catch (IOException ioExc) {
                logger.error("doSendData()", ioExc);
                throw new DataSendException(ioExc);
            } finally {
                // delete the temporary file
                if (pFile != null)
                    pFile.delete();
            }
            return null;
        }
    }

}
