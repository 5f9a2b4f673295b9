/*
 * Runs an OQL-derived criteria as an OJB report query and returns the selected columns as a
 * Dataset. Parameters are bound into the inherited criteria first. When no columns were given,
 * every attribute name of the target class is selected. The broker is held only while the Dataset
 * copies the rows and is released in finally. Any failure is rethrown as OmRuntimeException.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.DatasetIterator;
import com.belmemex.objectmanager.DatasetQuery;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.Iterator;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.query.QueryFactory;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

class DatasetQueryImpl extends OqlQueryImpl implements DatasetQuery
{
	private String[] columns;

	public DatasetQueryImpl(ConnectionImpl connection, IClassDescriptor targetEntity,
			                String oqlQueryString, String[] columns)
	{
		super(connection, targetEntity, oqlQueryString);
		
		this.columns = columns;
	}
	

	public String[] getColumns()
	{
		return columns;
	}
	
	
	public DatasetIterator queryDatasetIterator(Object[] parameters)
	{
		connImpl.activateOjbRepository();
		
		DatasetIterator resIter = null;
		
		try
		{
			// Null parameters skip binding and leave the criteria as parsed.
			if(parameters != null)
				bindParameters(parameters);

			ReportQueryByCriteria query = QueryFactory.newReportQuery(
					getTargetClass().getJavaVoClass(), ojbCriteria);

			String[] dsColumns;
			
			if(getColumns() == null)
			{
				IAttributeDescriptor[] arrayTmp = getTargetClass().getAttributes();

				dsColumns = new String[arrayTmp.length];

				for(int i = 0; i < arrayTmp.length; i++)
				{
					dsColumns[i] = arrayTmp[i].getName();
				}
			}
			else
			{
				dsColumns = getColumns();
			}

			// Dataset indexes its columns from query.getAttributes(), so column positions follow
			// this array's order.
			query.setAttributes(dsColumns);

			Iterator dbIterator = null;
			
			PersistenceBroker pb = connImpl.createBroker();
			
			try
			{
				dbIterator = pb.getReportQueryIteratorByQuery(query);
				
				resIter = new Dataset(dbIterator, query.getAttributes());
			}
			finally
			{
				connImpl.releaseBroker(pb);
			}
		}
		catch(Exception e)
		{
			throw new OmRuntimeException("Exception while quering objects", e);
		}

		return resIter;
	}
}
