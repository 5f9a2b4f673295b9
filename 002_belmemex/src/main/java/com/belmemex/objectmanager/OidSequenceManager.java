/*
 * Supplies OJB with object identities: instead of the high/low counters of its superclass,
 * getUniqueValue builds an ObjectId from the class id mapped to the field's table plus a freshly
 * generated hex UUID.
 */
package com.belmemex.objectmanager;

import com.belmemex.dbupdater.DbMapping;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.util.UUID;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.metadata.FieldDescriptor;
import org.apache.ojb.broker.util.sequence.SequenceManagerException;
import org.apache.ojb.broker.util.sequence.SequenceManagerHighLowImpl;

public class OidSequenceManager extends SequenceManagerHighLowImpl {
    public OidSequenceManager(PersistenceBroker brokerForClass) {
		super(brokerForClass);
	}
 
	/**
	 * Supplies a new unique identity (oid) for objects with autoincrement fields.
	 * (attribute 'autoincrement=TRUE')
	 * <br>
	 */
	public Object getUniqueValue(FieldDescriptor field)
			throws SequenceManagerException {
		// Only the UUID half changes between calls for one table; the class half comes from the
		// table's full name.
		String idClass = DbMapping.getClassIdByClassTableName
			(field.getClassDescriptor().getFullTableName()); 
		String idVo = UUID.generateUUIDHex();
		return new ObjectId(idClass, idVo);
	}
}
