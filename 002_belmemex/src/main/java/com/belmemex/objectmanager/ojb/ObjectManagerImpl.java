/*
 * Builds and serves an object manager for one model and database on top of Apache OJB.
 * Construction loads the model's repository descriptor, registers a JDBC connection descriptor
 * under a key made from model, URL, user and password, and turns each model class and role into
 * OJB class, field, reference and collection descriptors. An internal connection is created last
 * and backs the dynamic space, sequence and restore operations; shutdown clears it, and later
 * calls then fail. Schema analysis and update load a second repository from deployment bytecode
 * and hand it to a DbUpdater over a broker's JDBC connection.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.dbupdater.DbKind;
import com.belmemex.dbupdater.DbMapping;
import com.belmemex.dbupdater.DbUpdater;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.FolderVO;
import com.belmemex.models.base.Sequence;
import com.belmemex.objectmanager.BMClassLoader;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.objectmanager.OidSequenceManager;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ModelInfo;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.RelationDirection;
import com.belmemex.repository.RepositoryException;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IEnumDescriptor;
import com.belmemex.repository.runtime.IEnumValueDescriptor;
import com.belmemex.repository.runtime.IRelationDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;
import com.belmemex.repository.runtime.RepositoryFactory;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.ojb.broker.PBKey;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.accesslayer.conversions.JavaDate2SqlDateFieldConversion;
import org.apache.ojb.broker.accesslayer.conversions.JavaDate2SqlTimestampFieldConversion;
import org.apache.ojb.broker.metadata.ClassDescriptor;
import org.apache.ojb.broker.metadata.CollectionDescriptor;
import org.apache.ojb.broker.metadata.ConnectionPoolDescriptor;
import org.apache.ojb.broker.metadata.ConnectionRepository;
import org.apache.ojb.broker.metadata.DescriptorRepository;
import org.apache.ojb.broker.metadata.FieldDescriptor;
import org.apache.ojb.broker.metadata.JdbcConnectionDescriptor;
import org.apache.ojb.broker.metadata.MetadataManager;
import org.apache.ojb.broker.metadata.ObjectCacheDescriptor;
import org.apache.ojb.broker.metadata.ObjectReferenceDescriptor;
import org.apache.ojb.broker.metadata.SequenceDescriptor;
import org.apache.ojb.broker.util.sequence.HighLowSequence;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ObjectManagerImpl implements IObjectManager{

	/**
	 * Shared by all instances; debug output in restore and reprocessPackets is built only when
	 * debug logging is enabled.
	 */
	private static Log log = LogService.getLog(ObjectManagerImpl.class);
	/**
	 * Keyed by the PBKey from createPbKey; creatObjectManager reads it while holding its monitor.
	 */
	private static Map managers = new HashMap();
	private IRepositoryDescriptor repository;
	/**
	 * Set at the end of construction and cleared by shutdown; every accessor checks it for null
	 * first.
	 */
	private ConnectionImpl internalConnection;
	private String modelName;
	private String dbUser;
	private String dbPassword;
	private String dbUrl;
	private File binariesFolder;
	private PBKey pbKey;
	/**
	 * OJB metadata built from the model; registered as this manager's per-thread profile in the
	 * constructor.
	 */
	private DescriptorRepository ojbRepository;
	private ClassLoader parentClassLoader;
	
	static{
		// OJB reads this system property to find its configuration resource, so it is set when the
		// class initializes, before any instance touches MetadataManager.
		System.getProperties().setProperty("OJB.properties", "com/belmemex/objectmanager/OJB.properties");
	}
	
	/**
	 * Order matters: the model repository must exist before its classes can be mapped, per-thread
	 * changes are enabled before the profile is added, and the internal connection is built only
	 * after pbKey and ojbRepository are set. A RepositoryException is wrapped in
	 * OmRuntimeException, so no instance is returned.
	 */
	private ObjectManagerImpl(String modelName, String dbUrl, String dbUser, String dbPassword, 
			File binariesFolder, ClassLoader parentClassLoader){
		synchronized (this){
			this.modelName = modelName;
			this.dbUrl = dbUrl;
			this.dbUser = dbUser;
			this.dbPassword = dbPassword;
			this.binariesFolder = binariesFolder;
			this.parentClassLoader = parentClassLoader;
			try{
				repository = createRepository(modelName);
				MetadataManager.getInstance().setEnablePerThreadChanges(true);
				pbKey = createOjbConnectionDescriptor();
				createOjbRepositoryDescriptor(repository);	
				// Lazy collection proxies need the repository as a per-thread profile.
				MetadataManager.getInstance().addProfile(this, ojbRepository);
			}catch (RepositoryException e){
				throw new OmRuntimeException("om.create.exception.repository", e);
			}
			internalConnection = new ConnectionImpl(this, null, dbUser, null, dbPassword);
		}
	}

	/**
	 * Protected so a subclass can supply the repository differently; the default resolves the
	 * model name through the parent class loader given to the constructor.
	 */
	protected IRepositoryDescriptor createRepository(String modelName) throws RepositoryException {
		return RepositoryFactory.getInstance().getRepository(this.parentClassLoader, modelName);
	}
	/**
	 * Driver, platform, protocol and subprotocol come from the factory's database properties;
	 * user, password and URL come from this manager. The descriptor's alias is the PBKey alias,
	 * which ties the descriptor to getPbKey.
	 */
	private PBKey createOjbConnectionDescriptor(){
		ConnectionRepository connectioRepository = MetadataManager.getInstance()
			.connectionRepository();
		JdbcConnectionDescriptor jcd = new JdbcConnectionDescriptor();
		jcd.setDriver((String)ObjectManagerFactory.getDbProperties().get("database.driver"));
		jcd.setDbms((String)ObjectManagerFactory.getDbProperties().get("database.platform"));
		jcd.setJdbcLevel("2.0");
		jcd.setProtocol((String)ObjectManagerFactory.getDbProperties().get("database.protocol"));
		jcd.setSubProtocol((String)ObjectManagerFactory.getDbProperties().get("database.JDBCSubprotocol"));
		// Auto-commit is switched off, so changes are committed explicitly.
		jcd.setUseAutoCommit(JdbcConnectionDescriptor.AUTO_COMMIT_SET_FALSE);
		jcd.setUserName(dbUser);
		jcd.setPassWord(dbPassword);
		jcd.setDbAlias(dbUrl);
		PBKey pbKey = createPbKey(this.modelName, this.dbUrl, this.dbUser, this.dbPassword);
		jcd.setJcdAlias(pbKey.getAlias());
		SequenceDescriptor sd = new SequenceDescriptor(jcd);
		// Primary keys flagged auto-increment in addClassesToOJbDescriptorRepository are drawn
		// from this sequence manager.
		sd.setSequenceManagerClass(OidSequenceManager.class);
		jcd.setSequenceDescriptor(sd);
		ConnectionPoolDescriptor cpd = new ConnectionPoolDescriptor();
		cpd.setMaxActive(21);
		// With WHEN_EXHAUSTED_BLOCK and a negative max wait, a caller asking for a connection when
		// all active ones are in use waits until one is returned.
		cpd.setMaxWait(-1);
		cpd.setMaxIdle(1);
		cpd.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		jcd.setConnectionPoolDescriptor(cpd);
		ObjectCacheDescriptor cacheDescriptor = new ObjectCacheDescriptor(ObjectCacheUnlimitedWeak.class);
		Properties cacheProperties = new Properties();
		cacheDescriptor.setConfigurationProperties(cacheProperties);
		jcd.setObjectCacheDescriptor(cacheDescriptor);
		// A descriptor already registered under the same key is dropped first, so the latest
		// manager's settings for that key take effect.
		if(connectioRepository.getDescriptor(pbKey)!=null){
			connectioRepository.removeDescriptor(pbKey);
		}
		connectioRepository.addDescriptor(jcd);
		return pbKey;
	}
	/**
	 * The context class loader is switched to the repository's loader while descriptors are built
	 * so the model's value-object classes resolve, and it is restored in finally even if mapping
	 * throws.
	 */
	private void createOjbRepositoryDescriptor(IRepositoryDescriptor repositoryDescriptor){
		ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
		try{
			Thread.currentThread().setContextClassLoader(repositoryDescriptor.getClassLoader());
			ojbRepository = new DescriptorRepository();
			addOjbHiLoToOJbDescriptorRepository(ojbRepository);
			addClassesToOJbDescriptorRepository(ojbRepository, repositoryDescriptor);
		}finally{
			Thread.currentThread().setContextClassLoader(previousClassLoader);
		}
	}
	/**
	 * For each model class: table name, extents for derived classes, one field per attribute, then
	 * role mappings chosen by the cardinality of the hosted role and its connected role.
	 * Attributes take field numbers 1..n and each reference id field continues from n+1, e.g.
	 * three attributes then two references give numbers 1, 2, 3, 4, 5.
	 */
	private void addClassesToOJbDescriptorRepository(DescriptorRepository ojbDescriptorRepository,
			IRepositoryDescriptor repositoryDescriptor){
		IClassDescriptor[] classes = repositoryDescriptor.getClasses();
		for(int i=0;i<classes.length;i++){
			// основные данные
			ClassDescriptor classDescriptor = new ClassDescriptor(ojbDescriptorRepository);
			classDescriptor.setClassOfObject(classes[i].getJavaVoClass());
			classDescriptor.setTableName(DbMapping.getClassTableName(classes[i]));
			//наследники
			IClassDescriptor[] heirs = repositoryDescriptor.getDerivedClasses(classes[i]);
			for(int j=0;j<heirs.length;j++){
				// Derived classes are registered as extents, so OJB includes their instances when
				// querying this class.
				classDescriptor.addExtentClass(heirs[j].getJavaVoClass());
			}
			//атрибуты
			int fieldNo = 1;
			IAttributeDescriptor[] attributeDescriptors = classes[i].getAttributes();
			for(int j=0; j<attributeDescriptors.length; j++){
				FieldDescriptor fd = new FieldDescriptor(classDescriptor, fieldNo++);
				// The field is bound on the class that declares the attribute, which may be a
				// superclass of the one being mapped.
				fd.setPersistentField(attributeDescriptors[j].getClassDescriptor().getJavaVoClass(), attributeDescriptors[j].getName());
				fd.setColumnName(DbMapping.getAttributeColumnName(attributeDescriptors[j]));
				fd.setColumnType(DbMapping.ojbColumnTypeByAttributeType(attributeDescriptors[j].getType()));
				setOjbConverterClassByAttributeType(fd, attributeDescriptors[j].getType());
				// Only an attribute named exactly "id" becomes the primary key, with values taken
				// from the sequence manager set on the connection.
				if(attributeDescriptors[j].getName().equals("id")){
					fd.setPrimaryKey(true);
					fd.setAutoIncrement(true);
				}
				classDescriptor.addFieldDescriptor(fd);
			}
			//разбираем роли
			IRoleDescriptor[] roleDescriptors = classes[i].getHostedRoles();
			for(int j=0;j<roleDescriptors.length;j++){
				// Both roles at 2 or 3 go through an indirection table; a hosted 0/1 role facing a
				// 2/3 role gets only a back-collection; the reverse gets an id field plus
				// reference; 0/1 on both sides keeps the reference on role A and, for
				// bidirectional relations, a back-collection on the other side. Other
				// combinations, or the first two when the role is not visible in the class, add
				// nothing.
				IRoleDescriptor conn = roleDescriptors[j].getConnectedRole();
				if(
					(roleDescriptors[j].getCardinality() == 3 || roleDescriptors[j].getCardinality() == 2) &&
					(conn.getCardinality() == 3 || conn.getCardinality() == 2) &&
					roleDescriptors[j].isVisibleInClass()){
					//роль - многие ко многим
					//кроме связи папки с её объектами
					if(classes[i].getJavaVoClass() != FolderVO.class || !conn.getName().equals("objects")
							|| !conn.getRelationDescriptor().getName().equals("ObjectsInFolder")){
						// The collection field is named after the connected role and relation,
						// e.g. role "items" in relation "Order" gives "itemsByOrder". Retrieval
						// cascades but storing does not, deletion follows the connected role's
						// auto-delete flag, and loading is lazy with prefetching turned off.
						CollectionDescriptor cd = new CollectionDescriptor(classDescriptor);
						cd.setPersistentField(classes[i].getJavaVoClass(), (conn.getName()+"By"+conn.getRelationDescriptor().getName()));
						cd.setItemClass(conn.getClassDescriptor().getJavaVoClass());
						cd.setIndirectionTable(DbMapping.getRelationTableName(roleDescriptors[j].getRelationDescriptor()));
						cd.addFkToThisClass(DbMapping.getRoleColumn(roleDescriptors[j]));
						cd.addFkToItemClass(DbMapping.getRoleColumn(conn));
						cd.setCollectionClass(ManyToManyHashSet.class);
						cd.setCascadeRetrieve(true);
						cd.setCascadeStore(false);
						cd.setCascadeDelete(conn.isAutoDelete());
						cd.setLazy(true);
						cd.setProxyPrefetchingLimit(0);
						classDescriptor.addCollectionDescriptor(cd);
					}
				}else if(
					(roleDescriptors[j].getCardinality() == 0 || roleDescriptors[j].getCardinality() == 1) &&
					(conn.getCardinality() == 3 || conn.getCardinality() == 2) &&
					roleDescriptors[j].isVisibleInClass()){
					//роль - один ко многим. только атрибут в ссылочную коллекцию
					constructManyToOneCollectionDescriptor(classDescriptor, classes[i], roleDescriptors[j]);
				}else if(
					(roleDescriptors[j].getCardinality() == 3 || roleDescriptors[j].getCardinality() == 2) &&
					(conn.getCardinality() == 0 || conn.getCardinality() == 1)){
					//роль - многие к одному. два атрибута : поле id и ссылка
					constructReferenceDescriptor(classDescriptor, classes[i], roleDescriptors[j], fieldNo++);
				}else if(
						(roleDescriptors[j].getCardinality() == 0 || roleDescriptors[j].getCardinality() == 1) &&
						(conn.getCardinality() == 0 || conn.getCardinality() == 1)){
						//роль - один к одному.
						if(roleDescriptors[j].getRelationDescriptor().getRoleA().equals(roleDescriptors[j])){
							//роль-источник - оставляем ее. два атрибута : поле id и ссылка
							constructReferenceDescriptor(classDescriptor, classes[i], roleDescriptors[j], fieldNo++);
						}else{
							// A one-to-one role that is not role A and not bidirectional gets no
							// mapping on this class.
							if(roleDescriptors[j].getRelationDescriptor().getDirection() == RelationDirection.BI_DIRECTIONAL){
								// роль-направление - тоже оставляем. добавляем ссылочную коллекцию
								constructManyToOneCollectionDescriptor(classDescriptor, classes[i], roleDescriptors[j]);								
							}
						}
				}
			}
			// Registered after all its fields, references and collections are attached.
			ojbDescriptorRepository.setClassDescriptor(classDescriptor);
		}
	}
	/**
	 * The foreign key lives on the item class: for hosted role "x", connected role "y" and
	 * relation "R", this class gets collection "yByR" and the item class must carry field
	 * "xByR__id", which is the id field constructReferenceDescriptor creates when it maps the item
	 * class's side of the same relation.
	 */
	private void constructManyToOneCollectionDescriptor(ClassDescriptor classDescriptor, IClassDescriptor classDescr, IRoleDescriptor roleDescriptor) {
		IRoleDescriptor connectedRoleDescriptor = roleDescriptor.getConnectedRole();
		IRelationDescriptor relationDescriptor = connectedRoleDescriptor.getRelationDescriptor();
		CollectionDescriptor cd = new CollectionDescriptor(classDescriptor);
		cd.setPersistentField(classDescr.getJavaVoClass(), (connectedRoleDescriptor.getName()+"By"+relationDescriptor.getName()));
		cd.setItemClass(connectedRoleDescriptor.getClassDescriptor().getJavaVoClass());
		cd.addForeignKeyField(roleDescriptor.getName()+"By"+relationDescriptor.getName() + "__id");
		cd.setCollectionClass(OneToManyHashSet.class);
		cd.setCascadeDelete(connectedRoleDescriptor.isAutoDelete());
		// Unlike the many-to-many collection, storing this object also stores the collection's
		// items.
		cd.setCascadeStore(true);
		cd.setLazy(true);
		cd.setProxyPrefetchingLimit(0);
		classDescriptor.addCollectionDescriptor(cd);
	}
	/**
	 * The id field is always added, taking the field number passed in; the object reference is
	 * added only when the role is visible in the class. For connected role "y" in relation "R" the
	 * fields are "yByR__id" and "yByR".
	 */
	private void constructReferenceDescriptor(ClassDescriptor classDescriptor, IClassDescriptor classDescr, IRoleDescriptor roleDescriptor, int i) {
		IRoleDescriptor connectedRoleDescriptor = roleDescriptor.getConnectedRole();
		//а id-шка добавляется раньше
		FieldDescriptor idFd = new FieldDescriptor(classDescriptor, i);
		idFd.setPersistentField(classDescr.getJavaVoClass(), (
				connectedRoleDescriptor.getName()+"By"+ roleDescriptor.getRelationDescriptor().getName()+"__id"));
		idFd.setColumnName(DbMapping.getRoleFkColumn(connectedRoleDescriptor));
		// The foreign key column uses the object-id column type and converter, like any other
		// object-id attribute.
		idFd.setColumnType(DbMapping.ojbColumnTypeByAttributeType(TypeDescriptor.OBJECTID));
		setOjbConverterClassByAttributeType(idFd, TypeDescriptor.OBJECTID);
		classDescriptor.addFieldDescriptor(idFd);
		if(roleDescriptor.isVisibleInClass()){
			ObjectReferenceDescriptor ord = new ObjectReferenceDescriptor(classDescriptor);
			ord.setPersistentField(classDescr.getJavaVoClass(), (
					connectedRoleDescriptor.getName()+"By"+ connectedRoleDescriptor.getRelationDescriptor().getName()));
			// The reference resolves through the id field created above, so that field must be
			// added first.
			ord.addForeignKeyField(idFd.getAttributeName());
			ord.setCascadeRetrieve(true);
			ord.setCascadeStore(false);
			ord.setCascadeDelete(connectedRoleDescriptor.isAutoDelete());
			ord.setItemClass(connectedRoleDescriptor.getClassDescriptor().getJavaVoClass());
			classDescriptor.addObjectReferenceDescriptor(ord);
		}
	}
	/**
	 * @return дескриптор метамодели
	 */
	public IRepositoryDescriptor getRepositoryDescriptor() {
		return repository;
	}
	/**
	 * Queries the DynamicSpace class through the internal connection, passing null for both query
	 * arguments.
	 */
	public Collection getDynamicSpaces(){
		IClassDescriptor dynDescriptor = repository.getClassDescriptor(DynamicSpace.class);
		return getInternalConnection().getCollectionByOql(dynDescriptor, null,null);
	}
	public DynamicSpace getDynamicSpace(String name) {
		return DynamicSpace.getDynamicSpace(getInternalConnection(), name);
	}
	
	public DynamicSpace getDynamicSpace(ObjectId id){
		return DynamicSpace.getDynamicSpace(getInternalConnection(), id);
	}
	
	/**
	 * A given id is written into the value object before storing so the new space keeps it; with
	 * null the id is left to the store. The space is linked to itself through the "Spaces"
	 * relation and "dsList" role before being stored.
	 */
	public DynamicSpace addDynamicSpace(String name, String description, ObjectId id) {
		DynamicSpace newSpace = DynamicSpace.newInstance(getInternalConnection());
		if(id != null){
			VOManipulator.setId(OjbObject.getValueObject(newSpace), id);
		}
		newSpace.setName(name);
		newSpace.setDescription(description);
		newSpace.addObjectByRelation("Spaces", "dsList", newSpace);
		getInternalConnection().store(newSpace);
		return newSpace;
	}
	
	public void dropDynamicSpace(DynamicSpace dynamicSpace) {
		getInternalConnection().delete(dynamicSpace);
	}
	
	/**
	 * Unlike the three-argument overload, this one accepts a null workspace.
	 */
	public IConnection getConnection(String user, String password, DynamicSpace workSpace, String schemaName) {
		return new ConnectionImpl(this, workSpace, user, schemaName, password);
	}
	
	public IConnection getConnection(String user, String password, DynamicSpace workSpace){
		if(workSpace == null)
			throw new OmRuntimeException("Dynamic space is not specified");
		return getConnection(user, password, workSpace, null);
	}
	/**
	 * Synchronized so that, within one manager, the read-increment-store runs for one caller at a
	 * time. A name with no stored Sequence starts at 1 and is persisted; otherwise the stored
	 * value is incremented, e.g. a stored 5 returns and stores 6.
	 */
	public synchronized Integer getSequenceValue(String name){
		ConnectionImpl c = getInternalConnection();
		Collection sequences = c.createOqlQuery(repository.getClassDescriptor(Sequence.class), "name = $1").queryCollection(new Object[]{name});
		Integer sequenceValue;
		if(sequences.isEmpty()){
			sequenceValue = new Integer(1);
			Sequence newS = Sequence.newInstance(c);
			newS.setName(name);
			newS.setLastIdValue(sequenceValue);
			c.store(newS);
		}else{
			// Only the first matching Sequence is used when several share the name.
			Sequence s = (Sequence)sequences.iterator().next();
			sequenceValue = new Integer(s.getLastIdValue().intValue()+1);
			s.setLastIdValue(sequenceValue);
			c.store(s);			
		}
		return sequenceValue;		
	}
	
	/**
	 * Package-level access for classes in this package; throws once shutdown has cleared the
	 * connection.
	 */
	ConnectionImpl getInternalConnection() {
		if (internalConnection == null) {
			throw new OmRuntimeException("object manager is shut down");
		}
		return internalConnection;
	}
	
	/**
	 * Same check as getInternalConnection, exposed through the IConnection type.
	 */
	public IConnection getInternalOMConnection(){
		if (internalConnection == null) {
			throw new OmRuntimeException("object manager is shut down");
		}
		return internalConnection;
	}
	
	/**
	 * Each runtime value is the static field on the enum's Java class named after the value
	 * descriptor, read reflectively with a null target. A missing field, inaccessible field or
	 * value that is not an IEnumValue makes the whole call fail with the enum's name in the
	 * message.
	 */
	public Map getRuntimeEnumValues(IEnumDescriptor enumDescriptor) {
		IEnumValueDescriptor[] eDescriptors = enumDescriptor.getEnumValues();
		try{
			Map runtimeValues = new HashMap(eDescriptors.length);
			for(int i=0;i<eDescriptors.length;i++){
				IEnumValue s = (IEnumValue)enumDescriptor.getJavaClass().getDeclaredField(eDescriptors[i].getName()).get(null);
				runtimeValues.put(eDescriptors[i].getName(), s);
			}
			return runtimeValues;
		}catch (Exception e) {
			throw new OmRuntimeException("Exception while getting runtime values for enum: " + enumDescriptor.getName(), e);
		}
	}
	
	/**
	 * Maps OJB's HighLowSequence to table OJB_HL_SEQ with a composite key of table and field name;
	 * the version column is the optimistic locking field.
	 */
	private void addOjbHiLoToOJbDescriptorRepository(DescriptorRepository ojbDescriptorRepository) {
		ClassDescriptor classDescriptor = new ClassDescriptor(ojbDescriptorRepository);
		classDescriptor.setClassOfObject(HighLowSequence.class);
		classDescriptor.setTableName("OJB_HL_SEQ");
		int fieldNo = 1;
		
		FieldDescriptor fieldDescriptor = new FieldDescriptor(classDescriptor, fieldNo++);
		fieldDescriptor.setPersistentField(HighLowSequence.class, "tableName");
		fieldDescriptor.setColumnName("TABLENAME");
		fieldDescriptor.setColumnType("VARCHAR");
		fieldDescriptor.setPrimaryKey(true);
		classDescriptor.addFieldDescriptor(fieldDescriptor);
		
		fieldDescriptor = new FieldDescriptor(classDescriptor, fieldNo++);
		fieldDescriptor.setPersistentField(HighLowSequence.class, "fieldName");
		fieldDescriptor.setColumnName("FIELDNAME");
		fieldDescriptor.setColumnType("VARCHAR");
		fieldDescriptor.setPrimaryKey(true);
		classDescriptor.addFieldDescriptor(fieldDescriptor);
		
		fieldDescriptor = new FieldDescriptor(classDescriptor, fieldNo++);
		fieldDescriptor.setPersistentField(HighLowSequence.class, "maxKey");
		fieldDescriptor.setColumnName("MAX_KEY");
		fieldDescriptor.setColumnType("INTEGER");
		classDescriptor.addFieldDescriptor(fieldDescriptor);
		
		fieldDescriptor = new FieldDescriptor(classDescriptor, fieldNo++);
		fieldDescriptor.setPersistentField(HighLowSequence.class, "grabSize");
		fieldDescriptor.setColumnName("GRAB_SIZE");
		fieldDescriptor.setColumnType("INTEGER");
		classDescriptor.addFieldDescriptor(fieldDescriptor);
		
		fieldDescriptor = new FieldDescriptor(classDescriptor, fieldNo++);
		fieldDescriptor.setPersistentField(HighLowSequence.class, "version");
		fieldDescriptor.setColumnName("VERSION");
		fieldDescriptor.setColumnType("INTEGER");
		fieldDescriptor.setLocking(true);
		classDescriptor.addFieldDescriptor(fieldDescriptor);
		ojbDescriptorRepository.setClassDescriptor(classDescriptor);
	}
	
	PBKey getPbKey() {
		return pbKey;
	}
	/**
	 * The alias joins model name and URL with an underscore, e.g. model "m" and URL "u" give
	 * "m_u"; concatenation turns a null model name into "null".
	 */
	private static PBKey createPbKey(String modelName, String dbUrl, String dbUser, String dbPassword){
		return new PBKey("" +modelName+"_"+dbUrl, dbUser, dbPassword);
	}
	
	/**
	 * Returns the manager stored under the computed key if one is present, otherwise constructs a
	 * new one; the whole check runs under the map's monitor.
	 */
	public static IObjectManager creatObjectManager(String modelName, String dbUrl, String dbUser, String dbPassword, 
			File binariesFolder, ClassLoader parentClassLoader){
		synchronized (managers) {
			PBKey pbKey = createPbKey(modelName, dbUrl, dbUser, dbPassword);
			IObjectManager manager = null;
			if(!managers.containsKey(pbKey)){
				manager = new ObjectManagerImpl(modelName, dbUrl, dbUser, dbPassword, binariesFolder, parentClassLoader);
			}else{
				manager = (IObjectManager)managers.get(pbKey);
			}
			return manager;
		}
	}

	/**
	 * Java class checks for ObjectId, Boolean and LongBinaryItem come before the DATETIME and DATE
	 * descriptor checks; any other type leaves the field without a conversion class.
	 */
	private static void setOjbConverterClassByAttributeType(FieldDescriptor fd, TypeDescriptor attributeDescriptor){
		Class attributeJavaClass = attributeDescriptor.getJavaType();
		String converterClassName = null;
		if(attributeJavaClass.equals(ObjectId.class)){
			converterClassName = ObjectId2StringFieldConversion.class.getName();
		}else if(attributeJavaClass.equals(Boolean.class)){
			converterClassName = Boolean2IntegerConversion.class.getName();
		}else if(attributeJavaClass.equals(LongBinaryItem.class)){
			converterClassName = LongBinaryItem2LongvarbinaryConversion.class.getName();
		}else if(attributeDescriptor.equals(TypeDescriptor.DATETIME)){
			converterClassName = JavaDate2SqlTimestampFieldConversion.class.getName();
		}else if(attributeDescriptor.equals(TypeDescriptor.DATE)){
			converterClassName = JavaDate2SqlDateFieldConversion.class.getName();
		}
		if(converterClassName != null){
			fd.setFieldConversionClassName(converterClassName);
		}
	}

	/**
	 * Reads packets until a null object or end of stream; any other read failure is rethrown as a
	 * RuntimeException before any packet is applied. A stream that is already an ObjectInputStream
	 * is used as is rather than wrapped again.
	 */
	public void restore(DynamicSpace dynamicSpace, InputStream in) {
		if(log.isDebugEnabled()) log.debug("Restoring a workspace by a given input stream - " +dynamicSpace.getName());
		List <ObjectDataPacket> packets = new ArrayList();
		try{
			ObjectInputStream oin = (in instanceof ObjectInputStream)? (ObjectInputStream)in: new ObjectInputStream(in);
			ObjectDataPacket packet = (ObjectDataPacket)oin.readObject();
			while(packet != null){
				if(log.isDebugEnabled()) log.debug("Successfully read an object packet with id=" + packet.getObjectIdentifier());
				packets.add(packet);
				packet = (ObjectDataPacket)oin.readObject();
			}
		}catch(EOFException e){
			// end of stream reached
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Packets was skipped due to an error", e);
			throw new RuntimeException(e);
		}
		
		if(log.isDebugEnabled()) log.debug("Processing attributes and relations");
		// Attributes of every packet are applied before any relations, so the relation pass sees
		// the attribute results of all packets.
		for(ObjectDataPacket p: packets){
			ObjectDataPacket.processUpdateOnlyAttributes(getInternalConnection(), p);
		}
		for(ObjectDataPacket p: packets){
			ObjectDataPacket.processUpdateOnlyRelations(getInternalConnection(), p);
		}
	}

	/**
	 * More lenient than restore: a read failure only ends reading, the packets read so far are
	 * still processed, and a packet that fails to process is logged and skipped. Packets are
	 * applied through the workspace's own connection with the given hint.
	 */
	public void reprocessPackets(DynamicSpace workspace, InputStream in, String hint){
		List <ObjectDataPacket> packets = new ArrayList();
		try{
			ObjectInputStream oin = (in instanceof ObjectInputStream)? (ObjectInputStream)in: new ObjectInputStream(in);
			ObjectDataPacket packet = (ObjectDataPacket)oin.readObject();
			while(packet != null){
				if(log.isDebugEnabled()) log.debug("Successfully read an object packet with id=" + packet.getObjectIdentifier());
				packets.add(packet);
				packet = (ObjectDataPacket)oin.readObject();
			}
		}catch(EOFException e){
			// end of stream reached
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Packets was skipped due to an error", e);
		}
		
		for(ObjectDataPacket p: packets){
			try{
				ObjectDataPacket.process((ConnectionImpl)workspace.getConnection(), p, hint);
			}catch(Exception e){
				log.debug("Skipping reprocessing of a packet, due to an error", e);
			}
		}
	}

	public DescriptorRepository getOjbRepository() {
		return this.ojbRepository;
	}

	public File getBinariesFolder() {
		return binariesFolder;
	}

	/**
	 * The model inside the bytecode is loaded through a BMClassLoader layered over the current
	 * context loader, analyzed by a DbUpdater against the broker's JDBC connection, and the first
	 * child of the result's root element is returned when it is a text node. An empty root or a
	 * non-text first child yields an empty buffer.
	 */
	public StringBuffer analyzeDatabaseBeforeUpdate(byte[] bytecode) {
		if(bytecode==null)
			throw new IllegalArgumentException();
		// Reads the model name from the deployment package before any broker is taken.
		ModelInfo modelInfo = DeploymentPackageHelper.getModelInfo(new ByteArrayInputStream(bytecode));
		PersistenceBroker broker = getInternalConnection().createBroker();
		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try{
			LongBinaryItem lbi = new LongBinaryItem(new String(), bytecode);
			BMClassLoader cl = new BMClassLoader(lbi, currentClassLoader);
			IRepositoryDescriptor repository = RepositoryFactory.getInstance().getRepository(cl, modelInfo.getName());
			DbUpdater updater = new DbUpdater (
					DbKind.getKindConstant((String)ObjectManagerFactory.getDbProperties().get("database.platform")), 
					"",
					dbUrl,
					(String)ObjectManagerFactory.getDbProperties().get("database.objects.userName"), 
					(String)ObjectManagerFactory.getDbProperties().get("database.objects.password")
					);
			Element e = updater.analyze(repository, broker.serviceConnectionManager().getConnection(), 0).getDocumentElement();
			NodeList nl = e.getChildNodes();
			Node n = nl.getLength()>0?nl.item(0):null;
			String updateStatements = "";
			if(n instanceof Text){
				updateStatements = ((Text)n).getData();
			}
			return new StringBuffer(updateStatements);
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			// The broker is released whether analysis succeeds or fails.
			getInternalConnection().releaseBroker(broker);
		}
	}
	
	/**
	 * Same loading as analyzeDatabaseBeforeUpdate, but the updater is analyzed and then told to
	 * update on the broker's connection; any failure is wrapped in RuntimeException and the broker
	 * is still released.
	 */
	public void updateDatabase(byte[] bytecode) {
		if(bytecode==null)
			throw new IllegalArgumentException();
		ModelInfo modelInfo = DeploymentPackageHelper.getModelInfo(new ByteArrayInputStream(bytecode));
		PersistenceBroker broker = getInternalConnection().createBroker();
		try{
			LongBinaryItem lbi = new LongBinaryItem(new String(), bytecode);
			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
			BMClassLoader cl = new BMClassLoader(lbi, currentClassLoader);
			IRepositoryDescriptor repository = RepositoryFactory.getInstance().getRepository(cl, modelInfo.getName());
			DbUpdater updater = new DbUpdater (
					DbKind.getKindConstant((String)ObjectManagerFactory.getDbProperties().get("database.platform")), 
					"",
					dbUrl,
					(String)ObjectManagerFactory.getDbProperties().get("database.objects.userName"), 
					(String)ObjectManagerFactory.getDbProperties().get("database.objects.password")
					);
			updater.analyze(repository, broker.serviceConnectionManager().getConnection(), 0);
			updater.update(broker.serviceConnectionManager().getConnection());
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			getInternalConnection().releaseBroker(broker);
		}
	}

	/**
	 * Errors while closing the JDBC connection are ignored; the internal connection is cleared
	 * either way, so later calls through getInternalConnection or getInternalOMConnection throw.
	 */
	public void shutdown() {
		try{
			getInternalConnection().createBroker().serviceConnectionManager().getConnection().close();
		}catch(Exception e){
			//do nothing;
		}
		internalConnection = null;
	}
}
