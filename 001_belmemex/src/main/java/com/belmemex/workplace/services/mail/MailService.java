package com.belmemex.workplace.services.mail;

import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.ZipArchiveHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Class MailService.
 * Prepares feedback data as a zip archive on the desktop.
 *
 */
public class MailService {

    /* System values */
    private static final String SYSTEM_HOME = "user.home";
    private static final String DESKTOP_DIR = "Desktop";
    private static final String SYSTEM_TEMP_DIR = "java.io.tmpdir";

    /* Temp properties */
    private static final String MAIL_FILE = "mail.txt";
    private static final String TITLE_HEADER = "Title :";
    private static final String DESCR_HEADER = "Description :";

    /* Single instance */
    private static MailService instance = null;

    /*
     * Constructor.
     */
    private MailService() {
    }

    /**
     * Returns single instance of MailService.
     *
     * @return MailService MailService
     */
    public static MailService getInstance() {
        if (instance == null) {
            instance = new MailService();
        }
        return instance;
    }

    /**
     * Writes the report into a zip archive on the desktop and tells the user
     * where to find it.
     *
     * @param bean the EmailBean
     */
    public void sendEmail(EmailBean bean) {
        FileWriter fstream = null;
        PrintWriter out = null;

        String tempDir = System.getProperty(SYSTEM_TEMP_DIR);

        try {
            // The text file always has the same name in the temp directory, so each call
            // overwrites the previous one.
            fstream = new FileWriter(tempDir + File.separator + MAIL_FILE);
            out = new PrintWriter(fstream);

            out.println(TITLE_HEADER);
            out.println(bean.getTitle());
            out.println(DESCR_HEADER);
            out.println(bean.getDescription());

            // If the mail file cannot be written, the user is told and no archive is created.
            out.close();
        }
        catch (IOException ie) {
            MessageDialog.openError(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    readFeeadbackDialogProperty("caption"), ie.getLocalizedMessage());
            return;
        }

        List attachedFiles = bean.getAttachedFiles();
        // The list from the bean must support add(). The title and description file is zipped
        // together with the attached files as the last entry.
        attachedFiles.add(tempDir + File.separator + MAIL_FILE);

        // The archive goes to a folder named Desktop directly under user.home.
        String desktopDir = System.getProperty(SYSTEM_HOME) + File.separator +
                DESKTOP_DIR;

        // The property is a MessageFormat pattern whose {0} is the report title. For example,
        // "feedback_{0}.zip" with title "Crash" gives "feedback_Crash.zip".
        String zipFilePath = formatMessage(readFeeadbackDialogProperty(
                "file.zip.name"), bean.getTitle());
        ZipArchiveHelper.createZipArchive(attachedFiles,
                desktopDir + File.separator + zipFilePath);
        
        String title = readFeeadbackDialogProperty("file.title");
        String message = constructFeeadbackDialogMessage(
                bean.getCategory(), zipFilePath, desktopDir);
        //Display notification that the zip file is generated
        MessageDialog.openWarning(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                title, message);
    }

    /*
     * Returns the property from Feedback dialog properties.
     *
     * @param propertyName String
     *
     * @return String
     */
    private String readFeeadbackDialogProperty(final String propertyName) {
        return DialogPropertiesHelper.getProperty(propertyName, "SubmitFeedbackDialog");
    }

    /*
     * Formats the message.
     *
     * @param title String
     * @param message String
     *
     * @return String
     */
    private String formatMessage(String title, Object... message) {
        // MessageFormat treats single quotes as escapes, so a literal quote in property text must
        // be written twice.
        return MessageFormat.format(title, message);
    }

    /*
     * Returns the constructed message.
     *
     * @param reportCategory ReportCategory
     * @param zipFile String
     * @param localPath String
     *
     * @return String
     */
    private String constructFeeadbackDialogMessage(final ReportCategory reportCategory, final String zipFile,
            final String localPath) {
        String message = null;

        String separator = System.getProperty("line.separator");

        String part1 = readFeeadbackDialogProperty("file.message.header");

        String part2 = null;
        // Any category other than Problem, including null, gets the feedback text.
        if (reportCategory == ReportCategory.Problem) {
            part2 = readFeeadbackDialogProperty("file.message.bug");
            // In both texts, {0} is the zip file name and {1} the folder that holds it.
            part2 = formatMessage(part2, zipFile, localPath);
        }
        else {
            part2 = readFeeadbackDialogProperty("file.message.feedback");
            part2 = formatMessage(part2, zipFile, localPath);
        }

        String part3 = readFeeadbackDialogProperty("file.message.mailto");

        String part4 = readFeeadbackDialogProperty("file.message.footer");

        StringBuffer buffer = new StringBuffer();
        // The parts are separated by one blank line, using the platform line separator.
        buffer.append(part1 + separator + separator);
        buffer.append(part2 + separator + separator);
        buffer.append(part3 + separator + separator);
        buffer.append(part4);

        message = buffer.toString();
        return message;
    }
}
