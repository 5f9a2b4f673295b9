/*
 * Lazily created singleton that launches an external program from a file path, picking the launch
 * command by platform and returning the started process.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.util.SystemHelper;

import java.io.File;

public class ExternalAppRunService {
	private static ExternalAppRunService	instance	= null;

	private ExternalAppRunService() {
	}

	public static ExternalAppRunService getInstance() {
		if (instance == null) {
			instance = new ExternalAppRunService();
		}
		return instance;
	}
	
	public Process runApplication(String filePath) throws Exception {
		Runtime runtime = Runtime.getRuntime();
		Process cpProc = null;
		if(SystemHelper.isMac()){
			String cmd;
			if(filePath.indexOf(" ") > 0){
				// exec(String) splits on spaces, so a spaced path becomes a file URL with spaces
				// encoded as %20.
				cmd = "open file://" + filePath.replaceAll(" ", "%20");
			} else {
				cmd = "open -a " + filePath;				
			}
			System.out.println("Run CP " + cmd);
			cpProc = runtime.exec(cmd);
		} else {
	        File file = new File(filePath);
	    	if(file.isFile() == false)
	    	{
	    		throw new Exception("Belmemex Phone could not be running, please specify correct path to Belmemex Phone executable file.");
	    	}
	        String[] appCmd = {file.getCanonicalPath()};
	        // Runs the canonical path with the file's folder as working directory.
	        cpProc = runtime.exec(appCmd, null, file.getParentFile());
		}
		return cpProc;
	}
}
