/*
 * Extends the wrapped model object with folder membership, size and conflict-tracking properties,
 * deletion, validation and copying. copy picks a path by class descriptor: a document is rebuilt
 * by copyFile, which streams its binary content into a fresh file in a Clipboard folder under the
 * system temp directory, while other classes get a new instance of the same class. Any attribute
 * still unset on the copy is then filled from the source, and discussions also carry their items
 * over, duplicated through copyDiscussionItem when a target connection is given.
 */
package com.belmemex.models.base;

import com.belmemex.core.log.Log;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectValidator;
import com.belmemex.objectmanager.ObjectValidatorFactory;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.util.Collection;
import java.util.Date;

public class BObject extends AObject
{
	private static final long serialVersionUID = 2819375701766900717L;
	/**
	 * Matched against class descriptors in copy to choose the discussion and document branches.
	 */
	public static final String DISCUSSION_CLASS_NAME = "com.belmemex.models.standard.Discussion";
	public static final String FILE_CLASS_NAME = "com.belmemex.models.standard.Document";
	
	private static final String ATTR_NAME = "name";
	private static final String ATTR_BINARY = "binary";
	
	private static final String DIR_CLIPBOARD = "Clipboard";
	
	public void delete(boolean permament)
	{
		getConnection().delete(this, permament);
	}
	
	public Collection getFolders()
	{
		return getObjectsByRelation("ObjectsInFolder", "folders");
	}
	
	public Boolean isExternallyModified()
	{
		return (Boolean)getProperty("isExternallyModified");
	}

	public void setExternallyModified(Boolean isExternallyChanged)
	{
		setProperty("isExternallyModified", isExternallyChanged);
	}
	public String getConflictCreatorId()
	{
		return (String)getProperty("conflictCreatorId");
	}

	public void setConflictCreatorId(String conflictCreatorId)
	{
		setProperty("conflictCreatorId", conflictCreatorId);
	}

	public ObjectId getConflictObjectId()
	{
		return (ObjectId)getProperty("conflictObjectId");
	}

	public void setConflictObjectId(ObjectId conflictObjectId)
	{
		//note: set to objectId of conflict object
		setProperty("conflictObjectId", conflictObjectId);
	}

	public Date getConflictTime()
	{
		return (Date)getProperty("conflictTime");
	}

	public void setConflictTime(Date conflictTime)
	{
		//note: set to time of conflict creation.
		setProperty("conflictTime", conflictTime);
	}

	public ObjectId getOriginalFolderId()
	{
		return (ObjectId)getProperty("originalFolderId");
	}

	public void setOriginalFolderId(ObjectId originalFolderId)
	{
		setProperty("originalFolderId", originalFolderId);
	}

	public void dump(Log log)
	{
		if (log.isDebugEnabled())
		{
			StringBuffer properties = new StringBuffer("BObject properties/relatives:\n");
			properties.append("Name = " + toString()).append('\n');
			properties.append("Id = " + getId()).append('\n');
			properties.append("Folders :").append('\n');
			// Lists every folder reached through the ObjectsInFolder relation, one per line.
			for (Folder folder : (Collection<Folder>)getFolders())
			{
				properties.append(folder).append('\n');
			}
			log.debug(properties.toString());
		}
	}
	
	public Integer getSize()
	{
		return (Integer)getProperty("size");
	}

	public void setSize(Integer size)
	{
		setProperty("size", size);
	}

	public Integer getConflictType()
	{
		return (Integer)getProperty("conflictType");
	}

	public void setConflictType(Integer conflictType)
	{
		setProperty("conflictType", conflictType);
	}
	
	public boolean isSizeComputable()
	{
		return true;
	}
	
	/**
	 * A null connection creates the copy through this object's own connection. Attributes the new
	 * instance already holds, such as the binary set by copyFile, are left alone, so only null
	 * attributes are copied. Without a connection, discussion items are the same objects added to
	 * the copy rather than duplicates.
	 */
	public BObject copy(IConnection connection)
	{
		BObject result = null;
		if(this.getClassDescriptor().equals(getConnection().getRepositoryDescriptor().getClassDescriptor(FILE_CLASS_NAME)))
		{
			result = copyFile(connection);
		}
		else
		{
			result = connection == null ? (BObject)getConnection().newObjectInstance(this.getClass()) : (BObject)connection.newObjectInstance(this.getClass()); 
		}
		for (IAttributeDescriptor attribute : this.getClassDescriptor().getAttributes())
		{
			if (null == result.getProperty(attribute))
			{
				result.setProperty(attribute, getProperty(attribute));
			}
		}
		if (this.getClassDescriptor().equals(getConnection().getRepositoryDescriptor().getClassDescriptor(DISCUSSION_CLASS_NAME)))
		{
			for (AObject item : (Collection<AObject>)this.getObjectsByRelation("DiscussionItems", "items"))
			{
				if (connection != null)
				{
					result.addObjectByRelation("DiscussionItems", "items", copyDiscussionItem(item, connection));
				}
				else
				{
					result.addObjectByRelation("DiscussionItems", "items", item);
				}
			}
		}
		
		return result;
	}

	/**
	 * Takes the last path element of the name attribute and splits it at the last dot, e.g.
	 * report.v2.pdf gives report.v2 and .pdf, while a name without a dot gets an empty extension.
	 * Both streams are closed whether or not the copy succeeded, and errors from closing are
	 * ignored.
	 */
	private BObject copyFile(IConnection connection)
	{

        String folderName = DIR_CLIPBOARD;
        String nameValue = new java.io.File((String)getProperty(ATTR_NAME)).getName();
		int posExt = nameValue.lastIndexOf('.');
		String nameExt = posExt >= 0 ? nameValue.substring(posExt) : "";
        String nameFile = posExt >= 0 ? nameValue.substring(0, posExt) : nameValue;

        java.io.File targetFile = null;
        java.io.InputStream inputStream = null;
        java.io.OutputStream outputStream = null;
        try
        {
            // Any exception while reading or writing is caught here and rethrown, so no copy is
            // created without its content.
            inputStream = ((LongBinaryItem)getProperty(ATTR_BINARY)).getInputStream();

            targetFile = createTempFile(nameFile, nameExt, folderName);
            outputStream = new java.io.BufferedOutputStream(new java.io.FileOutputStream(targetFile));

            LongBinaryItem.copy(inputStream, outputStream);
        }
        catch(Exception exc)
        {
            throw new RuntimeException("Could not copy document content", exc);
        }
        finally
        {
            if (inputStream != null)
            try{ inputStream.close(); }catch(java.io.IOException exc){}
            if (outputStream != null)
            try{ outputStream.close(); } catch(java.io.IOException exc){}
        }
		
		// The new instance is made from the class descriptor, and its binary points at the temp
		// file under the base name without extension.
		BObject result = connection == null ? (BObject)getConnection().newObjectInstance(this.getClassDescriptor()) : (BObject)connection.newObjectInstance(this.getClassDescriptor()); 
		result.setProperty(ATTR_BINARY, new LongBinaryItem(nameFile, targetFile));
		
		return result;
	}
	
	/**
	 * Only called with a non-null connection; copies each attribute still null on the new item
	 * from the source item.
	 */
	private AObject copyDiscussionItem(AObject item, IConnection connection)
	{
		AObject result = (AObject)connection.newObjectInstance(item.getClass());
		for (IAttributeDescriptor attribute : item.getClassDescriptor().getAttributes())
		{
			if (null == result.getProperty(attribute))
			{
				result.setProperty(attribute, item.getProperty(attribute));
			}
		}
		
		return result;
	}
	
    /**
     * Creates the folder if it is missing; the loop ends only once createNewFile succeeds and the
     * file is writable, e.g. with report.pdf and report(1).pdf already present the result is
     * report(2).pdf.
     */
    private java.io.File createTempFile(String tempName, String tempExt, String folderName)
    throws java.io.IOException
    {
        String path = System.getProperty("java.io.tmpdir") + java.io.File.separator+ folderName;
        java.io.File folder = new java.io.File(path);
        
        if (!folder.exists())
        {
            folder.mkdir();
        }

        // append a counter "(n)" to the name until a new writable file can be created
        java.io.File result = new java.io.File(folder, tempName + tempExt);
        for (int i = 1; true; i++)
        {
            if (result.createNewFile() && result.canWrite())
            {
                break;
            }
            result = new java.io.File(folder, tempName + '(' + (Integer.toString(i)) + ')' + tempExt);
        }

        return result;
    }
    
	/**
	 * Delegates to the validator ObjectValidatorFactory supplies for this object; when the factory
	 * returns null the object counts as valid.
	 */
	public boolean isValid()
	{
		IObjectValidator validator = ObjectValidatorFactory.createValidator(this);
		if(validator != null)
		{
			return validator.isValid(this);
		}
		return true;
	}

}
