package com.belmemex.workplace.ui.dialog;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.ui.IPropertiesPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Distribueix les pagines de propietats ({@link IPropertiesPage}) segons el {@link IClassDescriptor descriptor} de classe
 *
 */
public class PropertiesPageDistributor {
	private static final Log log= LogService.getLog(PropertiesPageDistributor.class);

	/**
	 * parelles de {@link IClassDescriptor} i classe de {@link IPropertiesPage}
	 */
	private static Map pages= new HashMap();
	/**
	 * repositori on esta la metadada del projecte
	 */
	private IRepositoryDescriptor repository;

	/**
	 * creació del distribuidor per a un repositori donat
	 * @param repository repositori on es cerquen els descriptors de classe
	 */
	public PropertiesPageDistributor(IRepositoryDescriptor repository) {
		super();
		this.repository = repository;
	}
	/**
	 * estableix la pagina de propietats per als objectes d'aquest classDescriptor
	 * @param classDescriptor descriptor de la classe
	 * @param propertiesPageClass la classe, que ha d'implementar {@link IPropertiesPage}
	 */
	public void setPropertiesPage(IClassDescriptor classDescriptor, Class propertiesPageClass){
		// Classes that do not implement IPropertiesPage are ignored without notice, leaving any
		// earlier mapping in place.
		if (IPropertiesPage.class.isAssignableFrom(propertiesPageClass)) {
			// pages is static, so a mapping set through any distributor is seen by every instance,
			// whatever its repository.
			pages.put(classDescriptor, propertiesPageClass);
		}
	}
	/**
	 * obtenir l'instancia de la pagina de propietats per aquest classDescriptor
	 * @param classDescriptor object descriptor of the Class
	 * @return instance de la pagina de propietats, o null
	 */
	public IPropertiesPage getPropertiesPage(IClassDescriptor classDescriptor){
		IPropertiesPage page= null;
		// The repository does the lookup and gets the whole map, not just one key.
		Class propertiesPageClass= (Class)repository.findObjectByClassDescriptor(pages,classDescriptor);
		try {
			if (propertiesPageClass!=null) {
				// A new page on every call; if the class cannot be instantiated, the error is
				// logged and null is returned.
				page= (IPropertiesPage)propertiesPageClass.newInstance();
			}
		} catch (Exception e) {
			// no s'ha pogut instanciar
			log.error("getPropertiesPage()", e);
		}
		return page;
	}
}
