/*
 * Builds a feedback form on top of the email dialog, adding a report-category combo, an
 * attachments description and an anonymous-sending checkbox. The constructor collects log files
 * and selected configuration files from the instance, install and configuration areas and passes
 * them to ZipArchiveHelper to be zipped into the temp directory. The archive is attached while the
 * Problem category is selected and removed for any other category; uploadedFilesFlag records
 * whether it is currently attached. okPressed polls the archive status up to a
 * preference-controlled timeout and sends only when the archive is finished or not attached.
 * packEmailBean adds the chosen category and clears the sender for anonymous reports.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.CollectionUtils;
import com.belmemex.workplace.services.mail.ReportCategory;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;
import com.belmemex.workplace.util.TextUtils;
import com.belmemex.workplace.util.UIPropertiesHelper;
import com.belmemex.workplace.util.ZipArchiveHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class FeedbackDialog extends SendEmailDialog {

    private static final Log log = LogService.getLog(FeedbackDialog.class);

    public static final String EMAIL_TITLE_PREFIX = "[ ";
    public static final String EMAIL_TITLE_POSTFIX = " ] ";
    private static final String PLATFORM_CONFIG_FILENAME = "PlatformConfig";
    private static final String NODE_PROPERTIES_FILENAME = "node.properties";
    private static final String WORKPLACE_INI_FILENAME = "Workplace.ini";
    private static final String WORKPLACE_PROPERTIES_FILENAME = "Workplace.properties";
    private static final String CONFIG_INI_FILENAME = "config.ini";
    private static final String BELMEMEX_WORKPLACE_PREFS_FILENAME = "belmemex_workplace.prefs";

    /** Max archiving timeout 2 minutes. */
    private static final long DEFAULT_ARCHIVING_TIMEOUT = 120000; // in milliseconds
    /** Archivation status check time interval. */
    private static final long ARCHIVING_STEP_TIME = 1000; // in milliseconds

    private Label categoryLabel;
    private String categoryCaption;
    private Combo categoryCombo;
    private Label attachmentsDescriptionLabel;
    private String attachmentsDescriptionCaption;
    private Button anonymousCheckbox;
    private String anonymousDescription;

    /**
     * True while the zipped archive is attached. It becomes true when createAttachmentsArea
     * attaches the archive and is toggled by category changes after that.
     */
    private boolean uploadedFilesFlag = false;
    /**
     * The archive file name comes from the UI properties and the file goes into the JVM temp
     * directory; the same name is used to attach and to detach it.
     */
    private String zippedLogs = UIPropertiesHelper.getProperty("report.archive.logs.name");
    private String zippedLogsDir = System.getProperty("java.io.tmpdir");

    private static final String LOG_FILE_EXTENSION = ".log";

    public FeedbackDialog(Shell shell) {
        super(shell);
        // Archiving is requested in the constructor, before the form is built, and okPressed
        // checks its status later.
        initUploadedFiles();
    }

    @Override
    protected void readInitProperties() {
        super.readInitProperties();
        // Setting the prefix after the superclass call makes the readDialogProperty calls below
        // look up keys under SubmitFeedbackDialog.
        propertiesPrefix = "SubmitFeedbackDialog";

        title = readDialogProperty("title");
        caption = readDialogProperty("caption");
        categoryCaption = readDialogProperty("label.category");
        attachmentsDescriptionCaption = readDialogProperty("description");
        attachmentsDescriptionCaption = TextUtils.compact(attachmentsDescriptionCaption, 800);
        anonymousDescription = readDialogProperty("label.description");
    }

    private void initUploadedFiles() {
        FilenameFilter filterLog = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches any name that contains ".log" anywhere, so "a.log.1" is collected as
                // well as "a.log".
                if (name.contains(LOG_FILE_EXTENSION)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        FilenameFilter filterNode = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.equals(NODE_PROPERTIES_FILENAME) || name.equals(PLATFORM_CONFIG_FILENAME)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        FilenameFilter filterWorkplace = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.equals(WORKPLACE_INI_FILENAME) || name.equals(WORKPLACE_PROPERTIES_FILENAME)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        FilenameFilter filterConfig = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.equals(CONFIG_INI_FILENAME)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        FilenameFilter filterPrefs = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.equals(BELMEMEX_WORKPLACE_PREFS_FILENAME)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Log files are taken from the workspace root and its .metadata folder. The node and
        // platform config files come from the workspace root, the ini and properties files from
        // the install root, config.ini from the OSGi configuration area, and the prefs file from
        // the runtime .settings folder.
        String instanceArea = Platform.getInstanceLocation().getURL().getPath();
        String metadata = instanceArea + File.separator + ".metadata" + File.separator;
        String belmemexPrefs = metadata + ".plugins" + File.separator
                + "org.eclipse.core.runtime" + File.separator + ".settings" + File.separator;

        String[] instanceAreaFiles = getFileNames(instanceArea, filterLog);
        String[] metadataFiles = getFileNames(metadata, filterLog);
        String[] belmemexFiles = getFileNames(instanceArea, filterNode);

        String installArea = Platform.getInstallLocation().getURL().getPath();
        log.debug("installDir = " + installArea);
        String[] installAreaFiles = getFileNames(installArea, filterWorkplace);

        // Starts empty, so a malformed osgi.configuration.area value drops only config.ini from
        // the archive and the rest is still collected.
        String[] configAreaFiles = new String[0];
        try {
            String configArea = new URL(System.getProperty("osgi.configuration.area")).getPath();
            log.debug("configDir = " + configArea);
            configAreaFiles = getFileNames(configArea, filterConfig);
        } catch (MalformedURLException e) {
            log.error("Error during creating URL object");
        }
        String[] prefsFiles = getFileNames(belmemexPrefs, filterPrefs);

        // The six name arrays are merged into one list of paths, and the archive is written to the
        // temp directory under the zippedLogs name.
        ZipArchiveHelper.createZipArchive(CollectionUtils.concatArrays(new String[][] { instanceAreaFiles, metadataFiles, belmemexFiles, installAreaFiles, configAreaFiles, prefsFiles }), zippedLogsDir
                + File.separator + zippedLogs);
    }

    /**
     * Prefixes each matching name with the directory, so "/ws" and "a.log" give "/ws/a.log". A
     * missing or unreadable directory contributes an empty array instead of failing.
     */
    private String[] getFileNames(String path, FilenameFilter filter) {
        String[] fileNames = new File(path).list(filter);
        // missing or unreadable directory
        if (fileNames == null) {
            return new String[0];
        }
        String[] absNames = new String[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            absNames[i] = path + File.separator + fileNames[i];
        }
        return absNames;
    }

    @Override
    protected void fillDialogArea(Composite parentPanel) {
        // The call order fixes the row order: the category row first, then the inherited fields,
        // then the anonymous checkbox.
        createCategorySelectionArea(parentPanel);
        super.fillDialogArea(parentPanel);
        createAnonymousArea(parentPanel);
    }

    @Override
    protected void createAttachmentsArea(final Composite parentPanel) {
        // The description label spans both columns so it sits above the inherited attachments
        // area.
        attachmentsDescriptionLabel = createLabel(parentPanel, attachmentsDescriptionCaption);
        GridData data = new GridData();
        data.horizontalSpan = 2;
        attachmentsDescriptionLabel.setLayoutData(data);
        super.createAttachmentsArea(parentPanel);
        // The archive is attached as soon as the attachments area exists, matching the Problem
        // category selected by default in the combo.
        uploadedFilesFlag = true;
        updateAttachedFiles(zippedLogs, zippedLogsDir);
    }

    protected void createCategorySelectionArea(final Composite parentPanel) {
        categoryLabel = createLabel(parentPanel, categoryCaption);

        GridData data = createInputFieldGridData();
        data.widthHint = 200;
        data.heightHint = SWT.DEFAULT;

        categoryCombo = new Combo(parentPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
        categoryCombo.setLayoutData(data);

        // Items are added in ReportCategory.values() order, so a selection index maps back through
        // values()[index]; the listener and packEmailBean both rely on this.
        for (ReportCategory category : ReportCategory.values()) {
            categoryCombo.add(category.getValue());
            categoryCombo.setData(category);
        }
        // The dialog opens with Problem selected, the same state in which the archive is attached.
        categoryCombo.select(indexOfDefaultCategory());

        categoryCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int selectedIndex = categoryCombo.getSelectionIndex();
                ReportCategory selectedCategory = ReportCategory.values()[selectedIndex];
                // Selecting Problem attaches the archive and shows its description only if it is
                // not attached yet. Any other category detaches it and hides the description, so
                // repeated selections never attach or remove it twice.
                if (selectedCategory == ReportCategory.Problem) {
                    if (!uploadedFilesFlag) {
                        uploadedFilesFlag = true;
                        updateAttachedFiles(zippedLogs, zippedLogsDir);
                        attachmentsDescriptionLabel.setVisible(true);
                    }
                } else {
                    if (uploadedFilesFlag) {
                        uploadedFilesFlag = false;
                        removeAttachedFile(zippedLogs);
                        attachmentsDescriptionLabel.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Returns the position of Problem in values(), or 0 if it is absent.
     */
    private int indexOfDefaultCategory() {
        int index = 0;
        ReportCategory[] values = ReportCategory.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == ReportCategory.Problem) {
                index = i;
                break;
            }
        }
        return index;
    }

    protected void createAnonymousArea(final Composite parentPanel) {
        GridData data = createInputFieldGridData();
        data.horizontalSpan = 2;
        anonymousCheckbox = createButton(parentPanel, SWT.CHECK, anonymousDescription);
        anonymousCheckbox.setLayoutData(data);

        anonymousCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Toggles from the email field's current visibility rather than from the checkbox
                // state. Checking the box hides the sender field and drops its validator;
                // unchecking shows it again and restores the validator.
                boolean visible = emailField.getVisible();
                emailField.setVisible(!visible);
                emailLabel.setVisible(!visible);

                if (visible)
                    disableSenderEmailValidator();
                else
                    enableSenderEmailValidator();
            }

        });
    }

    /**
     * Removing the field from validatedInputFields lets an empty or invalid sender address pass
     * while the report is anonymous.
     */
    private void disableSenderEmailValidator() {
        validatedInputFields.remove(emailField);
    }

    private void enableSenderEmailValidator() {
        validatedInputFields.put(emailField, emailValidator);
    }

    @Override
    protected void packEmailBean() {
        super.packEmailBean();
        // The category is read by combo index through values(), which relies on the insertion
        // order used when the combo was filled.
        emailBean.setCategory(ReportCategory.values()[categoryCombo.getSelectionIndex()]);
        // Runs after the superclass has packed the bean, so the null sender overrides whatever
        // sender it filled in.
        checkForAnonymous();
    }

    private void checkForAnonymous() {
        if (anonymousCheckbox.getSelection()) {
            emailBean.setSender(null);
        }
    }

    @Override
    protected void okPressed() {
        // setDefault only supplies a fallback, so a stored archiving.timeout value is used when
        // one exists.
        PreferenceUtils.getPreferenceStore().setDefault("archiving.timeout", DEFAULT_ARCHIVING_TIMEOUT);
        long archivingTimeout = PreferenceUtils.getPreferenceStore().getLong("archiving.timeout");
        long startTime = System.currentTimeMillis();
        // Keeps polling while archiving is still processing and start + timeout has not passed.
        // With the 120000 ms default and a start at t, it stops polling once the clock passes t +
        // 120000.
        while (ZipArchiveHelper.getArchiveStatus() == ZipArchiveHelper.STATUS_PROCESSING && (startTime + archivingTimeout >= System.currentTimeMillis())) {
            try {
                Thread.sleep(ARCHIVING_STEP_TIME);
            } catch (InterruptedException e) {
            }
        }
        // If archiving has not completed while the archive is attached, the dialog stays open and
        // the user is told why.
        if (ZipArchiveHelper.getArchiveStatus() == ZipArchiveHelper.STATUS_DONE || !uploadedFilesFlag) {
            // Sending goes ahead when the archive is done or when it is not attached, so a
            // non-Problem report is not held back by an unfinished archive.
            super.okPressed();
        } else {
            MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
            messageBox.setMessage("The log archive is not ready. Try again later or choose another category.");
            messageBox.open();
        }
    }

}
