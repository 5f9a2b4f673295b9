/*
 * Describes one column of a class table for the database updater: its database id, a type code,
 * the owning DbClass, an optional DbRelation and a pending update kind. setDbClass links the
 * attribute to its repository attribute descriptor by id. getRpType and getRpLength read type and
 * length from that descriptor, or use the primary key type and length for a relation column that
 * has none. getSQLName builds the column name from the attribute prefix for plain attributes and
 * from the relation otherwise.
 */
package com.belmemex.dbupdater;

import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;

final class DbAttribute {
	private String id = "";//название в базе
	private int type = -1; 
	private int length = 0;
	private DbClass dbClass; //класс-владелец
	private IAttributeDescriptor attrDescr; // дексриптор атрибута в реп-дескрипторе
	private DbRelation rel = null;
	
	private int updateType = DbUpdateType.NOTHING_TO_DO;
	
	private boolean castSuccessful = true;
	
	/**
	 * Конструктор 
	 * @param id - id атрибута в базе (с именем таблицы только для джоина)
	 * @param type- тип qed
	 * @param dbClass - владельце
	 */
	public DbAttribute(String id, int type, DbClass dbClass) {
		super();
		this.id = id;
		this.type = type;
		this.attrDescr = null;
	}

	
	/**
	 * id с символом '_' означает атрибут отношения
	 * @return
	 */
	public boolean isRelation(){
		// Any underscore counts: id "12_a" is a relation, "12" is not.
		if (id.indexOf("_") >=0 )
			return true;
		return false;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public DbRelation getRelation() {
		return rel;
	}

	public void setRelation(DbRelation rel) {
		this.rel = rel;
	}

	public int getType() {
		return type;
	}
	
	public int getLength(){
		return length;
	}
	
	public void setLength(int length){
		this.length = length;
	}


	public boolean getCastStatus(){
		// Reports success only for an attribute without a relation; one with a relation returns
		// false even when castSuccessful is true.
		if (this.castSuccessful == true && !this.isIndexed()) return true; 
		return false;
	}
	public void setCastStatus(boolean castStatus){
		 this.castSuccessful = castStatus   ;
	}
	
	public String getId() {
		return id;
	}

	public IAttributeDescriptor getAttributeDescriptor() {
		return attrDescr;
	}


	public DbClass getDbClass() {
		return dbClass;
	}
	
	public void setDbClass(DbClass dbClass){
		this.dbClass = dbClass;
		if(dbClass != null && dbClass.getClassDescriptor() != null){
			// The lookup needs both the class and its descriptor; otherwise attrDescr keeps its
			// previous value.
			this.attrDescr = dbClass.getClassDescriptor().getAttributeDescriptorById(id);
		}
		
	}

	public boolean isIndexed(){
		// Here, indexed means a relation is attached.
		if (rel != null) return true;
		return false;
	}


	public String getSQLName(){
		String prefix = DbMapping.ATTRIBUTE_TABLE_PREFFIX;
		String id = "";
		String sqlName = "";
		
		// Relation columns are named from the relation prefix and rel.generateAttrId(), plain ones
		// from the attribute prefix and id, e.g. id "5" gives "ia_5".
		if ( isIndexed() ) 
			sqlName = DbMapping.RELATION_TABLE_PREFFIX + "_" + rel.generateAttrId();
		else
			sqlName = prefix + "_" + this.id;
       
		return sqlName;
	}
	
 
	/**
	 * Only a relation attribute may lack a descriptor here. Any other attribute reaches
	 * attrDescr.getType(), so setDbClass must already have found its descriptor.
	 */
	public TypeDescriptor getRpType(){
		TypeDescriptor type = null;
		// атрибут для идентификатора связи получает тип первичного ключа
		if (  attrDescr == null && isIndexed() ) {
			type = DbMapping.ID_COLUMN_TYPE;
		}

		else 
			type = attrDescr.getType();
		return type;
	}
	
	public int getRpLength(){
		int length = 0;
		// Same rule as getRpType: a relation column without a descriptor takes the primary key
		// length, and any other column reads attrDescr.
		if (  attrDescr == null && isIndexed() ) {
			length = DbMapping.ID_COLUMN_LENGTH;
		}
		else length = attrDescr.getLength();
		return length;
		
	}
		
	
}
