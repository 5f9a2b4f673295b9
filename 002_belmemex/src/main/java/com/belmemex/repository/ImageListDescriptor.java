/*
 * Keeps a repository's named image list as a map from image name to ImageDescriptor, loaded from
 * and saved to nested "image" elements. ImageDescriptor.setName checks names against this map and
 * calls refreshImageName, so each entry stays under its descriptor's current name. Deleting an
 * image first clears any class icon that refers to it, then drops the entry and hands the file to
 * the repository. List renames go through the repository's own name check and re-keying.
 */
package com.belmemex.repository;

import com.belmemex.repository.util.JavaLexicalStructure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageListDescriptor extends NamedDescriptor {

	protected RepositoryDescriptor repositoryDescriptor;
	protected HashMap images = new HashMap();

	protected ImageListDescriptor(RepositoryDescriptor repositoryDescriptor){
		this.repositoryDescriptor = repositoryDescriptor;
	}

	protected void load(Element element) throws RepositoryException {
		super.load(element);
		NodeList imageList = element.getElementsByTagName("image");
		// The map is rebuilt from scratch. Each descriptor is stored only after its load, so a
		// second "image" element with an already-loaded name fails in ImageDescriptor.setName with
		// IMAGE_EXIST.
		images.clear();
		for(int i = 0; i < imageList.getLength(); i++){
			ImageDescriptor descriptor = new ImageDescriptor(this);
			descriptor.load((Element)imageList.item(i));
			images.put(descriptor.getName(), descriptor);
		}
	}

	public boolean containsImageDescriptor(String imageDescriptorName){
		return images.containsKey(imageDescriptorName);
	}

	/**
	 * Returns the live map, so changes made through it bypass the name checks and modification
	 * marking.
	 */
	public Map getImagesMap(){
		return images;
	}

	public ImageDescriptor[] getImages(){
		// The order follows the HashMap, not the document order or insertion order.
		return convertToImageDescriptor(getImagesMap().values().toArray());
	}

	private ImageDescriptor[] convertToImageDescriptor(Object[] imagesObj){
		ImageDescriptor[] descriptors = new ImageDescriptor[imagesObj.length];
		for(int i = 0; i < imagesObj.length; i ++){
			descriptors[i] = (ImageDescriptor)imagesObj[i];
		}
		return descriptors;
	}

	public ImageDescriptor getImageDescriptor(String imageName){
		return (ImageDescriptor)images.get(imageName);
	}

	/**
	 * Called after the descriptor's name has already changed: it looks the descriptor up under
	 * oldName and re-inserts it under getName(). An unknown oldName is a no-op.
	 */
	public void refreshImageName(String oldName) throws RepositoryException {
		if(containsImageDescriptor(oldName)){
			ImageDescriptor descriptor = getImageDescriptor(oldName);
			images.remove(oldName);
			images.put(descriptor.getName(), descriptor);
		}
	}

	protected void save(Element element) throws RepositoryException {
		super.save(element);
		Iterator i = images.keySet().iterator();
		while(i.hasNext()){
			ImageDescriptor descriptor = (ImageDescriptor)images.get(i.next());
			Element imageElement = element.getOwnerDocument().createElement("image");
			element.appendChild(imageElement);
			descriptor.save(imageElement);
		}
	}

	public ImageDescriptor addImage(String imageName, String fileName) throws RepositoryException {
		ImageDescriptor descriptor = new ImageDescriptor(this);
		// setName runs first, so a duplicate name throws before anything is added.
		descriptor.setName(imageName);
		descriptor.setFileName(fileName);
		images.put(descriptor.getName(), descriptor);
		markModified(this);
		return descriptor;
	}

	public void deleteImage(ImageDescriptor imageDescriptor){
		
		if(containsImageDescriptor(imageDescriptor.getName())){

			ClassDescriptor[] clss = getRepositoryDescriptor().getClasses();
			for(int i = 0; i < clss.length; i ++){
				// Matches by name through NamedDescriptor.equals; a null icon never matches.
				if(imageDescriptor.equals(clss[i].getIcon8())){
					clss[i].setIcon8(null);
				}
				if(imageDescriptor.equals(clss[i].getIcon16())){
					clss[i].setIcon16(null);
				}
				if(imageDescriptor.equals(clss[i].getIcon32())){
					clss[i].setIcon32(null);
				}
				if(imageDescriptor.equals(clss[i].getIcon_add())){
					clss[i].setIcon_add(null);
				}
			}

			images.remove(imageDescriptor.getName());
			imageDescriptor.delete();
			markModified(this);

		}
	}
	public void checkName(String name) throws RepositoryException {
		if((getName() != null) && (getName().equals(name))){
			return;
		}
		// The name must pass JavaLexicalStructure.checkValid before uniqueness across the
		// repository's image lists is tested.
		JavaLexicalStructure.checkValid(name);
		boolean exist = getRepositoryDescriptor().containsImageListDescriptor(name);
		if(exist){
			throw RepositoryException.generate("IMAGELIST_EXIST", new String[]{name, getRepositoryDescriptor().getName()});
		}
	}
	public RepositoryDescriptor getRepositoryDescriptor() {
		return repositoryDescriptor;
	}
	public String getTagName(){
		return "imagelist";
	}

	public void setName(String value) throws RepositoryException {
		if((getName() != null) && (getName().equals(value))){
			return;
		}
		JavaLexicalStructure.checkValid(value);
		boolean exist = getRepositoryDescriptor().containsImageListDescriptor(value);
		if(!exist){
			String oldName = getName();
			super.setName(value);
			if(oldName != null){
				// Lets the repository move its own map entry from oldName to the new name.
				getRepositoryDescriptor().refreshImageListName(oldName);
			}
			markModified(this);
		} else {
			throw RepositoryException.generate("IMAGELIST_EXIST", new String[]{value, getRepositoryDescriptor().getName()});
		}
	}

}
