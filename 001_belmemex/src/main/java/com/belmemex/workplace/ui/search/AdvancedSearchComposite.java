/*
 * Builds a form of text fields and read-only combo boxes for organization, title, country,
 * language, state and city, and turns what the user entered into an AdvancedSearchCriteria. The
 * two-column grid fills row by row, so widgets are created in pairs: two labels, then the two
 * inputs that sit under them. The country and language combos list display names from the
 * Countries and Languages singletons. getAdvancedSearchCriteria maps the chosen names back to
 * codes through the same singletons.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.core.locale.Countries;
import com.belmemex.core.locale.Languages;
import com.belmemex.services.cud.criteria.AdvancedSearchCriteria;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AdvancedSearchComposite extends Composite {
    private Label organizationLabel;
    private Text title;
    private Label titleLabel;
    private Label cityLabel;
    private Text city;
    private Text state;
    private Label stateLabel;

    private Combo countryCombo;
    private Label countryLabel;

    private Label languageLabel;
    private Combo language;

    private Text organization;


    public AdvancedSearchComposite(Composite parent, int style) {
        super(parent, style);
        initGUI();
    }


    /**
     * Creates the swt tab content.
     */
    private void initGUI() {
        try {

            GridLayout thisLayout = new GridLayout();
            // Equal-width columns keep each label directly above its input and give the left and
            // right pairs the same width.
            thisLayout.makeColumnsEqualWidth = true;
            thisLayout.numColumns = 2;
            this.setLayout(thisLayout);
            // GridData on the composite itself only has effect when the parent uses a GridLayout;
            // here it lets the form take the spare space in both directions.
            this.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
            {
                // Creation order sets the position. With two columns, this label and the title
                // label form one row, and the organization and title fields created next form the
                // row beneath.
                organizationLabel = new Label(this, SWT.NONE);
                organizationLabel.setText(UIPropertiesHelper
                        .getProperty("AdvancedSearchComposite.organization.label"));
            }
            {
                titleLabel = new Label(this, SWT.NONE);
                titleLabel.setText(UIPropertiesHelper.getProperty("AdvancedSearchComposite.title.label"));
            }
            {
                organization = new Text(this, SWT.BORDER);
                organization.setLayoutData(GridDataFactory.fillDefaults().
                        grab(true, false).create());
            }
            {
                title = new Text(this, SWT.BORDER);
                title.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
            }
            {
                countryLabel = new Label(this, SWT.NONE);
                countryLabel.setText(UIPropertiesHelper.getProperty("AdvancedSearchComposite.country.label"));
            }
            {
                languageLabel = new Label(this, SWT.NONE);
                languageLabel.setText(UIPropertiesHelper
                        .getProperty("AdvancedSearchComposite.language.label"));
            }
            {
                // READ_ONLY lets the user only pick from the listed names, so the text read later
                // is one of Countries.values(), or empty before any pick.
                countryCombo = new Combo(this, SWT.READ_ONLY);
                countryCombo.setLayoutData(GridDataFactory.fillDefaults()
                        .grab(true, false).create());
                Countries ins = Countries.getInstance();
                countryCombo.setItems(ins.values());
            }
            {
                language = new Combo(this, SWT.READ_ONLY);
                language.setLayoutData(GridDataFactory.fillDefaults()
                        .grab(true, false).create());
                Languages ins = Languages.getInstance();
                language.setItems(ins.values());
            }
            {
                stateLabel = new Label(this, SWT.NONE);
                stateLabel.setText(UIPropertiesHelper
                        .getProperty("AdvancedSearchComposite.state.label"));
            }
            {
                cityLabel = new Label(this, SWT.NONE);
                cityLabel.setText(UIPropertiesHelper.getProperty("AdvancedSearchComposite.city.label"));
            }

            {
                state = new Text(this, SWT.BORDER);
                state.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
            }
            {
                city = new Text(this, SWT.BORDER);
                city.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
            }

            // Lays out the children once every widget exists.
            this.layout();
        } catch (Exception exc1) {
        }
    }

    /**
     * Returns the search criteria entered in the form.
     *
     * @return the advanced search criteria
     */
    public AdvancedSearchCriteria getAdvancedSearchCriteria() {
        // Each call builds a new criteria object from the current widget contents. Plain text
        // fields pass through unchanged, empty text included.
        AdvancedSearchCriteria criteria = new AdvancedSearchCriteria();
        criteria.setCompany(organization.getText());
        // locale - enum values- see class Countries
        String country = countryCombo.getText();
        String code = Countries.getInstance().codeOf(country);
        // A code of "00" is sent as an empty region; any other code passes through as is.
        criteria.setRegion("00".equals(code) ? "" : code);


        criteria.setTitle(title.getText());

        // language- enum values- see class Languages
        String lang = language.getText();
        code = Languages.getInstance().codeOf(lang);
        // Same rule as for the country: "00" becomes an empty language.
        criteria.setLanguage("00".equals(code) ? "" : code);
        criteria.setCity(city.getText());
        // The state field fills the region inside the country, while the country code above fills
        // the region itself.
        criteria.setRegionInsideCountry(state.getText());
        return criteria;
    }
}
