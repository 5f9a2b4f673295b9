/*
 * Registers or removes the Workplace executable as a program to start at user login on Windows,
 * Mac and Linux, keyed by the install path. setEnabled always calls setDisabled first, then writes
 * an entry for the path. On Windows Vista it imports a temporary REG file through regedit
 * (setAutoSturtupVista and removeAutoSturtupVista feed modifyRegistryVista). On other Windows
 * versions it writes through the registry library after initWinRegistry loads its native DLL. On
 * Mac it uses AutomaticStartup, and on Linux it writes KDE and GNOME autostart files under HOME.
 * Failures are swallowed, so callers get no sign that registration did not happen.
 */
package com.belmemex.workplace.util;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.startup.AutomaticStartup;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * The Class AutoStartupUtil is used to set/remove a value for "Run" registry
 * key for windows system.
 */
public class AutoStartupUtil {

    /**
     * Special string for REG file.
     */
    private static final String WINDOWS_REGISTRY_EDITOR = "Windows Registry Editor Version 5.00";
    /** Command for REG file. */
    private static final String HKEY_CURRENT = "[HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Run]";

    /** The Constant WIN_RUN_REGISTRY. */
    public static final String WIN_RUN_REGISTRY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    /** The Constant WIN_REG_KEY. */
    public static final String WIN_REG_KEY = "BelmemexWorkplace";

    /** The Constant WIN_EXECUTABLE. */
    public static final String WIN_EXECUTABLE = "Workplace.exe";
    
    /**
     * Native library file name that initWinRegistry appends to the plugin's lib folder path before
     * passing it to RegistryKey.initialize.
     */
    public static final String WIN_REGISTRY_DLL = "jRegistryKey.dll";


    /**
     * Sets the enabled.
     * 
     * @param path the path
     */
    public static void setEnabled(final String path) {
        // Removing first matters on Linux, where an existing autostart file is never overwritten;
        // clearing it lets the current path be written.
        setDisabled(path);
        if (SystemHelper.isWin()) {
            if (SystemHelper.isVista()) {
                try {
                    // The value name carries the path, so each install location gets its own Run
                    // entry; any exception from writing the file or running regedit is dropped.
                    setAutoSturtupVista("BelmemexWorkplace_"+path.replaceAll("////", "////////"), path+File.separator+WIN_EXECUTABLE);
                } catch (Exception e) {
                }
            } else {
                // Must run before the RegistryKey is built, since it loads the native library that
                // the key uses.
                initWinRegistry();
                RegistryKey runRegistry = new RegistryKey(RootKey.HKEY_CURRENT_USER, WIN_RUN_REGISTRY);
                // The command is stored in quotes, e.g. "C:\Program Files\App\Workplace.exe", so a
                // path with spaces stays one argument.
                runRegistry.setValue(new RegistryValue("BelmemexWorkplace_"+path, ValueType.REG_SZ, 
                        "\""+path+File.separator+WIN_EXECUTABLE+"\""));
            }
        }
        if (SystemHelper.isMac()) {
            AutomaticStartup.setEnabled(path);
        }
        if (SystemHelper.isLinux()) {
            String home = System.getenv("HOME");
            String autostartFolder = home + "/.kde/Autostart";
            String autostartFile = autostartFolder + "/belmemex.sh";
            File autostartFolderFile = new File(autostartFolder);
            // The KDE folder is not created here; if it is missing or not writable, no script is
            // written.
            if(autostartFolderFile.exists() && autostartFolderFile.isDirectory()) {
                if(autostartFolderFile.canWrite()) {                
                    File slf = new File(autostartFile);
                    if(!slf.exists()) {
                        try {
                            Writer writer = new OutputStreamWriter(new FileOutputStream(autostartFile));
                            writer.write(path + "/Workplace");
                            writer.flush();
                            writer.close();
                            // The script holds only the launch command, so it must be executable;
                            // exec starts chmod without waiting for it to finish.
                            Runtime.getRuntime().exec("chmod a+x " + autostartFile);
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }                        
                    }
                }                
            }
            
            String gnomeFolder = home + "/.gnome2";
            autostartFolder = home + "/.config/autostart";
            autostartFile = autostartFolder + "/belmemex.desktop";
            File gnomeFolderFile = new File(gnomeFolder);
            // A ~/.gnome2 directory is taken as the sign of GNOME, but the desktop entry goes into
            // ~/.config/autostart, which must already exist and be writable.
            if(gnomeFolderFile.exists() && gnomeFolderFile.isDirectory()) {
                autostartFolderFile = new File(autostartFolder);
                if(autostartFolderFile.exists() && autostartFolderFile.isDirectory()) {
                    if(autostartFolderFile.canWrite()) {                
                        File slf = new File(autostartFile);
                        if(!slf.exists()) {
                            try {
                                Writer writer = new OutputStreamWriter(new FileOutputStream(autostartFile));
                                // Exec points at the Workplace launcher in the install path, the
                                // same command the KDE script runs.
                                writer.write("[Desktop Entry]\n" +
                                		"Name=Belmemex Workplace\n" +
                                		"Encoding=UTF-8\n" +
                                		"Version=1.0\n" + 
                                		"Exec=" + path  + "/Workplace");
                                writer.flush();
                                writer.close();
                                Runtime.getRuntime().exec("chmod a+x " + autostartFile);
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                            }                        
                        }
                    }                
                }
            }

            
        }

    }

    /**
     * Sets the disabled.
     * 
     * @param path the path
     */
    public static void setDisabled(final String path) {
        if (SystemHelper.isWin()) {
            if (SystemHelper.isVista()) {
                try {
                    // Uses the same value-name rule as setEnabled, so only the entry for this path
                    // is removed.
                    removeAutoSturtupVista("BelmemexWorkplace_"+path.replaceAll("////", "////////"));
                } catch (Exception e) {
                }
            } else {
                initWinRegistry();
                RegistryKey runRegistry = new RegistryKey(RootKey.HKEY_CURRENT_USER, WIN_RUN_REGISTRY);
                // Checked first so that no delete is attempted for a value that was never set.
                if (runRegistry.hasValue("BelmemexWorkplace_"+path)) {
                    runRegistry.deleteValue("BelmemexWorkplace_"+path);
                }
            }
        }

        if (SystemHelper.isMac()) {
            AutomaticStartup.setDisabled(path);
        }

        // Both Linux files are removed without checking for KDE or GNOME and without comparing
        // their content to path, so the entry is deleted whichever install wrote it.
        if (SystemHelper.isLinux()) {
            String home = System.getenv("HOME");
            String autostartFolder = home + "/.kde/Autostart";
            String autostartFile = autostartFolder + "/belmemex.sh";
            File slf = new File(autostartFile);
            if (slf.exists() && !slf.isDirectory()) {
                slf.delete();
            }
            autostartFolder = home + "/.config/autostart";
            autostartFile = autostartFolder + "/belmemex.desktop";
            slf = new File(autostartFile);
            if (slf.exists() && !slf.isDirectory()) {
                slf.delete();
            }
            
        }
    }

    /**
     * Reads all lines of the stream into one string without line separators.
     * On a read error the error message is appended.
     */
    public static String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder("");
        try {
            // Reads with the platform default charset until readLine returns null at end of
            // stream.
            for(String line=null; (line = bufferedReader.readLine()) != null;){
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            stringBuilder.append(e.getMessage());
        }

        return stringBuilder.toString();
    }
    
    public static void initWinRegistry() {
        try {
            // Resolves the bundle's lib entry to a local file path; an IOException here leaves the
            // native library uninitialised with no report.
            final URL url = WorkplacePlugin.getDefault().getBundle().getEntry("lib");
            final String libName = new Path(Platform.asLocalURL(url).getPath())
                    .toString() + WIN_REGISTRY_DLL;
            RegistryKey.initialize(libName);
        } catch (IOException e) {
        }
    }

    public static void setAutoSturtupVista(final String name, final String value)
    throws Exception {
        // Puts the command in REG string syntax: each backslash is doubled and the value is
        // wrapped in escaped quotes, so C:\App\Workplace.exe is written as
        // "\"C:\\App\\Workplace.exe\"" and regedit stores it as a quoted command.
        modifyRegistryVista(name, "\"\\\"" + value.replaceAll("\\\\", "\\\\\\\\") + "\\\"\"");
    }
    public static void removeAutoSturtupVista(final String name)
    throws Exception {
        // In REG syntax a value set to - is deleted on import.
        modifyRegistryVista(name, "-");
    }

    /**
     * Writes a temporary REG file for the "Run" key and imports it silently
     * with regedit.
     */
    public static void modifyRegistryVista(final String name, final String data)
    throws Exception {
        // Every call reuses one fixed name in the temp directory; any leftover file is removed
        // before writing.
        File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "run" + ".reg");
        if (file.exists()) {
            file.delete();
        }
        
        FileWriter fileWriter = new FileWriter(file);
        // regedit expects this header as the first line, followed by the key section that the
        // value line belongs to.
        fileWriter.write(WINDOWS_REGISTRY_EDITOR + System.getProperty("line.separator"));
        fileWriter.write(HKEY_CURRENT + System.getProperty("line.separator"));
        // Backslashes in the name are doubled as well, giving a line such as
        // "BelmemexWorkplace_C:\\App"=-.
        fileWriter.write("\"" + name.replaceAll("\\\\", "\\\\\\\\") + "\"="
                + data);
        fileWriter.flush();
        fileWriter.close();

        String fileName = file.getAbsolutePath();
        // /S imports without prompts. The import is awaited before this returns, and the file
        // stays behind.
        Runtime.getRuntime().exec("regedit /S " + "\"" + fileName + "\"").waitFor();
    }
}
