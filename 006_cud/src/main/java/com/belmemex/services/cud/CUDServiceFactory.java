/*
 * Keeps one shared factory, created by the first getInstance call, that holds both client
 * services. Its constructor looks up the cert/clntkey entry in the plugin bundle, resolves it to a
 * file path with FileLocator, and passes that path to both client getInstance calls. The results
 * are cached in static fields. getService then returns one of the two by type: null, Default and
 * Axis all give the Axis client, and Cud gives the other one.
 */
package com.belmemex.services.cud;

import com.belmemex.cud.client.BelmemexAXISCUDService;
import com.belmemex.cud.client.BelmemexCUDService;
import com.belmemex.cud.client.IBelmemexCUDService;
import com.belmemex.services.ServicesPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public class CUDServiceFactory{

	public static enum CUDServiceType{
		Default,
		Axis,
		Cud
	}



	private static CUDServiceFactory factoryInstance;
	private static BelmemexCUDService cudService;
	private static BelmemexAXISCUDService axisCudService;

	private static String trustStore;
	private static final String TRUST_STORE = "cert/clntkey";

	private CUDServiceFactory() {
		final URL url = ServicesPlugin.getDefault().getBundle().getEntry( TRUST_STORE );
		try{
			// If resolving fails, the stack trace is printed and trustStore keeps its earlier
			// value. That value is null on first construction, and it is still handed to both
			// client services below.
			trustStore = FileLocator.resolve( url ).getPath();
		} catch( IOException ex ){
			ex.printStackTrace();
		} 
		axisCudService = (BelmemexAXISCUDService) BelmemexAXISCUDService.getInstance( trustStore );
		cudService = (BelmemexCUDService) BelmemexCUDService.getInstance( trustStore );
	}
	
	public static CUDServiceFactory getInstance(){
		if( factoryInstance == null ){
			factoryInstance = new CUDServiceFactory();
		}
		return factoryInstance;
	}
	
	public IBelmemexCUDService getService() {
		return getService( CUDServiceType.Default );
	}
	
	public IBelmemexCUDService getService( CUDServiceType serviceType ){
		IBelmemexCUDService service = null;
		// A null type is treated the same as Default, so callers may omit the type.
		if( serviceType == null || serviceType == CUDServiceType.Default ||serviceType == CUDServiceType.Axis ){
			service = getAxisService();
		} else if( serviceType == CUDServiceType.Cud ){
			service = getCUDService();
		}
		return service;
	}

	private BelmemexAXISCUDService getAxisService(){
		return axisCudService;
	}
	
	private BelmemexCUDService getCUDService(){
		return cudService;
	}
}
