/*
 * Builds the connection preference page: a bandwidth radio group plus a proxy section with an
 * enable checkbox, address, port, user name and masked password, all bound to the plugin's
 * preference store. init reads the stored proxy flag into mIsProxyEnabled, and createFieldEditors
 * then uses it to enable or disable the proxy fields. After that, the checkbox editor keeps the
 * flag, the fields' enabled state and the page's validity in step. With the proxy on, validatePage
 * makes the page invalid for an empty address or a port outside 1 to 65535. Stored settings reach
 * ProxySettings.initProxy through updateProxy.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ProxySettings;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.WrappedIntegerFieldEditor;
import com.belmemex.workplace.ui.WrappedStringFieldEditor;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ConnectionSettingsPreferencePage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {
    /**
     * Checkbox editor that, on every change of its value, also updates the enclosing page instead
     * of only itself.
     */
    private class EnableProxyBooleanFieldEditor extends BooleanFieldEditor {
        public EnableProxyBooleanFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
        }

        @Override
        protected void valueChanged(boolean oldValue, boolean newValue) {
            super.valueChanged(oldValue, newValue);
            setProxySettingsEnabled(newValue);
            // The flag must be updated before validatePage on the next line, which reads it;
            // turning the proxy off, for example, clears any address or port error at once.
            mIsProxyEnabled = newValue;
            validatePage();
        }
    }

    /**
     * Text editor whose control shows each typed character as an asterisk; only the display is
     * masked, so the value stored is the text as typed.
     */
    private class PasswordFieldEditor extends StringFieldEditor {
        public PasswordFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
            // The text control exists once super returns, which is why the echo char can be set
            // here; the Character constant is unboxed to a char.
            getTextControl().setEchoChar(ASTERISK);
        }
    }

    private static final Character ASTERISK = '*';
    private static final int MIN_PROXY_PORT = 1;
    private static final int MAX_PROXY_PORT = 65535;
    /**
     * Five characters fit the largest port, 65535; the limit still admits values such as 99999,
     * which the range check from MIN_PROXY_PORT to MAX_PROXY_PORT then rejects.
     */
    private static final int MAX_PROXY_PORT_LENGTH = 5;

    private BooleanFieldEditor mProxyEnableField;
    private StringFieldEditor mProxyAddressField;
    private IntegerFieldEditor mProxyPortField;
    private StringFieldEditor mProxyUserNameField;
    private StringFieldEditor mProxyPasswordField;
    private RadioGroupFieldEditor mUserBandwidthTypeFieldEditor;
    /**
     * The single composite the address, port, user name and password editors are created in, kept
     * so setProxySettingsEnabled can pass that same parent to each setEnabled call.
     */
    private Composite mProxyParent;

    /**
     * Whether the proxy is on: set from the store in init, changed by the checkbox and by
     * performDefaults, and read by createFieldEditors, validatePage and performOk.
     */
    private boolean mIsProxyEnabled;

    private IPreferenceStore preferenceStore;

    public ConnectionSettingsPreferencePage() {
        super(FieldEditorPreferencePage.FLAT);

        String description = UIPropertiesHelper.getProperty("preference.connections.description"); //$NON-NLS-1$
        String imageName = UIPropertiesHelper.getProperty("preference.connections.image"); //$NON-NLS-1$
        setDescription(description);
        setImageDescriptor(ImageFactory.getImageDescriptor(imageName));  
        // Kept in a field as well as set on the page, because updateProxy needs the store outside
        // the field editors.
        preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();
        setPreferenceStore(preferenceStore);
    }

    @Override
    protected void createFieldEditors() {
        String bandwidthTitle = UIPropertiesHelper.getProperty("preference.bandwidth.title"); //$NON-NLS-1$
        String lowLabel = UIPropertiesHelper.getProperty("preference.bandwidth.low"); //$NON-NLS-1$
        String mediumLabel = UIPropertiesHelper.getProperty("preference.bandwidth.medium"); //$NON-NLS-1$
        String highLabel = UIPropertiesHelper.getProperty("preference.bandwidth.high"); //$NON-NLS-1$
        String individualLabel = UIPropertiesHelper.getProperty("preference.bandwidth.individual"); //$NON-NLS-1$

        // The second column is the value written to the store for each label, so the stored choice
        // is one of the strings 0 to 3, matching the BANDWIDTH_TYPE_ constants.
        String[][] bandwidthTypes = { { lowLabel, "0" }, //$NON-NLS-1$
                { mediumLabel, "1" }, //$NON-NLS-1$
                { highLabel, "2" }, //$NON-NLS-1$
                { individualLabel, "3" } //$NON-NLS-1$
        };
        // The choices are laid out in one column inside a framed group.
        mUserBandwidthTypeFieldEditor = new RadioGroupFieldEditor(IPreferenceConstants.BANDWIDTH_TYPE, bandwidthTitle, 1,
                bandwidthTypes, getFieldEditorParent(), true);

        String proxyEnableLabel = UIPropertiesHelper.getProperty("preference.proxy.enable"); //$NON-NLS-1$
        mProxyEnableField = new EnableProxyBooleanFieldEditor(IPreferenceConstants.PROXY_ENABLED,
                proxyEnableLabel, getFieldEditorParent());

        mProxyParent = getFieldEditorParent();
        String proxyAddressLabel = UIPropertiesHelper.getProperty("preference.proxy.address"); //$NON-NLS-1$
        mProxyAddressField = new WrappedStringFieldEditor(IPreferenceConstants.PROXY_ADDRESS, proxyAddressLabel,
                mProxyParent);
        mProxyAddressField.setErrorMessage(UIPropertiesHelper.getProperty("preference.proxy.address.error"));
        // An empty address fails the editor's own check, which reports the message set just above.
        mProxyAddressField.setEmptyStringAllowed(false);

        String proxyPortLabel = UIPropertiesHelper.getProperty("preference.proxy.port"); //$NON-NLS-1$
        mProxyPortField = new WrappedIntegerFieldEditor(IPreferenceConstants.PROXY_PORT, proxyPortLabel,
                mProxyParent);
        mProxyPortField.setErrorMessage(UIPropertiesHelper.getProperty("preference.proxy.port.error"));
        mProxyPortField.setEmptyStringAllowed(false);
        mProxyPortField.setTextLimit(MAX_PROXY_PORT_LENGTH);
        // The port must parse as a whole number from 1 to 65535; for example 0 or 70000 is refused
        // with the port error message.
        mProxyPortField.setValidRange(MIN_PROXY_PORT, MAX_PROXY_PORT);

        String proxyUserNameLabel = UIPropertiesHelper.getProperty("preference.proxy.username"); //$NON-NLS-1$
        mProxyUserNameField = new StringFieldEditor(IPreferenceConstants.PROXY_USERNAME, proxyUserNameLabel,
                mProxyParent);
        // Credentials may stay empty, so a proxy without authentication passes validation.
        mProxyUserNameField.setEmptyStringAllowed(true);

        String proxyPasswordLabel = UIPropertiesHelper.getProperty("preference.proxy.password"); //$NON-NLS-1$
        mProxyPasswordField = new PasswordFieldEditor(IPreferenceConstants.PROXY_PASSWORD, proxyPasswordLabel,
                mProxyParent);
        mProxyPasswordField.setEmptyStringAllowed(true);

        // Enable or disable the proxy fields according to the current setting
        setProxySettingsEnabled(mIsProxyEnabled);

        // Registering each editor lets the page load it from the store after this method and later
        // store or reset it; an editor that is created but not added is ignored by those steps.
        this.addField(mUserBandwidthTypeFieldEditor);
        this.addField(mProxyEnableField);
        this.addField(mProxyAddressField);
        this.addField(mProxyPortField);
        this.addField(mProxyUserNameField);
        this.addField(mProxyPasswordField);

        // Call validate to set the initial error messages
        validatePage();
    }

    /**
     * Gives all four proxy editors the same enabled state; the bandwidth group and the checkbox
     * are not touched.
     */
    private void setProxySettingsEnabled(boolean enabled) {
        // In the FLAT style each getFieldEditorParent() call makes a new parent, so the fields are
        // given the one parent they were made in.
        mProxyAddressField.setEnabled(enabled, mProxyParent);
        mProxyPortField.setEnabled(enabled, mProxyParent);
        mProxyUserNameField.setEnabled(enabled, mProxyParent);
        mProxyPasswordField.setEnabled(enabled, mProxyParent);
    }

    @Override
    public boolean performOk() {
        // With the proxy on, the base class stores every registered editor. With it off, only the
        // bandwidth choice and the checkbox are stored, so proxy text edited while disabled is not
        // saved, and the settings are then passed to ProxySettings.
        if (mIsProxyEnabled) {
            return super.performOk();
        } else {
            mUserBandwidthTypeFieldEditor.store();
            mProxyEnableField.store();
            updateProxy();
            return true;
        }
    }

    @Override
    protected void performApply() {
        // In JFace the base performApply runs performOk, so the values are written to the store
        // before updateProxy runs.
        super.performApply();
        updateProxy();
    }

    /**
     * Needs createFieldEditors to have run when the proxy is on, since it reads the address and
     * port editors; with the proxy off, the page is always marked valid.
     */
    public void validatePage() {
        String errorMessage = null;
        int port;
        if (mIsProxyEnabled) {
            // Check address
            if (((WrappedStringFieldEditor) mProxyAddressField).isEmpty()) {
                errorMessage = UIPropertiesHelper.getProperty("preference.proxy.address.error");
            }
            // Check port
            if (((WrappedIntegerFieldEditor) mProxyPortField).isEmpty()) {
                errorMessage = UIPropertiesHelper.getProperty("preference.proxy.port.error");
            } else {
                try {
                    port = mProxyPortField.getIntValue();
                } catch (NumberFormatException nfe) {
                    // An unparsable port such as abc becomes 0, so the range test below also fails
                    // and keeps the port error.
                    port = 0;
                    errorMessage = UIPropertiesHelper.getProperty("preference.proxy.port.error");
                }
                // Example: 8080 passes, while 0 and 65536 fail.
                if (port < MIN_PROXY_PORT || port > MAX_PROXY_PORT) {
                    errorMessage = UIPropertiesHelper.getProperty("preference.proxy.port.error");
                }
            }
        }

        // Set error message
        if (errorMessage != null) {
            setErrorMessage(errorMessage);
            setValid(false);
        } else {
            setErrorMessage(null);
            setValid(true);
        }
    }

    @Override
    protected void performDefaults() {
        // Only the checkbox and the bandwidth group are reset to their defaults; the proxy text
        // fields keep their current text but are disabled, and the page then treats the proxy as
        // off.
        mProxyEnableField.loadDefault();
        mUserBandwidthTypeFieldEditor.loadDefault();
        setProxySettingsEnabled(false);
        mIsProxyEnabled = false;
        validatePage();
    }

    public void init(IWorkbench workbench) {
        // The workbench calls init before the page's controls are created, so createFieldEditors
        // sees the stored flag.
        mIsProxyEnabled = WorkplacePlugin.getDefault().getPreferenceStore()
                .getBoolean(IPreferenceConstants.PROXY_ENABLED);
    }

    private void updateProxy() {
        // Hands the plugin store to ProxySettings.initProxy after the page has written its values.
        ProxySettings.initProxy(preferenceStore, false, false);
    }
}
