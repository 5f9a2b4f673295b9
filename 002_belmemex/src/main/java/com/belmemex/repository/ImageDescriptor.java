/*
 * Holds one named image inside an image list: its file name, kept in the "file-name" attribute,
 * and its bytes, loaded on the first getImage and cached. The source of the bytes depends on the
 * repository file type: a model/images directory, a JAR entry or a class-path resource. Renames
 * are checked against the owning list and then re-keyed there. Changes go through markModified, so
 * save rewrites the file only for modified images.
 */
package com.belmemex.repository;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.util.JarLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

public class ImageDescriptor extends NamedDescriptor {

	private static final Log log = LogService.getLog(ImageDescriptor.class);

	protected ImageListDescriptor imageListDescriptor;
	protected String fileName;
	protected byte[] image;

	protected ImageDescriptor(ImageListDescriptor imageListDescriptor){
		this.imageListDescriptor = imageListDescriptor;
	}

public RepositoryDescriptor getRepositoryDescriptor() {
	return imageListDescriptor.getRepositoryDescriptor();
}

public ImageListDescriptor getImageListDescriptor() {
		return imageListDescriptor;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTagName(){
		return "image";
	}

	/**
	 * Loads only while image is null; every read failure is swallowed and leaves it null, so a
	 * later call tries again.
	 */
	public byte[] getImage() {
		if (image == null) {
			// 1: file system, 0: jar file, 2: class path
			if (getRepositoryDescriptor().getFileType() == RepositoryConstants.XML_TYPE) {
				try {
					FileInputStream stream = new FileInputStream(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "images" + "/" + getFileName());
					image = new byte[stream.available()];
					stream.read(image);
					stream.close();
				} catch (FileNotFoundException e){			
						
				} catch (IOException e){
				}
			} else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.JAR_TYPE) {
				JarLoader jl = new JarLoader(getRepositoryDescriptor().getFileName());

				try {
					image= jl.getResource(getRepositoryDescriptor().getName() + "/" + "images" + "/" + getFileName());
				} catch (IOException e) {				
					
				}
			}
				else if (getRepositoryDescriptor().getFileType() == RepositoryConstants.RUNTIME_TYPE) {
					// Dots in the repository name become path separators; for example name "a.b"
					// and file "x.png" give "a/b/images/x.png".
					InputStream stream = getRepositoryDescriptor().getClassLoader().getResourceAsStream(getRepositoryDescriptor().getName().replace('.', '/') + "/" + "images" + "/" + getFileName());
					try {
						if (stream!=null) {
							// The buffer holds at least one byte so the read loop can make
							// progress even when available() reports 0.
							byte [] buf = new byte[Math.max(stream.available(), 1)];
							ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					        int bytesRead = stream.read(buf);
					        while (bytesRead > 0){
					            byteStream.write(buf, 0, bytesRead);
					            bytesRead = stream.read(buf);
					        }        
							stream.close();
							image = byteStream.toByteArray();
						}
					} catch (IOException e) {
					}
				}
			
		}
		return image;
	}

	/**
	 * Keeping the current name passes; any other name already in the owning list throws
	 * IMAGE_EXIST.
	 */
	public void checkName(String value) throws RepositoryException {
		if((getName() != null) && (getName().equals(value))){
			return;
		}
		if(getImageListDescriptor().containsImageDescriptor(value)){
			throw RepositoryException.generate("IMAGE_EXIST", new String[]{value, getImageListDescriptor().getName()});
		}
	}

	public void setName(String value) throws RepositoryException {
		if((getName() != null) && (getName().equals(value))){
			return;
		}
		// The list is keyed by name, so super.setName must run before refreshImageName moves the
		// entry from oldName to the new name. Because NamedDescriptor.load calls this method,
		// loading an image also marks it modified.
		if(!getImageListDescriptor().containsImageDescriptor(value)){
			String oldName = getName();
			super.setName(value);
			if(oldName != null){
				getImageListDescriptor().refreshImageName(oldName);
			}
			markModified(this);
		} else {
			String imageListName = getImageListDescriptor().getName();
			// Errors about the shared repository-level list are reported under the repository's
			// name.
			if(imageListName.equals("REPOSITORY_IMAGE_LIST")){
				imageListName = getRepositoryDescriptor().getName();
			}
			throw RepositoryException.generate("IMAGE_EXIST", new String[]{value, imageListName});
		}
	}

	public void setFileName(String value) {
		fileName = value;
	}

	/**
	 * The file name is set before super.load, which assigns the name through setName.
	 */
	protected void load(Element element) throws RepositoryException {
		setFileName(element.getAttribute("file-name"));
		super.load(element);
	}

	protected void save(Element element) throws RepositoryException {
		element.setAttribute("file-name", getFileName());
		super.save(element);
		// Bytes are written only for writable repositories and modified images; any failure here
		// is only logged at debug level.
		if(!getRepositoryDescriptor().isReadOnly() && isModified()){
			try {
				File d = new File(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "images");
				d.mkdirs();
				byte[] data = getImage();
				FileOutputStream o = new FileOutputStream(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "images" + "/" + getFileName());
				try {
					o.write(data);
				} finally {
					o.close();
				}
			} catch(Exception e){
				if (log.isDebugEnabled()) {
					log.debug("Save image failed.", e);
				}
			}
		}
	}

	public void setImage(byte[] image) {
		this.image = image;
		markModified(this);
	}

	public void delete(){
		if(!getRepositoryDescriptor().isReadOnly()){
			// The file is not removed here: its path is handed to the repository as a temporary
			// file, and read-only repositories are left untouched.
			getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "images" + "/" + getFileName());
		}
	}

}
