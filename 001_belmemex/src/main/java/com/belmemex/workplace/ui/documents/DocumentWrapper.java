/*
 * Typed view over a document object: it reads and writes the document class's name, size, binary
 * content and modification-time attributes by attribute name, and stores the object. newInstance
 * creates a fresh object of the document class on a connection, while wrap adopts an existing one.
 * The launcher and resource-type helpers look up an operating-system program from the extension of
 * the stored name.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.eclipse.swt.program.Program;

public class DocumentWrapper {
	
	public static final String CLASS = "com.belmemex.models.standard.Document";

	static final String ATTR_NAME = "name";

	static final String ATTR_SIZE = "size";

	static final String ATTR_BINARY = "binary";

	static final String ATTR_MOD_TIME = "modificationTime";

	static final String DIR_CLIPBOARD = "Clipboard";

	private IObject document;

	private static Log log = LogService.getLog(DocumentWrapper.class);

	public static DocumentWrapper newInstance(IConnection connection){
		IObject o = connection.newObjectInstance(getClassDescriptor(connection));
		return new DocumentWrapper(o);
	}

	public static DocumentWrapper wrap(IObject object){
		return new DocumentWrapper(object);
	}

	public static IClassDescriptor getClassDescriptor(IConnection connection) {
		IRepositoryDescriptor rd = connection.getRepositoryDescriptor();
		return  rd.getClassDescriptor(CLASS);
	}

	private DocumentWrapper(IObject document){
		this.document = document;
	}

	public void setName(String name){
		document.setProperty(ATTR_NAME, name);
	}

	public void setSize(int size){
		document.setProperty(ATTR_SIZE, new Integer(size));
	}

	/**
	 * The binary item takes the current name attribute, so the name must be set before the file
	 * for the item to carry it.
	 */
	public void setFile(File file){
		LongBinaryItem item = new LongBinaryItem(getName(), file);
		document.setProperty(ATTR_BINARY, item);
	}

	/**
	 * Before storing, an object created by an account other than the current one is marked
	 * externally modified if it is not flagged yet. Any exception in that check is logged at debug
	 * level, and the store still happens. blocking chooses storeSync over store.
	 */
	public void store(boolean blocking) {
		try {
			if( ((BObject)document).getCreatedBy() != null && 
					((BObject)document).isExternallyModified() == false &&
					((BObject)document).getCreatedBy().getAccountId().equals(Personal.getAccount().getAccountId()) == false) {
					((BObject)document).setExternallyModified(new Boolean(true));				
			}
		} catch (Exception e) {
			log.debug("DocumentWrapper : Error storing file " + this.getName());
		}
		if(blocking)
			document.storeSync();
		else
			document.store();
		log.debug("DocumentWrapper : File " + this.getName()+ " stored");
	}

	public void store(){this.store(false);}

	public void storeSync(){this.store(true);}

	public BObject getBObject() {
		return (BObject)document;
	}

	long getLastModified(){
		return ((Date)document.getProperty(ATTR_MOD_TIME)).getTime();
	}

	String getName(){
		return (String) document.getProperty(ATTR_NAME);
	}

	/**
	 * Unboxes the size attribute, so an unset size throws a NullPointerException.
	 */
	int getSize(){
		return (Integer) document.getProperty(ATTR_SIZE);
	}

	InputStream getInputStream() throws IOException{
		return ((LongBinaryItem) document.getProperty(ATTR_BINARY)).getInputStream();
	}

	String getClassCaption(){
		IConnection connection = document.getConnection();
		return connection.getResourceFactory().getCaption(getClassDescriptor(connection));
	}

	String getResourceType() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClassCaption());
		Program launcher = getLauncher();
		if (launcher != null) {
			sb.append('/');
			sb.append(launcher.getName());
		}
		return sb.toString();
	}

	Program getLauncher() {
		return Program.findProgram(getFileExtension(getName()));
	}

	/**
	 * Persistent means the connection can find an object with this document's id.
	 */
	boolean isPersistent() {
		return document.getConnection().getByObjectId(document.getId()) != null;
	}

	/**
	 * Returns the text from the last dot on: "archive.tar.gz" gives ".gz"; a name without a dot
	 * gives an empty string.
	 */
	public static String  getFileExtension(String name){
		int lastIndexOfDot = name.lastIndexOf('.');
		return lastIndexOfDot >= 0 ? name.substring(lastIndexOfDot) : "";
	}

}
