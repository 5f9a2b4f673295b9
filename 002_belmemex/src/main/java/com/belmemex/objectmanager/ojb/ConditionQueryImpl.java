/*
 * Builds an OJB Criteria from simple conditions and runs it against the value-object class of a
 * target entity, wrapping the results as connection objects. The constructor activates the
 * connection's OJB repository. When the connection has a dynamic space, it also adds an equality
 * filter on that space's id, so every later query is limited to it. Each addCondition ANDs one
 * sub-criteria onto the shared criteria. The query methods can then be called repeatedly; each
 * borrows a broker from the connection and releases it in finally.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.ConditionQuery;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.Condition;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.Collection;
import java.util.Iterator;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;
import org.apache.ojb.broker.query.QueryFactory;

public class ConditionQueryImpl implements ConditionQuery
{
	private Criteria criteria;
	private IClassDescriptor targetClass;
	private IConnection connection;

	public ConditionQueryImpl(IConnection connection, IClassDescriptor targetClass)
	{
		this.targetClass = targetClass;
		this.connection = connection;
		
		((ConnectionImpl) connection).activateOjbRepository();
		
		criteria = new Criteria();

		if(connection.getDynamicSpace() != null)
		{
			addCondition(Condition.EQUAL, "dynamicSpaceList.id", connection.getDynamicSpace().getId());
		}
	}
	
	
	public Collection queryCollection()
	{
		Collection result = null;

		PersistenceBroker pb = ((ConnectionImpl) connection).createBroker();
		
		try
		{
			QueryByCriteria query = QueryFactory.newQuery(
										targetClass.getJavaVoClass(), criteria);

			result = pb.getCollectionByQuery(query);

			// Value objects are wrapped into connection objects before the broker is released.
			result = OjbObject.wrapValueObjectCollection(connection, result, true);
		}
		finally
		{
			((ConnectionImpl) connection).releaseBroker(pb);
		}

		return result;
	}

	
	public Iterator queryIterator()
	{
		Iterator result = null;

		PersistenceBroker pb = ((ConnectionImpl) connection).createBroker();
		
		try
		{
			QueryByCriteria query = QueryFactory.newQuery(
					targetClass.getJavaVoClass(), criteria);

			// IoIterator copies every row in its constructor, so iteration does not need the
			// broker that is released below.
			result = new IoIterator(connection, targetClass,
					pb.getIteratorByQuery(query));
		}
		finally
		{
			((ConnectionImpl) connection).releaseBroker(pb);
		}

		return result;
	}
	

	public void addCondition(Condition operator, 
			                 IAttributeDescriptor attrDescr, Object value)
	{
		addCondition(operator, attrDescr.getName(), value);
	}
	

	private void addCondition(Condition operator, 
			                  String attrName, Object value)
	{
		Criteria subCriteria = new Criteria();
		
		// EQUAL with null becomes IS NULL, because an SQL equality comparison with null matches no
		// rows.
		if(operator == Condition.EQUAL)
		{
			if(value == null)
			{
				subCriteria.addIsNull(attrName);
			}
			else
			{
				subCriteria.addEqualTo(attrName, value);
			}
		}
		else if(operator == Condition.NOT_EQUAL)
		{
			if(value == null)
			{
				subCriteria.addNotNull(attrName);
			}
			else
			{
				// NOT_EQUAL with a value builds (attr <> value OR attr IS NULL), so rows where the
				// attribute is null are included too.
				subCriteria.addNotEqualTo(attrName, value);
				
				Criteria subSubCriteria = new Criteria();
				
				subSubCriteria.addIsNull(attrName);
				
				subCriteria.addOrCriteria(subSubCriteria);
			}
		}
		else if(operator == Condition.LIKE)
		{
			// LIKE matches anywhere: the value abc becomes %abc%, and a null value becomes the
			// literal text %null%.
			String template = "%" + value + "%";

			subCriteria.addLike(attrName, template);
		}
		
		// Other operators add an empty sub-criteria.
		criteria.addAndCriteria(subCriteria);
	}
}
