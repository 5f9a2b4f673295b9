/*
 * Decides whether a newly downloaded phone plugin needs installing and, if so, checks it, copies
 * its files into the local phone folder and checks the copy. updatePhone runs the sequence: find
 * the newest plugin directory, check its marker and manifest, compare each listed file's size with
 * the manifest, stop while the phone answers on a local port, then copy and recheck. The manifest
 * is a properties file whose keys are relative paths with ':' as separator and whose values are
 * expected byte lengths. Validation failures, a running phone and success are also shown in an
 * information dialog.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.WorkplaceApplicationWindowAdvisor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Installs the newest downloaded phone plugin into the Belmemex home. The flag, properties and
 * latestPhonePlugin fields are filled by the check methods, and later steps read them.
 */
public class PhoneUpdatingTool {

    /**
     * Root of the installation: plugins are looked up in its plugins folder and the phone is
     * installed directly beneath it.
     */
    public String belmemexHome;

    /**
     * Installed phone folder, set by copyPhoneFiles and checked again by updatePhone after
     * copying.
     */
    public File phone;

    public String phonePluginPattern = "com.belmemex.phone.";

    public String phonePropertiesName = "phone.properties";

    /**
     * Marker file created in the plugin directory after a successful install; while it exists, the
     * plugin counts as already installed.
     */
    public String flagName = "updated";

    public File flag = null;

    /**
     * Manifest path, set by checkFlagFilePresence only when the marker is absent.
     * allFilesInPhoneValid and copyPhoneFiles read it, so that check must run before them.
     */
    public File properties = null;

    /**
     * Set by getLastPhonePluginDirectory; copyPhoneFiles copies from its phone subfolder.
     */
    public File latestPhonePlugin = null;

    private static Log log = LogService.getLog(WorkplaceApplicationWindowAdvisor.class);

    public PhoneUpdatingTool(String belmemexHome) {
        this.belmemexHome = belmemexHome;
    }

    /**
     * Returns null when the plugins directory is missing or holds no "com.belmemex.phone." entry.
     * Otherwise it returns the last entry after sorting and also stores it in latestPhonePlugin.
     */
    public File getLastPhonePluginDirectory() {
        File[] dirs = new File(belmemexHome + File.separator + "plugins").listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                if (name.startsWith(phonePluginPattern)) {
                    return true;
                }

                return false;
            }

        });

        if (dirs == null || dirs.length < 1) {
            return null;
        }

        // Orders entries by the first dot-separated number found six characters past the prefix,
        // so the last element after sorting is treated as newest. Only that first number is
        // compared.
        Arrays.sort(dirs, new java.util.Comparator<File>() {
            public int compare(File dir1, File dir2) {
                // Result returned when parsing fails: 0 for a bad first name, 1 for a bad second name
                int failResult = 0;
                try {
                    failResult = 0;
                    String dir1Version = dir1.getName().substring(phonePluginPattern.length() + 6);
                    failResult = 1;
                    String dir2Version = dir2.getName().substring(phonePluginPattern.length() + 6);

                    StringTokenizer dir1Tokenizer = new StringTokenizer(dir1Version, ".");
                    StringTokenizer dir2Tokenizer = new StringTokenizer(dir2Version, ".");

                    int v1_major = -1;
                    int v2_major = -1;

                    // An empty version in the first name compares as equal.
                    if (!dir1Tokenizer.hasMoreTokens()) {
                        return 0;
                    }
                    failResult = 0;
                    v1_major = Integer.parseInt(dir1Tokenizer.nextToken());

                    // An empty version in the second name sorts it before the first.
                    if (!dir2Tokenizer.hasMoreTokens()) {
                        return 1;
                    }
                    failResult = 1;
                    v2_major = Integer.parseInt(dir2Tokenizer.nextToken());

                    if (v1_major > v2_major) {
                        return 1;
                    }
                    if (v1_major < v2_major) {
                        return -1;
                    }
                } catch (Exception e) {
                    return failResult;
                }

                // Equal first numbers compare equal, so such entries keep their relative order
                // from listFiles.
                return 0;
            }
        });

        latestPhonePlugin = dirs[dirs.length - 1];

        return dirs[dirs.length - 1];
    }

    /**
     * Returns true only when the newest plugin has no marker file and does have a manifest,
     * meaning an install is pending. It looks up the newest directory again on each call, so one
     * must exist; updatePhone checks that first.
     */
    public boolean checkFlagFilePresence() {
        flag = new File(getLastPhonePluginDirectory().getPath() + File.separator + flagName);

        if (!flag.exists()) {
            properties = new File(getLastPhonePluginDirectory().getPath() + File.separator + phonePropertiesName);
            if (!properties.exists()) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Loads the manifest and returns false on the first listed file that is missing under the
     * given root or whose length differs. For example, key a:b with value 100 requires <root>/a/b
     * to be exactly 100 bytes. A non-numeric value throws NumberFormatException, and an empty
     * manifest returns true.
     */
    public boolean allFilesInPhoneValid(File phone) throws IOException {
        Properties props = new Properties();
        FileInputStream propsIn = new FileInputStream(properties);
        try {
            props.load(propsIn);
        } finally {
            propsIn.close();
        }

        Set keys = props.keySet();
        Object[] fileNames = keys.toArray();

        for (int i = 0; i < fileNames.length; i++) {
            File tempFile = new File(phone.getPath() + File.separator + fileNames[i].toString().replace(":", File.separator));
            long existingLength = Long.parseLong(props.getProperty(fileNames[i].toString()));

            if (!tempFile.exists() || tempFile.length() != existingLength) {
                log.error(tempFile.getPath() + " = " + existingLength + " equality failed!");

                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the newest plugin directory again and removes it with everything in it.
     */
    public void deleteLatestPlugin() {
        deleteDir(getLastPhonePluginDirectory());
    }

    /**
     * Deletes depth first, children before the directory, and returns false at the first child
     * that fails, so part of the tree can remain. For a plain file only the final delete runs.
     */
    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Treats a successful TCP connection to the local port as the phone application running; any
     * failure to connect yields false. The socket is closed only when connected.
     */
    public boolean checkPhoneState() throws IOException {
        Socket socket = null;

        boolean connected = false;

        try {
            socket = new Socket("127.0.0.1", 32000);
            connected = socket.isConnected();
        } catch (Exception ex) {
            return connected;
        } finally {
            if (connected) {
                socket.close();
            }
        }
        return connected;
    }

    public void copyPhoneFiles() throws IOException {
        String pathToPhone;
        // On Mac the install goes into an application bundle folder; on other systems it goes into
        // a plain phone folder.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
            pathToPhone = this.belmemexHome + File.separator + "BelmemexPhone.app";
        } else {
            pathToPhone = this.belmemexHome + File.separator + "phone";
        }
        phone = new File(pathToPhone);

        // Any previous install is removed first, so files not listed in the manifest do not
        // survive the update.
        if (phone.exists()) {
            deleteDir(phone);
        }

        phone.mkdirs();

        Properties props = new Properties();
        FileInputStream propsIn = new FileInputStream(properties);
        try {
            props.load(propsIn);
        } finally {
            propsIn.close();
        }

        Set keys = props.keySet();
        Object[] fileNames = keys.toArray();

        for (int i = 0; i < fileNames.length; i++) {
            // Each manifest key becomes a path below the plugin's phone folder (source) and below
            // the install folder (target), with ':' replaced by the platform separator.
            File file = new File(latestPhonePlugin.getPath() + File.separator + "phone" + File.separator +
                    fileNames[i].toString().replace(":", File.separator));
            File fileTo = new File(pathToPhone + File.separator + fileNames[i].toString().replace(":", File.separator));

            copyFile(file, fileTo);
        }
    }

    /**
     * Copies one file byte by byte. The target is deleted before the two named library files are
     * skipped, so those end up absent from the install. IOExceptions are printed, not thrown, so a
     * failed copy shows up only in the later size check.
     */
    public void copyFile(File from, File to) {
        try {
            if (to.exists()) {
                to.delete();
            }

            if (from.getName().equals("Libc.so.6") || from.getName().equals("libdl.so")) {
                return;
            }

            // Creates missing parent folders so nested manifest paths can be written.
            to.getParentFile().mkdirs();
            to.createNewFile();

            BufferedInputStream is = new BufferedInputStream(new FileInputStream(from));
            try {
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(to));
                try {
                    int nchar;
                    @SuppressWarnings("unused")
                    int i = 0;
                    while ((nchar = is.read()) != -1) {
                        os.write(nchar);
                    }
                    os.flush();
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }

            // Only files named BelmemexPhone* are made executable, and only on Linux and Mac.
            if ((SystemHelper.isLinux() || SystemHelper.isMac()) && to.getName().startsWith("BelmemexPhone")) {
                // Runs chmod as a separate process and does not wait for it to finish.
                Runtime.getRuntime().exec(new String[]{"chmod", "a+x", to.getPath()});
            }

        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Each of the four alert methods shows a message from DialogPropertiesHelper, keyed under
     * PhoneUpdatingTool, in the active workbench window, so they need a running workbench with an
     * active window.
     */
    public void showPluginIncorrectlyDownloadedAlert() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "",
                DialogPropertiesHelper.getProperty("incorrectlyDownloaded", "PhoneUpdatingTool"));
    }

    public void showPhoneCurrentlyRunningAlert() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "",
                DialogPropertiesHelper.getProperty("phoneRunning", "PhoneUpdatingTool"));
    }

    public void showPhoneIncorrectlyUpdatedAlert() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "",
                DialogPropertiesHelper.getProperty("updatedIncorrectly", "PhoneUpdatingTool"));
    }

    public void showSuccessAlert() {
        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "",
                DialogPropertiesHelper.getProperty("success", "PhoneUpdatingTool"));
    }

    /**
     * Returns true when nothing needs installing or the install succeeded. Returns false when a
     * size check fails or the phone is running. IOExceptions from reading the manifest propagate.
     */
    public boolean updatePhone() throws IOException {
        File lastPhoneVersion = getLastPhonePluginDirectory();

        if (lastPhoneVersion == null) {
            return true;
        }

        log.info("Last phone plugin version is - " + lastPhoneVersion);

        // A false result means either the marker exists or the manifest is missing; both are
        // treated as up to date.
        if (!checkFlagFilePresence()) {
            log.info("File flag is absent in latest version of Phone Plugin. Phone is up to date...");

            return true;
        }

        // This local names the downloaded phone folder inside the plugin, not the installed folder
        // held in the field.
        File phone = new File(latestPhonePlugin.getPath() + File.separator + "phone");

        if (!allFilesInPhoneValid(phone)) {
            log.info("Phone plugin was downloaded incorrectly...");

            showPluginIncorrectlyDownloadedAlert();

            // A plugin whose files fail the size check is removed.
            deleteLatestPlugin();

            return false;
        }

        // Files are not replaced while the phone is running.
        if (checkPhoneState()) {
            log.info("Phone application is currently running on PC ...");

            showPhoneCurrentlyRunningAlert();

            return false;
        }

        log.info("Copying phone files ...");

        copyPhoneFiles();

        // Rechecks the installed copy against the same manifest. Only then is the marker created,
        // which makes later runs skip this plugin.
        if (allFilesInPhoneValid(this.phone)) {
            flag.createNewFile();

            log.info("Phone was updated successfully.");

            showSuccessAlert();
        } else {
            log.info("Phone was updated incorrectly...");

            showPhoneIncorrectlyUpdatedAlert();

            return false;
        }

        return true;
    }

}
