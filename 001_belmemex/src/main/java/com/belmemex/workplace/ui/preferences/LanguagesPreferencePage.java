/*
 * Shows a preference page whose only editor is a combo box that selects the workplace language.
 * The combo box takes its entries from LanguagePreferences.getAvailableLanguages() and is bound to
 * WORKPLACE_LANGUAGE in the plugin store. The constructor records the language in use. performOk
 * lets JFace store the choice, then compares the store's language with that record. Only when they
 * differ does it save the language through LanguagePreferences and tell the user with a message
 * box. The record is refreshed after a successful save, so pressing OK again without a change
 * shows no second message.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.LanguagePreferences;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class is used to configure Preference Page for Languages
 */
public class LanguagesPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    private static final String configFileName = "Workplace.ini"; //$NON-NLS-1$
    private static final String macConfigFileName =
            "Workplace.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    "Workplace.ini"; //$NON-NLS-1$

    private ComboFieldEditor mLanguageFieldEditor;
    /**
     * Language in effect when the page opened or after the last successful save.
     */
    private String currentLanguageName;

    /**
     * Creating LanguagesPreferencePage for config WorkPlace.
     */
    public LanguagesPreferencePage() {
        super(FLAT);

        String description = UIPropertiesHelper.getProperty("preference.language.description");
        String imageName = UIPropertiesHelper.getProperty("preference.language.image.name");
        setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
        setDescription(description);
        setImageDescriptor(ImageFactory.getImageDescriptor(imageName));
        currentLanguageName = LanguagePreferences.getWorkplaceLanguage();
    }

    @Override
    protected void createFieldEditors() {
        String englishLabel = UIPropertiesHelper.getProperty("preference.language.english");
        String germanLabel = UIPropertiesHelper.getProperty("preference.language.german");
        String chineseLabel = UIPropertiesHelper.getProperty("preference.language.chinese");

        String[][] rawLanguages = new String[][] { { englishLabel, "en" }, { germanLabel, "de" },
                { chineseLabel, "zh" }, };

        String labelText = UIPropertiesHelper.getProperty("preference.language.label.text");

        // ComboFieldEditor takes rows of label and stored value, so getAvailableLanguages has to
        // supply that two-column form.
        mLanguageFieldEditor = new ComboFieldEditor(IPreferenceConstants.WORKPLACE_LANGUAGE, labelText,
                LanguagePreferences.getAvailableLanguages(), getFieldEditorParent());

        addField(mLanguageFieldEditor);
    }

    /**
     * Nothing to do here because the constructor already sets the store and reads the current
     * language.
     */
    public void init(IWorkbench workbench) {
    }

    /**
     * This method saving new language settings.
     */
    @Override
    public boolean performOk() {
        // Runs first so the store already holds the newly chosen language when it is read back
        // below.
        super.performOk();

        String preferenceStoreLanguage = LanguagePreferences.getPreferenceStoreLanguage();

        // The store's language must not be null here, or the equals call throws.
        if (!preferenceStoreLanguage.equals(currentLanguageName)) {

            try {
                // An IOException here shows an error and keeps the page open without the change message.
                LanguagePreferences.saveDefaultLanguageSettings(preferenceStoreLanguage);
            } catch (IOException e) {
                MessageDialog.openError(getShell(), getTitle(), e.getLocalizedMessage());
                return false;
            }

            String changeTitle = UIPropertiesHelper.getProperty("preference.language.change.title");
            String changeMessage = UIPropertiesHelper.getProperty("preference.language.change.message");
            MessageDialog.openInformation(getShell(), changeTitle, changeMessage);
            // Refreshing the recorded language makes the next OK without a change skip both the
            // save and the message.
            currentLanguageName = LanguagePreferences.getWorkplaceLanguage();
        }

        // Reached both when the language is unchanged and after a successful save, so the page
        // closes in either case.
        return true;
    }

    private static String removeLastFileSeparators(String path) {
        while (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
