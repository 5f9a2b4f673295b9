/*
 * Builds an in-memory picture of the current database schema and compares it with the repository
 * model, so that later steps know which tables, columns and relations to create, modify, delete or
 * recast. read() scans table names that split on underscores into a prefix, a name and an id. It
 * registers ic tables as classes and ir tables as separate relation tables in the shared
 * DbRepositoryDescriptor singleton, then loads the ia and ir columns of each kept class table as
 * attributes. Analyze() relies on that state, so it must run after read(): it adds missing
 * repository classes and relations as SHOULD_BE_CREATED, compares the existing ones, and finally
 * probes type casts with test queries.
 */
package com.belmemex.dbupdater;

import com.belmemex.dbupdater.dbcommands.DbColumn;
import com.belmemex.dbupdater.dbcommands.ICommandMaker;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRelationDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

final class DbReader {

	/**
	 * Used for listing tables and columns; checkCast runs its probe queries on the command maker's
	 * connection instead.
	 */
	private Connection con;
	/**
	 * Column index in the table listing returned by getTablesInDB that holds the table name.
	 */
	private final static int TABLE_NAME = 3;
	private final static int COLUMN_NAME = 4;
	/**
	 * The repository model, fetched once in the constructor; it is the target state that every
	 * comparison measures the database against.
	 */
	private IRepositoryDescriptor rpDescriptor;
	
	public DbReader(Connection connection) {
		con = connection;
		rpDescriptor = DbRepositoryDescriptor.getInstance().getRepositoryDescriptor();
	}

	/**
	 * Classes come first because fillAttributes iterates the class map that fillClasses fills.
	 */
	public void read() throws SQLException {
		this.fillClasses();
		this.fillAttributes();
	}

	private void fillClasses() throws SQLException {
		ResultSet result;
		result = DbRepositoryDescriptor.getInstance().getCommandMaker().getTablesInDB(con);
		try {
		while (result.next()) {
			String tName = result.getString(TABLE_NAME);
			// Names with fewer than three parts, such as "ic_abc", are neither classes nor
			// relations and are skipped.
			if ((tName.split("_")).length < 3)
				continue;

			String[] splitted = tName.split("_");
			String prefix = splitted[0].toLowerCase();
			StringBuffer tableName = new StringBuffer();
			// Rejoins the middle parts with underscores, e.g. "IC_my_table_AB1" gives prefix "ic",
			// name "my_table" and id "ab1".
			for (int i = 1; i < splitted.length - 1; i++) {
				tableName.append(splitted[i]);
				if (i < splitted.length - 2)
					tableName.append('_');
			}
			String id = splitted[splitted.length - 1].toLowerCase();

			// A class table whose id the repository knows is kept; an unknown one is marked
			// SHOULD_BE_DELETED, and fillAttributes then skips it.
			if (prefix.equalsIgnoreCase("ic")) {
				if (rpDescriptor.getClassDescriptorById(id) != null) {
					 DbClass cl = new DbClass(id, tableName.toString());
					cl.CheckName();
					 DbRepositoryDescriptor.getInstance().addClass(cl);
				} else {
					DbClass cl = new DbClass(id, tableName.toString());
					cl.setUpdateType(DbUpdateType.SHOULD_BE_DELETED);
					 DbRepositoryDescriptor.getInstance().addClass(cl);
				}
			}

			if (prefix.equalsIgnoreCase("ir")) {
				if (rpDescriptor.getRelationById(id) != null) {
					// The table is expected to hold at least two ia columns; the first two roles,
					// in column order, become the source and target arguments of the relation.
					ArrayList relRoles = readRelationRoles(tName);
					DbRelation rl = new DbRelation(id, tableName.toString(),
							(String) relRoles.get(0), (String) relRoles.get(1), true);
					rl.CheckName();
					 DbRepositoryDescriptor.getInstance().addRelation(rl);
				} else {
					// A relation table the repository no longer knows gets empty ends and is
					// flagged for deletion together with its table.
					DbRelation rl = new DbRelation(id, tableName.toString(), "", "",
							true);
					rl.setUpdateType(DbUpdateType.SHOULD_BE_DELETED);
					rl.setDropTableFlag(true);
					 DbRepositoryDescriptor.getInstance().addRelation(rl);
				}
			}
		}
		} finally {
			// Closed in finally so the listing is released even if reading a row throws.
			result.close();
		}
	}

	private void fillAttributes() throws SQLException {
		ArrayList attrList;
		Collection<DbClass> cl = (Collection<DbClass>) DbRepositoryDescriptor.getInstance().getClassDescriptor().values();
		for (DbClass dbClass : cl) {
				// Tables already marked for deletion need no column analysis.
				if (dbClass.getUpdateType() == DbUpdateType.SHOULD_BE_DELETED)
					continue;
				attrList = this.readAttributes(dbClass.getSqlName(true));
				for(int i = 0; i < attrList.size(); i++) {
					DbAttribute attr = (DbAttribute)attrList.get(i);
					attr.setDbClass(dbClass);
					// ia attribute ids never contain an underscore, because readAttributes keeps
					// only the second name part, so only ir columns reach the relation branch;
					// e.g. "r5_c2" names relation r5 with c2 as its other end.
					String[] attrs = attr.getId().split("_");
					
					if(attrs.length >= 2) {
						 DbRelation rel = DbRepositoryDescriptor.getInstance().getRelation(attrs[0]); //проверяем присутствует ли такая связь в БД
						// The first class found carrying this column creates a column-based
						// relation with attrs[1] as source and the current class as target, and
						// the relation keeps this attribute.
						if(rel == null) {
							rel = new DbRelation(attrs[0], "",attrs[1], dbClass.getId(), false);
							rel.setAttribute(attr);
							 DbRepositoryDescriptor.getInstance().addRelation(rel);
						} else {
							// Later classes carrying the same column widen the target to the
							// nearest common ancestor, e.g. B and C under A make the target A;
							// with no common ancestor the target stays unchanged.
							DbClass parentclass = this.getCommonParentClass(dbClass.getId(), rel.getTargetClass().getId());
							if(parentclass != null)
								rel.setTargetClass(parentclass);
						}
						
						attr.setRelation(rel);
						
					} else {
						// A plain column with no matching repository attribute is marked for
						// deletion, and its class for modification.
						IClassDescriptor cd = dbClass.getClassDescriptor();
						IAttributeDescriptor ad = cd.getAttributeDescriptorById(attr.getId());
						if(ad == null) {
							dbClass.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
							attr.setUpdateType(DbUpdateType.SHOULD_BE_DELETED);
						}
					}
					
					dbClass.AddAttribute(attr);
				}
		}
	}
	
	/**
	 * getColumns yields one list per column whose first item is the column name; only ia columns
	 * contribute, each as its lowercased second name part, e.g. "IA_C1" gives "c1".
	 */
	private ArrayList readRelationRoles(String dbRelation) throws SQLException {
		ArrayList attrList = DbRepositoryDescriptor.getInstance().getCommandMaker().getColumns(con, dbRelation);
		ArrayList roles = new ArrayList();
		
		for (int i = 0; i < attrList.size(); i++) {
		
			String relationCol = (String) ((ArrayList)attrList.get(i)).get(0);
			String[] elements = relationCol.split("_");
			String prefix = elements[0].toLowerCase();
			if (prefix.equalsIgnoreCase("ia")) {
				roles.add(elements[1].toLowerCase());
			}
		
		}
		
		return roles;
	}

	/**
	 * Each column entry is read as name, an Integer, a type title and an Integer length. ia
	 * columns become attributes named by their second part ("IA_NAME" gives "name"); ir columns
	 * must have at least three parts and are named by parts two and three ("IR_R5_C2" gives
	 * "r5_c2"). Attributes are created without a class; fillAttributes assigns it.
	 */
	private ArrayList readAttributes(String dbauthor) throws SQLException {
		ArrayList attrList = new ArrayList();
		ArrayList attr = DbRepositoryDescriptor.getInstance().getCommandMaker().getColumns(con, dbauthor);
		
		for (int i = 0; i < attr.size(); i++) {
			ArrayList columns = (ArrayList)attr.get(i);
			String relationCol = (String) columns.get(0);
			// indexOf > 0 excludes names without an underscore and names that start with one.
			if (relationCol.indexOf("_") > 0) {
				String[] elements = relationCol.split("_");
				String prefix = elements[0].toLowerCase();
				String id = elements[1].toLowerCase();
				if (prefix.equalsIgnoreCase("ia")) {
					int isnull = ((Integer)columns.get(1)).intValue();
					String title = (String)columns.get(2);
					int length = ((Integer)columns.get(3)).intValue();
					// The type title is mapped to a JDBC type and the length normalised by the
					// command maker, so both compare directly with the repository values.
					int type = DbRepositoryDescriptor.getInstance().getCommandMaker().getDBType(title);
					int nlength = DbRepositoryDescriptor.getInstance().getCommandMaker().checkLength(title, length);
					DbAttribute dbAttr = new DbAttribute(id, type, null);
					dbAttr.setLength(nlength);
					attrList.add(dbAttr);
				} else if (prefix.equalsIgnoreCase("ir")) {
					int isnull = ((Integer)columns.get(1)).intValue();
					String title = (String)columns.get(2);
					int length = ((Integer)columns.get(3)).intValue();
					int type = DbRepositoryDescriptor.getInstance().getCommandMaker().getDBType(title);
					int nlength = DbRepositoryDescriptor.getInstance().getCommandMaker().checkLength(title, length);
					DbAttribute dbAttr = new DbAttribute(elements[1].toLowerCase()+"_"+elements[2].toLowerCase(), type, null);
					dbAttr.setLength(nlength);
					attrList.add(dbAttr);
				}
			}
			
		}
	
		return attrList;
	}
	
	/**
	 * Classes first, so that relation ends looked up through getSourceClass and getTargetClass
	 * also find newly created classes; checkCast last, because it reads the update types the other
	 * two set.
	 */
	public void Analyze() {
		this.analyzeClasses();
		this.analyzeRelations();
		this.checkCast();
	}

	private void analyzeRelations() {
		IRelationDescriptor[] rel = rpDescriptor.getRelations();
		for (int i = 0; i < rel.length; i++) {
			IRelationDescriptor descr = rel[i];
			DbRelation ddRl = DbRepositoryDescriptor.getInstance().getRelation(descr.getId());
			if (ddRl == null) {
				// A relation that needs no separate table is stored as a VARCHAR column in the
				// target class and in every descendant of it, each column named by generateAttrId.
				if (!DbReader.isRelationSeparateTable(descr)) {
					DbClass trg = getTargetClass(descr);
					DbClass src = getSourceClass(descr);
					Collection trgChilds = this.getAllChildsAndSelf(trg);
					Iterator iterator = trgChilds.iterator();
					DbRelation rel1 = new DbRelation(descr.getId(), descr
							.getName(), src.getId(), trg.getId(), false);
					rel1.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);
					 DbRepositoryDescriptor.getInstance().addRelation(rel1);
					while (iterator.hasNext()) {
						DbClass cl = (DbClass) iterator.next();
						cl.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
						DbAttribute attr = new DbAttribute(rel1.generateAttrId(),
								Types.VARCHAR, cl);
						attr.setRelation(rel1);
						attr.setDbClass(cl);
						attr.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);
						cl.AddAttribute(attr);
					}
				} else {
					// A relation stored as a separate table is only registered; no class gets a
					// column for it.
					DbRelation rel1 = new DbRelation(descr.getId(), descr
							.getName(), getSourceClass(descr).getId() , getTargetClass(descr).getId(), true);
					rel1.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);
					 DbRepositoryDescriptor.getInstance().addRelation(rel1);
				}
			} else {
				// Re-fetches the same entry as ddRl.
				this.compareRelations( DbRepositoryDescriptor.getInstance().getRelation(descr
						.getId()), descr);
			}
		}
	}

	private void analyzeClasses() {
		IClassDescriptor[] classes = rpDescriptor.getClasses();
		for (int i = 0; i < classes.length; i++) {
			IClassDescriptor descr = classes[i];
			DbClass cl = ( DbRepositoryDescriptor.getInstance().getClass(descr.getId()));
			if (cl == null) {
				cl = new DbClass(descr.getId(), descr.getName());
				cl.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);

				// A new class gets every repository attribute, each marked for creation with a
				// JDBC type mapped by DbMapping.
				IAttributeDescriptor[] attr = descr.getAttributes();
				for (int j = 0; j < attr.length; j++) {
					IAttributeDescriptor attrDesc = attr[j];
					DbAttribute attribute = new DbAttribute(attrDesc.getId(),
							DbMapping.getJdbcTypeByAttributeType(attrDesc
									.getType()), cl);
					attribute.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);

					attribute.setDbClass(cl);
					
					cl.AddAttribute(attribute);
				}
				 DbRepositoryDescriptor.getInstance().addClass(
						cl);
			} else {
				// An existing class is compared attribute by attribute.
				this.compareClasses(cl, descr);
			}
		}
	}
	
	private void checkCast() {
		ICommandMaker cMaker = DbRepositoryDescriptor.getInstance().getCommandMaker();
		Collection<DbClass> cl = (Collection<DbClass>) DbRepositoryDescriptor.getInstance().getClassDescriptor().values();
		for (DbClass cls: cl) {
			if (cls.getUpdateType() != DbUpdateType.SHOULD_BE_MODIFIED)
				continue;
			for (DbAttribute attr: (Collection<DbAttribute>) cls.getAttrs().values()) {
				// Only columns marked for modification are probed, and indexed ones are skipped.
				if (attr.getUpdateType() != DbUpdateType.SHOULD_BE_MODIFIED || attr.isIndexed())
					continue;
				DbColumn[] cols = new DbColumn[1];
				// Describes the column with the repository type and length, so the selectCast
				// query tests whether the existing data converts to the new definition.
				cols[0] = new DbColumn(attr.getSQLName(), attr.getAttributeDescriptor().getType(), attr.getAttributeDescriptor().getLength(), false);
				String query = cMaker.selectCast(cls.getSqlName(true), cols);
				try {
					Statement stmt = cMaker.getConnection().createStatement();
					try {
						stmt.executeQuery(query);
					} finally {
						stmt.close();
					}
					attr.setCastStatus(true);
				} catch (SQLException sqEx) {
					// Any SQLException, from creating the statement or from running the query,
					// counts as a failed cast and is not rethrown.
					attr.setCastStatus(false);
				}
			}
		}
	}

	/**
	 * Only repository attributes are checked here; columns that exist only in the database were
	 * already handled in fillAttributes.
	 */
	private void compareClasses(DbClass cl, IClassDescriptor descr) {
		IAttributeDescriptor[] attrs = descr.getAttributes();
		/*
		 * checking attributes
		 */
		for (int i = 0; i < attrs.length; i++) {

			IAttributeDescriptor attribute = attrs[i];
			DbAttribute dbAttr = cl.getAttrById(attribute.getId());
			if (dbAttr != null) {
				boolean result = this.compareAttributes(dbAttr, attribute);
				if (!result)
					cl.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
			} else {
				cl.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
				DbAttribute attr = new DbAttribute(attribute.getId(),
						DbMapping.getJdbcTypeByAttributeType(attribute
								.getType()), cl);
				attr.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);
				attr.setDbClass(cl);
				cl.AddAttribute(attr);
			}
		}
	}

	private boolean compareAttributes(DbAttribute dbAttr,
			IAttributeDescriptor rAttr) {
		if (DbMapping.getJdbcTypeByAttributeType(rAttr.getType()) != dbAttr
				.getType()) {
			dbAttr.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
			return false;
		}
		// Length matters only for STRING attributes, e.g. a repository length of 100 against a
		// column length of 50 marks the column for modification.
		if (rAttr.getType() == TypeDescriptor.STRING)
			if (rAttr.getLength() != dbAttr.getLength()) {
				dbAttr.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
				return false;
			}
		return true;
	}

	/**
	 * Picks one of four cases from whether the repository wants a separate table and whether the
	 * database relation is many-to-many. A relation that is many-to-many and still wants a table
	 * matches no branch and stays unchanged.
	 */
	private void compareRelations(DbRelation dbRelation, IRelationDescriptor rRelation) {
		// sourceTheSame requires both ends to match; sourceOtherTarget requires the same ends
		// swapped.
		boolean sourceTheSame = getSourceClass(rRelation).getId().equals(dbRelation.getSourceClass().getId()) && getTargetClass(rRelation).getId().equals(dbRelation.getTargetClass().getId());
		boolean sourceOtherTarget = getSourceClass(rRelation).getId().equals(dbRelation.getTargetClass().getId()) && getTargetClass(rRelation).getId().equals(dbRelation.getSourceClass().getId());
		//Если отношения не хранится отдельной таблицей и его sql-тип не отвечает новому описанию
		if (isRelationSeparateTable(rRelation) && !dbRelation.isManyToMany() && (sourceTheSame || sourceOtherTarget)){
			dbRelation.setUpdateType(DbUpdateType.SHOULD_RELATION_CHANGE_CARDINALITY);
                        dbRelation.getAttr().setUpdateType(DbUpdateType.SHOULD_BE_DELETED);  //Нужно удалить все из нее савязи 
			dbRelation.getTargetClass().setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
                        dbRelation.setManyToMany(true);
                
		} else if (isRelationSeparateTable(rRelation) && !dbRelation.isManyToMany()) {
			dbRelation.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
                        dbRelation.getAttr().setUpdateType(DbUpdateType.SHOULD_BE_DELETED);  //Нужно удалить все из нее савязи 
			dbRelation.getTargetClass().setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
                        dbRelation.setManyToMany(true);
		} else if (!isRelationSeparateTable(rRelation) && dbRelation.isManyToMany()) {
                    dbRelation.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
                    DbClass trgCls = DbRepositoryDescriptor.getInstance().getClass(getTargetClass(rRelation).getId());
                    Iterator trgIter = this.getAllChildsAndSelf(trgCls).iterator();
                    while (trgIter.hasNext()) {
                    DbClass trg = (DbClass) trgIter.next();
                    trg.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
                    DbAttribute attr = new DbAttribute(dbRelation.generateAttrId(),Types.VARCHAR, trg);
                    attr.setRelation(dbRelation);
                    // Only the target's own column is recorded as the relation's attribute; the
                    // descendants' columns just point to the relation.
                    if (trg == trgCls)
                        dbRelation.setAttribute(attr);
                    attr.setDbClass(trg);
                    attr.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);
                    trg.AddAttribute(attr);
                    }
                    dbRelation.setDropTableFlag(true);
		} else if(!isRelationSeparateTable(rRelation)) {
			// A changed source keeps the column but marks it modified with cast status true;
			// checkCast later probes it again unless it is indexed.
			if(!getSourceClass(rRelation).getId().equals(dbRelation.getSourceClass().getId())) {
				String attrId = dbRelation.getAttr().getId();
				Collection<DbClass> cl = (Collection<DbClass>) DbRepositoryDescriptor.getInstance().getClassDescriptor().values();
				for (DbClass cls: cl) {
					Collection attrs = cls.getAttrs().values();
					for (Iterator attrIterator = attrs.iterator(); attrIterator.hasNext();) {
						DbAttribute attr =  (DbAttribute) attrIterator.next();
						if(attr.getId().equals(attrId)) {
							cls.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
							attr.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
							attr.setCastStatus(true);
							break;
						}
					}
				}
			}
			
			// A changed target deletes the old column wherever it is found; because this runs
			// after the source check, deletion overrides the modify mark on the same attribute.
			if(!getTargetClass(rRelation).getId().equals(dbRelation.getTargetClass().getId())) {
				String attrId = dbRelation.getAttr().getId();
				Collection<DbClass> cl = (Collection<DbClass>) DbRepositoryDescriptor.getInstance().getClassDescriptor().values();
				for (DbClass cls: cl) {
					Collection attrs = cls.getAttrs().values();
					for (Iterator attrIterator = attrs.iterator(); attrIterator.hasNext();) {
						DbAttribute attr =  (DbAttribute) attrIterator.next();
						if(attr.getId().equals(attrId)) {
							cls.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
							attr.setUpdateType(DbUpdateType.SHOULD_BE_DELETED);
							break;
						}
					}
				}
			}
			// Then makes sure the target and each of its descendants holds a column with the
			// relation's attribute id, creating any that is missing.
			Collection trgChilds = this
			.getAllChildsAndSelf( DbRepositoryDescriptor.getInstance().getClass(getTargetClass(rRelation).getId()));
			
			Iterator attrIter = trgChilds.iterator();
			while(attrIter.hasNext()) {
				DbClass cls = (DbClass) attrIter.next();
				String attId = dbRelation.getAttr().getId();
				Collection attrs = cls.getAttrs().values();
				boolean attrExists = false;
				for (Iterator attrIterator = attrs.iterator(); attrIterator.hasNext();) {
					DbAttribute attr =  (DbAttribute) attrIterator.next();
					if(attr.getId().equals(attId)) {
						attrExists = true;
						break;
					}
				}
				if(!attrExists) {
					cls.setUpdateType(DbUpdateType.SHOULD_BE_MODIFIED);
					DbAttribute atr = new DbAttribute(dbRelation.generateAttrId(),Types.VARCHAR, cls);
					atr.setRelation(dbRelation);
					atr.setDbClass(cls);
					atr.setUpdateType(DbUpdateType.SHOULD_BE_CREATED);
					cls.AddAttribute(atr);
				}
			} 
			
		}
	}
	
	 /**
	  * True only when both roles have cardinality code 2 or 3, e.g. A=2 and B=3 gives true, while
	  * A=1 and B=3 gives false.
	  */
	 public static boolean isRelationSeparateTable(IRelationDescriptor rRelation) {
		 if(
				((rRelation.getRoleA().getCardinality() == 3) || (rRelation.getRoleA().getCardinality() == 2)) &&
				((rRelation.getRoleB().getCardinality() == 3) || (rRelation.getRoleB().getCardinality() == 2))
			
			)
			 return true;
		 return false;
	 }
	 
	 /**
	  * True only when both roles have cardinality code 0 or 1.
	  */
	 public static boolean isRelationOne2One(IRelationDescriptor rRelation) {
		 if(
				((rRelation.getRoleA().getCardinality() == 0) || (rRelation.getRoleA().getCardinality() == 1)) &&
				((rRelation.getRoleB().getCardinality() == 0) || (rRelation.getRoleB().getCardinality() == 1))
			
			)
			 return true;
		 return false;
	 }
	 
	 public static DbClass getSourceClass(IRelationDescriptor rRelation) {
		 int cardA = rRelation.getRoleA().getCardinality();
		 int cardB = rRelation.getRoleB().getCardinality();
		 // Role A is the source only when A is 0 or 1 and B is 2 or 3, e.g. A=1, B=3; every other
		 // mix, such as A=3, B=3, makes B the source. getTargetClass returns the opposite role in
		 // each case.
		 if((cardA == 1 || cardA == 0) && (cardB == 2 || cardB == 3)) {
			 return DbRepositoryDescriptor.getInstance().getClass(rRelation.getRoleA().getClassDescriptor().getId());
		 } else {
			 return DbRepositoryDescriptor.getInstance().getClass(rRelation.getRoleB().getClassDescriptor().getId());
		 }
	 }
	 
	 public static DbClass getTargetClass(IRelationDescriptor rRelation) {
		 int cardA = rRelation.getRoleA().getCardinality();
		 int cardB = rRelation.getRoleB().getCardinality();
		 if((cardA == 1 || cardA == 0) && (cardB == 2 || cardB == 3)) {
			 return DbRepositoryDescriptor.getInstance().getClass(rRelation.getRoleB().getClassDescriptor().getId());
		 } else {
			 return DbRepositoryDescriptor.getInstance().getClass(rRelation.getRoleA().getClassDescriptor().getId());
		 }
	 }
	 /**
	  * Returns a common parent for two classes.
	  * @param cls1 - the first class
	  * @param cls2 - the second class
	  * @return DbClass if the common parent is find, or null in other case
	  */
	 private DbClass getCommonParentClass(String cls1, String cls2) {
		 // Walks cls1's chain from itself upward and, for each step, cls2's chain from itself
		 // upward; the first match is the nearest ancestor-or-self of cls1 that cls2 shares. The
		 // result comes from the singleton, so it is null if that class is not registered there.
		 IClassDescriptor rct = rpDescriptor.getClassDescriptorById(cls1);
		 IClassDescriptor rdt = rpDescriptor.getClassDescriptorById(cls2);
		 
		 while(rct != null) {
			 IClassDescriptor rdtc = rdt;
			 while(rdtc != null) {
				 if(rct.getId().equals(rdtc.getId())) {
					  return  DbRepositoryDescriptor.getInstance().getClass(rct.getId());
				 }
				rdtc = rdtc.getParent();
			 }
			 rct = rct.getParent();
		 }
		 
		 return null;
	 }
	 
	 /**
	  * Returns cls first, then every registered class that has cls as a proper ancestor at any
	  * depth; cls is not listed twice, because isSubClass excludes a class from being its own
	  * subclass.
	  */
	 private Collection getAllChildsAndSelf(DbClass cls) {
		 Collection childs = new ArrayList();
		 childs.add(cls);
		 Collection<DbClass> clss = (Collection<DbClass>) DbRepositoryDescriptor.getInstance().getClassDescriptor().values();
		 
		 for (Iterator clsIter = clss.iterator() ; clsIter.hasNext(); ) {
			 DbClass clz = (DbClass)clsIter.next();
			 if(isSubClass(cls, clz)) {
				childs.add(clz);
			}
		 }
		 
		return childs;
	}
	
	/**
	 * True when cls1 is a proper ancestor of cls2: the walk starts at cls2's parent, e.g. C under
	 * B under A gives true for (A, C) and false for (C, C). It returns false when cls2 is not in
	 * the repository or the chain ends.
	 */
	private boolean isSubClass(DbClass cls1, DbClass cls2) {
		IClassDescriptor trDescr = rpDescriptor.getClassDescriptorById(cls2.getId());
		while (true) {
			if (trDescr == null)
				return false;
			if (trDescr.getParent() == null)
				return false;
			if (trDescr.getParent().getId().equals(cls1.getId()))
				return true;
			trDescr = trDescr.getParent();
		}
	}
	
	
}
