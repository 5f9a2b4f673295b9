/*
 * Keeps BinaryMapping records in the personal connection that pair a binary id with a numeric
 * sequence number, and renames entity binary files to sequence-based names. New numbers are the
 * current maximum seqNum plus one. createNewMaxSeqNumMapping and updateBinaries both read that
 * maximum and store new mappings while holding the class lock, so their read-then-store steps do
 * not interleave with each other. updateBinaryFolder picks long file names in a folder and
 * resolves each to a stored object and attribute. It then renames the file, points the attribute
 * at the new file and records the old name as the binary id.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.models.base.AObject;
import com.belmemex.models.personal.BinaryMapping;
import com.belmemex.objectmanager.DatasetIterator;
import com.belmemex.objectmanager.DatasetQuery;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

/**
 *
 * A utility class for computing binary-files mappings - classes - entities
 * 
 */
public class BinaryMappingHelper
{
	public static final String BINARY_PREFIX = "bi_";

	/**
	 * Obtain the next max sequence number and creates new mapping
	 */
	public synchronized static double createNewMaxSeqNumMapping(String binaryId)
	{	
		// Example: with a stored maximum of 4.0 the new mapping gets 5.0. With no mappings
		// getMaxSeqNum yields 0, so the first mapping gets 1.0.
		double maxSeqNum = getMaxSeqNum() + 1d;
		
		createNewMapping(binaryId, maxSeqNum);
		
		return maxSeqNum;
	}

	
	/**
	 * Runs a report query for max(seqNum) over all mappings. It returns 0 when there is no row,
	 * the row is not an array, or the value is not a Double, such as the null that MAX gives on an
	 * empty table.
	 */
	private static double getMaxSeqNum()
	{
		double result = 0d;
		
		IConnection conn = ObjectManagerFactory.getInstance().getPersonalConnection();

		DatasetQuery query = conn.createDatasetQuery(
				conn.getRepositoryDescriptor().getClassDescriptor(BinaryMapping.class),
				null, new String[]{"max(seqNum)"});

		DatasetIterator iter = conn.getDatasetIteratorByOql(query, null);

		if(iter.hasNext())
		{
			Object obj = iter.next();
			
			if(obj instanceof Object[])
			{
				Object[] values = (Object[]) obj;

				if(values != null && values.length > 0)
				{
					Object value = values[0];

					if(value instanceof Double)
					{
						result = (Double) value;
					}
				}
			}
		}
		
		return result;
	}
	

	private static void createNewMapping(String binaryId, double maxSeqNum)
	{
		IConnection conn = ObjectManagerFactory.getInstance().getPersonalConnection();

		BinaryMapping binMapping = BinaryMapping.newBinaryMappingInstance(conn);

		binMapping.setBinaryId(binaryId);
		binMapping.setSeqNum(maxSeqNum);

		binMapping.storeLocally();
	}
	

	/**
	 * performs a query to extract BinaryMapping objects with given Sequence Number
	 */
	public static Iterator<?> getBinaryMappingIteratorBySeqNum(double seqNum)
	{	
		IConnection conn = ObjectManagerFactory.getInstance().getPersonalConnection();
		
		IClassDescriptor classDescriptor = conn.getRepositoryDescriptor().getClassDescriptor(BinaryMapping.class);
		
		return conn.getIteratorByOql(classDescriptor, "seqNum=$1", new Object[] {seqNum});
	}
	

	/**
	 * performs a query to extract BinaryMapping objects with given Binary UUID
	 */
	public static Iterator<?> getBinaryMappingIteratorByBinaryId(String binaryId)
	{	
		IConnection conn = ObjectManagerFactory.getInstance().getPersonalConnection();
		
		IClassDescriptor classDescriptor = conn.getRepositoryDescriptor().getClassDescriptor(BinaryMapping.class);
		
		return conn.getIteratorByOql(classDescriptor, "binaryId=$1", new Object[] {binaryId});
	}
	

	/**
	 * Delete the first BinaryMapping object with given Binary UUID
	 */
	public static void deleteBinaryMappingByBinaryId(String binaryId)
	{
		IConnection conn = ObjectManagerFactory.getInstance().getPersonalConnection();

		Iterator<?> iter = conn.getIteratorByOql(
				conn.getRepositoryDescriptor().getClassDescriptor(BinaryMapping.class),
				"binaryId=$1", new Object[] {binaryId});

		// Only the first match is deleted; any further mappings with the same binary id stay.
		if(iter.hasNext())
		{
			Object obj = iter.next();

			if(obj instanceof BinaryMapping)
			{
				BinaryMapping binMapping = (BinaryMapping) obj;

				conn.deleteLocally(binMapping);
			}
		}
	}
	

	/**
	 * Updates all binaries which associated with an entity
	 */
	public static void updateBinaryFolder(File binDir, IConnection conn)
	{
		File[] binaries = binDir.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				// Only names longer than 96 characters pass, so short names such as the bi_ names
				// produced below are left alone.
				if(file.getName().length() > 60 + 36)
				{
					return true;
				}

				return false;
			} 
		});

		// listFiles returns null when binDir is not a readable directory, so that case does
		// nothing, and so does an empty folder.
		if(binaries != null && binaries.length > 0)
		{
			updateBinaries(binaries, conn);
		}
	}
	

	/**
	 * Updates the binaries which are associated with an entity
	 */
	private synchronized static void updateBinaries(File[] binaries, IConnection conn)
	{
		// Read once before the loop and then advanced locally, so each renamed file in this batch
		// gets the next number.
		double maxSeqNum = getMaxSeqNum();

		for(File binFile: binaries)
		{
			String name = binFile.getName();
			// The name is parsed by position: the first 64 characters are the object id, the first
			// 32 are the class id, and everything after index 65 is the attribute id. Files whose
			// object is not found are skipped.
			ObjectId objId = ObjectId.fromString(name.substring(0, 64));
			IObject object = conn.getByObjectId(objId);

			if(object != null)
	        {	  
				IClassDescriptor classDescriptor =
						conn.getRepositoryDescriptor().getClassDescriptorById(
				                               name.substring(0, 32)); 
	            
				IAttributeDescriptor[] descriptors = classDescriptor.getAttributes();

				String binAttrId = name.substring(65);
	
				Object valObj = OjbObject.getValueObject(object);

				for(IAttributeDescriptor attrDescr: descriptors)
				{
       				Object value = VOManipulator.getProperty(attrDescr, valObj);

       				// Only binary-typed attributes whose id matches the one in the file name are
       				// renamed.
       				if(value instanceof OjbLongBinaryItem)
       				{
       					if(attrDescr.getId().equals(binAttrId))
		        		{
       						OjbLongBinaryItem binItem = (OjbLongBinaryItem) value;

							// set new mapping
		    				StringBuilder sb = new StringBuilder();
		    				
		    				maxSeqNum++;
		    				
		    				// Formats the number without a fraction: 7.0 becomes 7.0 at scale 1
		    				// and is cut at the dot to 7, giving the file name bi_7 in the same
		    				// folder.
		    				String seqNum = new BigDecimal(maxSeqNum).setScale(1, RoundingMode.DOWN).toPlainString();
		    				
		    				seqNum = seqNum.substring(0, seqNum.indexOf('.'));
		    				
		    				sb.append(binFile.getParent()).append(File.separator).
		    					append(BINARY_PREFIX);// new file name
		    				
		    				sb.append(seqNum);
		    				
		    				File newBinFile = new File(sb.toString());
		    				
		    				// If the rename fails, the attribute and mappings stay unchanged for
		    				// this file, but maxSeqNum has already been advanced.
		    				if(binFile.renameTo(newBinFile))
		    				{
		    					LongBinaryItem binaryItem = new LongBinaryItem(binItem.getName(), newBinFile);

		    					object.setProperty(attrDescr, binaryItem);
		    					
		    					if(object instanceof AObject)
		    					{
		    						AObject icebergObject = (AObject) object;

		    						// Stores the object through its own connection with the raw
		    						// store call.
		    						icebergObject.getConnection().storeInternallyRaw(icebergObject);		
		    					}
		    					
		    					// The original long file name becomes the binary id of the new
		    					// mapping.
		    					BinaryMappingHelper.createNewMapping(name, maxSeqNum);
		    				}
		        		}
       				}
				}
        	}
		}
	}
}
