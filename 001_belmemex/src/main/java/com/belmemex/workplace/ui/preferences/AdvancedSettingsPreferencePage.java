/*
 * Builds the preference page for traffic and replication limits as nine whole-number fields, each
 * with an inclusive valid range and an error message read from the UI properties. The page and the
 * shared TrafficPreferencesUpdater are tied in both directions. The constructor hands the updater
 * this page, and createFieldEditors asks the updater whether the four bandwidth fields start
 * enabled. setBandwidthValues, setFieldsEnabled and fieldsInitialized act on the same four upload
 * and download editors. okToLeave and performOk re-validate all nine editors and store nothing
 * unless every one passes.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.WrappedIntegerFieldEditor;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AdvancedSettingsPreferencePage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {

    /**
     * One of the four bandwidth editors (upload and download limit, uploads and downloads in
     * parallel) that setBandwidthValues fills and setFieldsEnabled toggles; this one is also the
     * editor fieldsInitialized probes.
     */
    private IntegerFieldEditor mLimitUploadFieldEditor;

    private IntegerFieldEditor mLimitDownloadFieldEditor;

    private IntegerFieldEditor mUploadsInParallelFieldEditor;

    private IntegerFieldEditor mDownloadsInParallelFieldEditor;
    
    /**
     * This and the editors below are validated and stored with the page, but setFieldsEnabled and
     * setBandwidthValues never touch them, so they stay editable whatever the updater reports.
     */
    private IntegerFieldEditor mDownloadManagerSleepTimeFieldEditor;
    
    private IntegerFieldEditor mObjectMaxRealTimeSizeFieldEditor;
    
    private IntegerFieldEditor mReplicaManagerSleepTimeFieldEditor;
    
    private IntegerFieldEditor mReplicationReconnectAnnounceMaxFieldEditor;
    
    private IntegerFieldEditor mReplicationAnnounceSendWaitFieldEditor;
    
    private IntegerFieldEditor mReplicationServerSleepTimeFieldEditor;

    /**
     * Initialize the page configuration.
     */
    public AdvancedSettingsPreferencePage() {

        // GRID lays each field editor out as a label and a text box in the page's grid.
        super(GRID);
        
        /*
         * Get reference to updater to instantiate it if it is not instantiated yet.
         */
        TrafficPreferencesUpdater.getInstance();

        String pageProperty = UIPropertiesHelper.getProperty(
                "preference.traffic.description");
        String imageName = UIPropertiesHelper.getProperty(
                "preference.traffic.image.name");
        setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
        setDescription(pageProperty);
        setImageDescriptor(ImageFactory.getImageDescriptor(imageName));
        
        // Gives the shared updater a reference to this page; createFieldEditors later reads the
        // same updater's getFieldsEnabled to set the initial state of the bandwidth fields.
        TrafficPreferencesUpdater.getInstance().setPreferencePage(this);
    }

    @Override
    protected void createFieldEditors() {

        /*
         * Create fields of page.
         */
        String description = UIPropertiesHelper
                .getProperty("preference.traffic.upload.limit.title");
        // The number passed last matches the digit count of the upper bound set below: 5 for
        // 99999, 2 for 99, 6 for 999999, 3 for 200, 2 for 60, and 6 for 600000.
        mLimitUploadFieldEditor = new WrappedIntegerFieldEditor(
                "upload.speed.limit",
                description, getFieldEditorParent(),
                5);
        addField(mLimitUploadFieldEditor);
        // The range is inclusive: 1 and 99999 are accepted, while 0 or 100000 make the editor
        // invalid and show the message set just below.
        mLimitUploadFieldEditor
                .setValidRange(
                        1,
                        99999);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.upload.limit.error.message");
        mLimitUploadFieldEditor.setErrorMessage(description);

        description = UIPropertiesHelper
                .getProperty("preference.traffic.download.limit.title");
        mLimitDownloadFieldEditor = new WrappedIntegerFieldEditor(
                "download.speed.limit",
                description, getFieldEditorParent(),
                5);
        addField(mLimitDownloadFieldEditor);
        mLimitDownloadFieldEditor
                .setValidRange(
                        1,
                        99999);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.download.limit.error.message");
        mLimitDownloadFieldEditor.setErrorMessage(description);

        description = UIPropertiesHelper
                .getProperty("preference.traffic.parallel.uploads.title");
        mUploadsInParallelFieldEditor = new WrappedIntegerFieldEditor(
                "uploads.in.parallel.limit",
                description, getFieldEditorParent(),
                2);
        addField(mUploadsInParallelFieldEditor);
        mUploadsInParallelFieldEditor
                .setValidRange(
                        1,
                        99);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.parallel.uploads.error.message");
        mUploadsInParallelFieldEditor.setErrorMessage(description);

        description = UIPropertiesHelper
                .getProperty("preference.traffic.parallel.downloads.title");
        mDownloadsInParallelFieldEditor = new WrappedIntegerFieldEditor(
                "downloads.in.parallel.limit",
                description, getFieldEditorParent(),
                2);
        addField(mDownloadsInParallelFieldEditor);
        mDownloadsInParallelFieldEditor
                .setValidRange(
                        1,
                        99);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.parallel.downloads.error.message");
        mDownloadsInParallelFieldEditor.setErrorMessage(description);

        description = UIPropertiesHelper
                .getProperty("preference.traffic.download.manager.sleep.time.title");
        mDownloadManagerSleepTimeFieldEditor = new WrappedIntegerFieldEditor(
                "download.manager.sleep.time",
                description, getFieldEditorParent(),
                6);
        addField(mDownloadManagerSleepTimeFieldEditor);
        // The lower bound here is -1, not 1, so -1 and 0 are accepted and -2 is rejected; the
        // replica manager sleep time below uses the same range.
        mDownloadManagerSleepTimeFieldEditor
                .setValidRange(
                        -1,
                        999999);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.download.manager.sleep.time.error.message");
        mDownloadManagerSleepTimeFieldEditor.setErrorMessage(description);

        description = UIPropertiesHelper
        		.getProperty("preference.traffic.object.max.real.time.size.title");
        mObjectMaxRealTimeSizeFieldEditor = new WrappedIntegerFieldEditor(
        		"object.max.real.time.size",
                description, getFieldEditorParent(),
                3);
        addField(mObjectMaxRealTimeSizeFieldEditor);
        // Only 1 to 200 is accepted for this size, a narrower band than the other fields.
        mObjectMaxRealTimeSizeFieldEditor
                .setValidRange(
                        1,
                        200);
        description = UIPropertiesHelper
        		.getProperty("preference.traffic.object.max.real.time.size.error.message");
        mObjectMaxRealTimeSizeFieldEditor.setErrorMessage(description);
        
        description = UIPropertiesHelper
                .getProperty("preference.traffic.replica.manager.sleep.time.title");
        mReplicaManagerSleepTimeFieldEditor = new WrappedIntegerFieldEditor(
                "replica.manager.sleep.time",
                description, getFieldEditorParent(),
                6);
        addField(mReplicaManagerSleepTimeFieldEditor);
        mReplicaManagerSleepTimeFieldEditor
                .setValidRange(
                        -1,
                        999999);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.replica.manager.sleep.time.error.message");
        mReplicaManagerSleepTimeFieldEditor.setErrorMessage(description);
        
        description = UIPropertiesHelper
        		.getProperty("preference.traffic.replication.reconnect.announce.max.title");
        mReplicationReconnectAnnounceMaxFieldEditor = new WrappedIntegerFieldEditor(
        		"replication.reconnect.announce.max",
                description, getFieldEditorParent(),
                2);
        addField(mReplicationReconnectAnnounceMaxFieldEditor);
        // Accepts 1 to 60; its two-digit width still allows typing 61 to 99, and the range check
        // then rejects those values.
        mReplicationReconnectAnnounceMaxFieldEditor
                .setValidRange(
                        1,
                        60);
        description = UIPropertiesHelper
        		.getProperty("preference.traffic.replication.reconnect.announce.max.error.message");
        mReplicationReconnectAnnounceMaxFieldEditor.setErrorMessage(description);
        
        description = UIPropertiesHelper
        	.getProperty("preference.traffic.replication.announce.send.wait.title");
        mReplicationAnnounceSendWaitFieldEditor = new WrappedIntegerFieldEditor(
        		"replication.announce.send.wait",
                description, getFieldEditorParent(),
                6);
        addField(mReplicationAnnounceSendWaitFieldEditor);
        // This is the only field that accepts 0, with an upper bound of 600000.
        mReplicationAnnounceSendWaitFieldEditor
                .setValidRange(
                        0,
                        600000);
        description = UIPropertiesHelper
                .getProperty("preference.traffic.replication.announce.send.wait.error.message");
        mReplicationAnnounceSendWaitFieldEditor.setErrorMessage(description);

        // Only the four bandwidth editors follow the updater's flag; the other five are always
        // created enabled.
        if (TrafficPreferencesUpdater.getInstance().getFieldsEnabled()) {
            setFieldsEnabled(true);
        }
        else {
            setFieldsEnabled(false);
        }
    }

    /**
     * Set given values to fields.
     * 
     * @param upLimit
     *            Upload limit value
     * @param upParallel
     *            Uploads in parallel value
     * @param downLimit
     *            Download limit value
     * @param downParallel
     *            Downloads in parallel value
     */
    public void setBandwidthValues(int upLimit, int upParallel, int downLimit, int downParallel) {

        ((WrappedIntegerFieldEditor) mLimitUploadFieldEditor).setText(upLimit);
        ((WrappedIntegerFieldEditor) mUploadsInParallelFieldEditor).setText(upParallel);
        ((WrappedIntegerFieldEditor) mLimitDownloadFieldEditor).setText(downLimit);
        ((WrappedIntegerFieldEditor) mDownloadsInParallelFieldEditor).setText(downParallel);
        // PreferencePage.performApply calls performOk, so the four new values, along with the rest
        // of the page, are stored only if all nine editors pass validation; otherwise the page is
        // marked invalid.
        performApply();
    }


    /**
     * Enable/disable fields.
     * 
     * @param enabled
     *            State of fields
     */
    public void setFieldsEnabled(boolean enabled) {

        // Requires createFieldEditors to have run first, because before that these editors are
        // null and this throws; fieldsInitialized is the check for that state.
        mLimitUploadFieldEditor.setEnabled(enabled, getFieldEditorParent());
        mUploadsInParallelFieldEditor.setEnabled(enabled, getFieldEditorParent());
        mLimitDownloadFieldEditor.setEnabled(enabled, getFieldEditorParent());
        mDownloadsInParallelFieldEditor.setEnabled(enabled, getFieldEditorParent());
    }

    /**
     * Nothing to prepare here, because the constructor already sets the store and registers the
     * page.
     */
    public void init(IWorkbench workbench) {

        // Dummy method
    }

    /**
     * Check if fields of page are initialized.
     * 
     * @return True, if fields are initialized.
     */
    public boolean fieldsInitialized() {

        // The upload limit editor stands in for all nine, because createFieldEditors creates them
        // in one pass; it returns false before that method runs, while the field is still null.
        if (mLimitUploadFieldEditor != null
                && ((WrappedIntegerFieldEditor)mLimitUploadFieldEditor).isInitialized()) {
            return true;
        }
        return false;
    }

    /**
     * Validate all fields.
     */
    public void validateFields() {

        ((WrappedIntegerFieldEditor) mLimitUploadFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mUploadsInParallelFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mLimitDownloadFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mDownloadsInParallelFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mObjectMaxRealTimeSizeFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mReplicaManagerSleepTimeFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mReplicationReconnectAnnounceMaxFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mReplicationAnnounceSendWaitFieldEditor).refreshValidState();
        ((WrappedIntegerFieldEditor) mDownloadManagerSleepTimeFieldEditor).refreshValidState();
    }


    @Override
    public boolean performOk() {

        // okToLeave refreshes and checks every field against its range before the parent writes
        // any value to the store.
        if (okToLeave()) {
            return super.performOk();
        }
        // Marks the page invalid so the dialog shows the error and stays open; no field is stored.
        setValid(false);
        return false;
    }


    @Override
    public boolean okToLeave() {

        // The parent returns the page's current valid flag, so an invalid page is refused before
        // any field is re-checked.
        if (!super.okToLeave()) {
            return false;
        }
        // Refreshes each editor's valid state from its current text, so the check below does not
        // rely on validity left over from earlier input or from setBandwidthValues.
        validateFields();
        // Every one of the nine editors must be valid; a single out-of-range value keeps the user
        // on the page.
        if (mUploadsInParallelFieldEditor.isValid() && mLimitUploadFieldEditor.isValid()
                && mDownloadsInParallelFieldEditor.isValid() && mLimitDownloadFieldEditor.isValid() &&
                mObjectMaxRealTimeSizeFieldEditor.isValid() && mReplicaManagerSleepTimeFieldEditor.isValid() &&
                mReplicationReconnectAnnounceMaxFieldEditor.isValid() && mReplicationAnnounceSendWaitFieldEditor.isValid() &&
                mDownloadManagerSleepTimeFieldEditor.isValid()) {
            return true;
        }
        return false;
    }
}
