/*
 * An OJB-manageable hash set for many-to-many collections that accepts only AObjectVO elements.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.repository.runtime.IRoleDescriptor;

import org.apache.ojb.broker.util.collections.ManageableHashSet;

public class ManyToManyHashSet extends ManageableHashSet
{
	private static final long serialVersionUID = 5081385037854092340L;

	private AObjectVO hostObject;
	
	private IRoleDescriptor role;
	

	public boolean add(Object element)
	{
		// add and remove both reject any other element, including null, with an OmRuntimeException
		// and leave the set unchanged.
		if(!(element instanceof AObjectVO))
			throw new OmRuntimeException("Only IcebergValueObject is applicable");
		
		return super.add(element);
	}

	
	public boolean remove(Object element)
	{
		if(!(element instanceof AObjectVO))
			throw new OmRuntimeException("Only IcebergValueObject is applicable");

		return super.remove(element);
	}
}
