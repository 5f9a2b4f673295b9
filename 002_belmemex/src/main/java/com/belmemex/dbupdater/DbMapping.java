package com.belmemex.dbupdater;

import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRelationDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.math.BigDecimal;
import java.sql.Types;

import org.apache.ojb.broker.util.JdbcTypesHelper;

/**
 * Naming rules for tables and columns, plus the mapping from repository types to column types.
 */
public class DbMapping {


	public static final String RELATION_TABLE_PREFFIX = "ir";
	
	public static final String CLASS_TABLE_PREFFIX = "ic";
	
	public static final String ATTRIBUTE_TABLE_PREFFIX = "ia";
	
    public static final String ID_FIELD = "id"; //устаревшоее поле
    public static final String ID_FIELD2 = "ia_00000000000000000000000000000001"; //новое посе
    
    public static final TypeDescriptor ID_COLUMN_TYPE = TypeDescriptor.OBJECTID; //тип первичного ключа
    public static final int ID_COLUMN_LENGTH = 64; //длина первичного ключа
    
    public static final String CREATION_TIME_FIELD = "creationTime";
    public static final String MODIFICATION_TIME_FIELD = "modificationTime";

   
	
	/**
	 * Возвращает имя колонки в БД для переданного атрибута
	 * @param attributeDescriptor
	 * @return
	 */
	public static String getAttributeColumnName(IAttributeDescriptor attributeDescriptor){
		return ATTRIBUTE_TABLE_PREFFIX+"_"+attributeDescriptor.getId();
	}

	/**
	 * Возвращает имя таблицы в БД для переданного класса
	 * @param classDescriptor
	 * @return Formed at "ic_" + ClassName + "_" + ClassID
	 */
	public static String getClassTableName(IClassDescriptor classDescriptor){
		return CLASS_TABLE_PREFFIX+"_"+classDescriptor.getName()+"_"+classDescriptor.getId();
	}
	
	
	/**
	 * Returns the text after the last '_', e.g. "ic_Task_42" gives "42". A name without '_' is
	 * returned whole.
	 */
	public static String getClassIdByClassTableName(String classTableName){
		return classTableName.substring(classTableName.lastIndexOf('_')+1, classTableName.length());
	}
	
	/**
	 * Возвращает имя таблицы в БД для переданного отношения
	 * @param relationDescriptor
	 * @return Formed at "ir_" + RelationName + "_" + RelationID
	 */
	public static String getRelationTableName(IRelationDescriptor relationDescriptor){
		// Если слов стало два? Лучше через _?
		return RELATION_TABLE_PREFFIX+"_"+relationDescriptor.getName()+"_"+relationDescriptor.getId();
	}
	

	/**
	 * Возвращает имя колонки в таблице отношения для переданной роли
	 * @param roleDescriptor
	 * @return
	 */
	public static String getRoleColumn(IRoleDescriptor roleDescriptor){
		// Role A gets suffix "a" and any other role "b", e.g. class id "7" as role A gives
		// "ia_7_a".
		String flag;
		if (roleDescriptor.getRelationDescriptor().getRoleA().equals(roleDescriptor)){
			flag="a";
		}
		else 
			flag="b";
		     
		return ATTRIBUTE_TABLE_PREFFIX + "_"+roleDescriptor.getClassDescriptor().getId()+"_"+flag;//todo нужно ли добавлять роли
	}
	
	/**
	 * Возвращает имя колонки в таблице класс-владелец для переданной роли
	 * @param roleDescriptor
	 * @return
	 */
	public static String getRoleFkColumn(IRoleDescriptor roleDescriptor){
		//todo might be broken, rile не участвует и его добавить. Для чего?
		return RELATION_TABLE_PREFFIX + "_"+ roleDescriptor.getRelationDescriptor().getId()+"_"+roleDescriptor.getClassDescriptor().getId(); 
	}
		
    /**
     * When a repository descriptor instance exists, its command maker decides the type and the
     * local table below is skipped. Date and datetime both become timestamp, and ObjectId and
     * LongBinaryItem are stored as varchar. Unmatched types give null.
     */
    public static String ojbColumnTypeByAttributeType(TypeDescriptor typeDescriptor){
    	Class javaType = typeDescriptor.getJavaType();
    	String columnType = null;
    	if(DbRepositoryDescriptor.getInstance() != null) return DbRepositoryDescriptor.getInstance().getCommandMaker().getOjbColumnType(typeDescriptor);
    	if (typeDescriptor.equals(TypeDescriptor.DATE))
    		columnType="timestamp";
    	else if (typeDescriptor.equals(TypeDescriptor.DATETIME))
    		columnType="timestamp";
    	else if (typeDescriptor.equals(TypeDescriptor.LONGTEXT))
    		columnType = "longvarchar";
    	else if (javaType.equals(ObjectId.class))
    		return "varchar";
    	else if (javaType.equals(LongBinaryItem.class))
    		return "varchar";
    	else if (javaType.equals(Character.class))
    		columnType="char";
    	else if (javaType.equals(Short.class))
    		columnType="smallint";
    	else if (javaType.equals(Integer.class))
    		columnType="integer";
    	else if (javaType.equals(Long.class))
    		columnType="bigint";
    	else if (javaType.equals(Byte.class))
    		columnType="tinyint";
    	else if (javaType.equals(Float.class))
    		columnType="real";
    	else if (javaType.equals(Double.class))
    		columnType="float";
    	else if (javaType.equals(String.class))
    		columnType="varchar";
    	else if (javaType.equals(BigDecimal.class))
    		columnType="decimal";
    	else if (javaType.equals(Boolean.class))
    		columnType="bit";
    	
    	return columnType;
    }
    
    /**
     * A null column type becomes Types.OTHER. Otherwise the OJB type name is resolved through
     * JdbcTypesHelper.
     */
    public static int getJdbcTypeByAttributeType(TypeDescriptor typeDescriptor){
    	String columnType = ojbColumnTypeByAttributeType(typeDescriptor);
    	
    	int jdbcType = 0;
    	
    	if (columnType != null)
    	    jdbcType =JdbcTypesHelper.getJdbcTypeByName(columnType).getType();
    	else
    	    jdbcType = Types.OTHER;
    	
    	return jdbcType;
    }
}
