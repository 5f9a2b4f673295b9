/*
 * Launches an external phone application unless something already listens on its configured
 * address. The path, address and port are read from the plugin preference store. The address and
 * port are probed with a plain TCP socket, and only when that connection fails is the path handed
 * to ExternalAppRunService. One lazily created instance holds the store and the log.
 */
package com.belmemex.workplace.services.phone;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.ExternalAppRunService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.IOException;
import java.net.Socket;

import org.eclipse.jface.preference.IPreferenceStore;

public class BelmemexPhoneStartUpService {
	
	private static BelmemexPhoneStartUpService instance = null;
	
	private static Log log;
	
	private IPreferenceStore preferenceStore;
	
	/**
	 * These defaults are overwritten from preferences in startUpPhone before isPortOpen, which is
	 * called only from there, reads them.
	 */
	private String ip= "127.0.0.1";
	
	private int port=32000;
	
	private BelmemexPhoneStartUpService()
	{
		preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();
		log = LogService.getLog(BelmemexPhoneStartUpService.class);
	}
	
	public static BelmemexPhoneStartUpService getInstance()
	{
		if(instance == null)
		{
			instance = new BelmemexPhoneStartUpService();
		}
		
		return instance;
	}
	
	/**
	 * Returns true only if a socket connects. A refused or timed-out connection is logged at debug
	 * level and yields false, so the caller goes on to launch the application.
	 */
	private boolean isPortOpen() throws IOException
	{
		boolean isConnected = false;
		Socket s = null;
		try
		{
			s = new Socket(ip, port);
			isConnected = s.isConnected();
		}
		catch (Exception e)
		{
			debug("Can't open socket for Belmemex Phone communication", e);
		}
		finally
		{
			// The socket is closed only when it connected. When the constructor throws, s stays
			// null.
			if(isConnected)
				s.close();
		}
		return isConnected;
	}
	/*               Logging                       */

	public void debug(String text)
	{
		if(log != null && log.isDebugEnabled())
			log.debug(text);
	}
	
	public void debug(String text, Throwable exception)
	{
		if(log != null && log.isDebugEnabled())
			log.debug(text, exception);
	}
	
	public void startUpPhone(String pathToPhone)
	{
		ip = preferenceStore.getString("workplace.phone.address");
		// The parse is outside the try, so an empty or non-numeric port preference throws
		// NumberFormatException out of this method.
		port = Integer.parseInt(preferenceStore.getString("workplace.phone.port"));
		try
		{
			if(isPortOpen())
			{
				log.debug("\ufffdollanos Phone is already started");
				return;
			}
			
			debug("Start Belmemex Phone ...");
			ExternalAppRunService.getInstance().runApplication(pathToPhone);
		}
		catch (Exception e)
		{
			debug("Belmemex phone is not started" + e.getMessage());
		}
	}
	
	public void automaticallyStartUpPhone()
	{
		String pathToPhone = preferenceStore.getString("workplace.phone.location");
		
		// A missing or blank location disables automatic start entirely.
		if(pathToPhone == null || "".equals(pathToPhone.trim()))
			return;
		
		startUpPhone(pathToPhone);
	}
	
}
