/*
 * Copies an object's attribute values into a new instance created on the cloner's connection. Long
 * binary values are written out to temporary files that back the copies. Each file is kept in a
 * synchronized list until flushGarbageFiles deletes it, and WorkspaceFactory flushes only after
 * every clone has been stored.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.ojb.OjbLongBinaryItem;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultObjectCloner extends AbstractObjectCloner {

	public DefaultObjectCloner(IObject srcObject, IConnection conn) {
		super(srcObject, conn);
		garbageFiles = Collections.synchronizedList(new ArrayList<File>());
		
	}

	@Override
	public IObject getClonedObject() {
		IObject src = getSourceObject();
		IConnection conn = getConnection();
		// Returns null without cloning when the source or connection is unset, or when the
		// connection's repository has no descriptor for the source's runtime class.
		if (src == null || conn == null) return null;
		IClassDescriptor cd = conn.getRepositoryDescriptor().getClassDescriptor(
				src.getClass());
		if (cd == null) return null;
		IObject dst = conn.newObjectInstance(cd);
		
		for (IAttributeDescriptor ad : src.getClassDescriptor().getAttributes()){
			Object srcProperty, dstProperty;
			dstProperty = dst.getProperty(ad);
			// A value already present on the fresh instance is kept unless the attribute is
			// boolean; boolean attributes are always overwritten from the source.
			if (dstProperty!=null && !ad.getType().equals(TypeDescriptor.BOOLEAN)) continue;
			srcProperty = src.getProperty(ad);
			if (srcProperty instanceof OjbLongBinaryItem){
				OjbLongBinaryItem item = (OjbLongBinaryItem) srcProperty;
				File f = extractBinaryFile(item);
				// If extraction fails, the attribute stays unset on the copy.
				if (f != null){
					dst.setProperty(ad, new OjbLongBinaryItem(item.getName(), f));
					addGarbageFile(f);
				}
			}else
				dst.setProperty(ad, srcProperty);
		}
		
		return dst;
	}
	
	private File extractBinaryFile(OjbLongBinaryItem item){
		InputStream srcBis = null;
		OutputStream bos =  null;
		
		File temp = null;
		try {
			
		// The item name becomes the temp-file prefix and "tmp" the suffix. Java rejects prefixes
		// under three characters, which lands in the catch and yields null.
		temp = File.createTempFile(item.getName(), "tmp", new File(
				   System.getProperty("java.io.tmpdir")));
		
		srcBis = item.getInputStream();
		
		bos = new BufferedOutputStream(new FileOutputStream(temp));
		LongBinaryItem.copy(srcBis, bos);
		
		// The finally block closes the buffered stream before this return reaches the caller,
		// which flushes the last buffered bytes into the file.
		return temp;
		} catch (Exception e){
			
			// A partly written file is queued so the next flush deletes it.
			if (temp != null)
				addGarbageFile(temp);
			e.printStackTrace();
		
		} finally {
			
			if (srcBis != null)
				try {srcBis.close(); } catch (IOException e) {}
			if (bos != null)
				try {bos.close(); } catch (IOException e) {}
			
		}
		return null;
	}
	
	@Override
	public List<File> getGarbageFiles() {
	return garbageFiles;
	}

	@Override
	public void flushGarbageFiles() {
		for (File  f : garbageFiles){
			f.delete();
		}
		garbageFiles.clear();
	}
	
	private void addGarbageFile(File file){
		garbageFiles.add(file);
	}
	
	private List<File> garbageFiles;

}
