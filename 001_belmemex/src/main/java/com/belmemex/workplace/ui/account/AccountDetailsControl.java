/*
 * Builds an SWT form for editing one Account, with a public group stacked above a private group.
 * The constructor builds every widget first and then calls fillControl, which copies the account's
 * values into them. storeAccount copies the widget values back into the same Account object and
 * saves it. store also marks the offline profile transaction as changed, saves locally, and pushes
 * the profile to the remote user service; updateUserInfo marks the transaction fixed only when
 * that push succeeds. The picture fields record a newly chosen image as a scaled temporary file,
 * and edits to the required fields and the email fields are forwarded to listeners registered on
 * this control.
 */
package com.belmemex.workplace.ui.account;

import com.belmemex.core.locale.Countries;
import com.belmemex.core.locale.Languages;
import com.belmemex.core.util.FileUtils;
import com.belmemex.forms.swt.date.DateControl;
import com.belmemex.models.personal.Account;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDEmailAddressIsIncorrectException;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.services.profile.ProfileOfflineManager;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.validators.DBLengthLimitValidator;
import com.belmemex.workplace.ui.validators.EmailInputFieldValidator;
import com.belmemex.workplace.ui.validators.EmptyInputFieldValidator;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.MessageDialogType;
import com.belmemex.workplace.util.ProfileUtils;
import com.belmemex.workplace.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A composite whose vertical FillLayout stacks the public and private groups. It keeps a reference
 * to the Account it was given, so storeAccount changes the caller's object directly.
 */
public class AccountDetailsControl extends Composite {
	/**
	 * Shared static image that picture may point to; the default-picture button and fillControl
	 * take care never to dispose it.
	 */
	private static final Image DEFAULT_IMAGE = ImageFactory.getImage(WorkplacePlugin.getResourceString("profile.picture.default.image"));
	/**
	 * Shown next to the email note; its width also sets the label's width hint and shrinks the
	 * width passed when the note text is wrapped.
	 */
	private static final Image IMPORTANT_IMAGE = ImageFactory.getImage(WorkplacePlugin.getResourceString("profile.picture.important.image"));
	/**
	 * Together with PICTURE_HIGHT, sets the canvas size in pixels; getScaledImage fits the longer
	 * side of an image to this width, and the paint listener centres the image within it.
	 */
	private static final int PICTURE_WIDTH = 100;
	private static final int PICTURE_HIGHT = 100;
	/**
	 * Width hint for every field label, so label columns line up across rows.
	 */
	private static final int LABEL_WIDTH = 110;
	/**
	 * Used both as the left indent of labels and as the top indent of the first row in each block,
	 * which separates that row from the message above it.
	 */
	private static final int LABEL_IDENT = 20;
	private static final int FIELD_LENGTH = 200;
	private static final int FIELD_VERT_SPACING = 10;
	private static final int DATE_HEIGTH = 20;
	/**
	 * Typed-length limit for names, title, organization, state, city and phones; homepage, blog
	 * and both emails use LONG_LIMIT.
	 */
	private static final int SHORT_LIMIT = 64;
	private static final int LONG_LIMIT = 255;
	/**
	 * Appended to the labels of first name, last name, country and language, each of which
	 * validate rejects when empty.
	 */
	private static final String REQUIRED_SIGN = " *";


	/**
	 * Read by fillControl and written by storeAccount; updateUserInfo converts it for the remote
	 * service.
	 */
	private Account account;
	private Composite parent;
	private Group publicGroup;
	private Group privateGroup;
	private Text firstName;
	private Text lastName;
	private Text organization;
	private Text title;
	private Text state;
	private Text city;
	private Text homepage;
	private Text blog;
	private Text officePhone;
	private Text homePhone;
	private Text mobilPhone;
	private Text email;
	private Text email2;
	private Combo language;
	private Combo country;
	private Canvas pictureCanvas;
	/**
	 * Image drawn by the canvas: DEFAULT_IMAGE, an image decoded from the stored picture, or a
	 * scaled copy made by the picture buttons.
	 */
	private Image picture;
	/**
	 * Together with pictureName, set only by the picture buttons and cleared by fillControl;
	 * storeAccount replaces the stored picture only when both are set.
	 */
	private File pictureFile = null;
	private String pictureName;
	private DateControl birthday;

	/**
	 * Mirrors the check boxes; each selection event flips the flag, and fillControl sets flag and
	 * box together so they start in agreement.
	 */
	private boolean isEmailVisible = false;
	private boolean isEmail2Visible = false;

	private Font boldFont;
	private Button checkEmail;
	private Button checkEmail2;
	
	/**
	 * External listeners, told about edits to first name, last name, country, language, email and
	 * secondary email.
	 */
	private List<ModifyListener> modifyListeners = new LinkedList<ModifyListener>();

	/**
	 * Widgets must exist before fillControl writes into them, so the order of these three calls
	 * matters.
	 */
	public AccountDetailsControl(Composite parent, Account account) {
		super(parent, 4);
		this.parent = parent;
		this.account = account;
		boldFont = getBoldFont(parent);
		createAccountDetailFields();
		fillControl();
	}
	
	/**
	 * Converts the user info into an Account through ProfileUtils and then builds the same form.
	 */
	public AccountDetailsControl(Composite parent, UserInfoAdapter userInfo) {
		this(parent, ProfileUtils.getAccount(userInfo));
	}

	/**
	 * The GridData is read by the parent's layout. The vertical FillLayout gives the two groups
	 * created next equal heights, with 5-pixel margins and a 10-pixel gap between them.
	 */
	private void createAccountDetailFields() {
		this.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.VERTICAL;
		fillLayout.marginHeight = 5;
		fillLayout.marginWidth = 5;
		fillLayout.spacing = 10;
		this.setLayout(fillLayout);

		// public info
		createPublicArea();	

		// private info
		createPrivateArea();	
	}

	/**
	 * Four-column grid filled left to right in creation order, two label/field pairs per row.
	 * Trace: message (span 4); first name and last name; title and organization; country and
	 * language; state plus the picture label and composite, both spanning four rows. City,
	 * homepage and blog then take only columns 0 and 1 in the next three rows.
	 */
	private void createPublicArea() {
		//public group
		publicGroup = new Group(this, SWT.NONE);
		publicGroup.setSize(970, 300);
		GridLayout publicGroupLayout = new GridLayout();
		publicGroupLayout.numColumns = 4;
		publicGroupLayout.marginHeight = 10;
		publicGroupLayout.marginWidth = 10;
		publicGroupLayout.horizontalSpacing = 10;
		publicGroupLayout.verticalSpacing = 10;
		publicGroup.setLayout(publicGroupLayout);
	
		// The group caption gets a space on each side of its text.
		StringBuilder title = new StringBuilder(" ").append(WorkplacePlugin.getResourceString("profile.publicInformation.title")).append(" ");
		publicGroup.setText(title.toString());
		
		// description
		String publicInfoText = WorkplacePlugin.getResourceString("profile.publicInformation.message");

		// message
		Label publicInfoLabel = new Label(publicGroup, SWT.NONE);
		GridData publicInfoLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		publicInfoLabelData.horizontalSpan = 4;
		publicInfoLabel.setLayoutData(publicInfoLabelData);
		publicInfoLabel.setText(publicInfoText);

		
		// first name
		String fnameText = WorkplacePlugin.getResourceString("profile.fname.label") + REQUIRED_SIGN;
		Label fnameLabel = new Label(publicGroup, SWT.NONE);
		fnameLabel.setText(fnameText);
		fnameLabel.setAlignment(SWT.LEFT);
		GridData fnameLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		fnameLabelData.widthHint = LABEL_WIDTH;
		fnameLabelData.horizontalIndent = LABEL_IDENT;
		fnameLabelData.verticalIndent = LABEL_IDENT;
		fnameLabel.setLayoutData(fnameLabelData);

		firstName = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		GridData firstNameData = new GridData();
		firstNameData.widthHint = FIELD_LENGTH;
		firstNameData.verticalIndent = LABEL_IDENT;
		firstName.setLayoutData(firstNameData);
		firstName.setTextLimit(SHORT_LIMIT);
		// Forwards this field's modify events to the registered external listeners.
		addModifyListener(firstName);
		
		// last name
		String lnameText = WorkplacePlugin.getResourceString("profile.lname.label") + REQUIRED_SIGN;
		Label lnameLabel = new Label(publicGroup, SWT.NONE);
		lnameLabel.setText(lnameText);
		lnameLabel.setAlignment(SWT.LEFT);
		GridData lnameLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		lnameLabelData.widthHint = LABEL_WIDTH;
		lnameLabelData.horizontalIndent = LABEL_IDENT;
		lnameLabelData.verticalIndent = LABEL_IDENT;
		lnameLabel.setLayoutData(lnameLabelData);

		lastName = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		GridData lastNameData = new GridData();
		lastNameData.widthHint = FIELD_LENGTH;
		lastNameData.verticalIndent = LABEL_IDENT;
		lastName.setLayoutData(lastNameData);
		lastName.setTextLimit(SHORT_LIMIT);
		addModifyListener(lastName);
		
		// title
		String titleText = WorkplacePlugin.getResourceString("profile.title.label");
		Label titleLabel = new Label(publicGroup, SWT.NONE);
		titleLabel.setText(titleText);
		titleLabel.setAlignment(SWT.LEFT);
		GridData titleLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		titleLabelData.widthHint = LABEL_WIDTH;
		titleLabelData.horizontalIndent = LABEL_IDENT;
		titleLabel.setLayoutData(titleLabelData);

		// "this." is needed because the local StringBuilder named title shadows the field inside
		// this method.
		this.title = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		this.title.setTextLimit(SHORT_LIMIT); 
		GridData titleData = new GridData();
		titleData.widthHint = FIELD_LENGTH;
		this.title.setLayoutData(titleData);

		// organization/company
		String orgText = WorkplacePlugin.getResourceString("profile.organization.label");
		Label orgLabel = new Label(publicGroup, SWT.NONE);
		orgLabel.setText(orgText);
		orgLabel.setAlignment(SWT.LEFT);
		GridData orgLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		orgLabelData.widthHint = LABEL_WIDTH;
		orgLabelData.horizontalIndent = LABEL_IDENT;
		orgLabel.setLayoutData(orgLabelData);

		organization = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		organization.setTextLimit(SHORT_LIMIT); 
		GridData orgData = new GridData();
		orgData.widthHint = FIELD_LENGTH;
		organization.setLayoutData(orgData);
		
		// country
		String countryText = WorkplacePlugin.getResourceString("profile.country.label") + REQUIRED_SIGN;
		Label countryLabel = new Label(publicGroup, SWT.NONE);
		countryLabel.setText(countryText);
		countryLabel.setAlignment(SWT.LEFT);
		GridData countryLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		countryLabelData.widthHint = LABEL_WIDTH;
		countryLabelData.horizontalIndent = LABEL_IDENT;
		countryLabel.setLayoutData(countryLabelData);

		// Items are the display names from Countries; fillControl turns the stored code into a
		// name with valueOf, and storeAccount turns the selected name back into a code with
		// codeOf.
		country= new Combo(publicGroup, 2061);
		GridData countryData = new GridData();
		// 15 pixels narrower than the text fields (185 pixels).
		countryData.widthHint = FIELD_LENGTH - 15;
		country.setLayoutData(countryData);
		Countries countries = Countries.getInstance();
		country.setItems(countries.values());
		addModifyListener(country);

		// language
		String languageText = WorkplacePlugin.getResourceString("profile.language.label") + REQUIRED_SIGN;
		Label languageLabel = new Label(publicGroup, SWT.NONE);
		languageLabel.setText(languageText);
		languageLabel.setAlignment(SWT.LEFT);
		GridData languageLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		languageLabelData.widthHint = LABEL_WIDTH;
		languageLabelData.horizontalIndent = LABEL_IDENT;
		languageLabel.setLayoutData(languageLabelData);

		// Same name/code round trip as country, through Languages.
		language= new Combo(publicGroup, 2061);
		GridData languageData = new GridData();
		languageData.widthHint = FIELD_LENGTH - 15;
		language.setLayoutData(languageData);
		Languages languages = Languages.getInstance();
		language.setItems(languages.values());
		addModifyListener(language);

		// state
		String stateText = WorkplacePlugin.getResourceString("profile.state.label");
		Label stateLabel = new Label(publicGroup, SWT.NONE);
		stateLabel.setText(stateText);
		stateLabel.setAlignment(SWT.LEFT);
		GridData stateLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		stateLabelData.widthHint = LABEL_WIDTH;
		stateLabelData.horizontalIndent = LABEL_IDENT;
		stateLabel.setLayoutData(stateLabelData);

		// State is the last field before the picture block, which takes columns 2 and 3 of this
		// row and the next three.
		state = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		state.setTextLimit(SHORT_LIMIT);
		GridData stateData = new GridData();
		stateData.widthHint = FIELD_LENGTH;
		state.setLayoutData(stateData);

		// picture
		fillPictureControl();

		// city
		String cityText = WorkplacePlugin.getResourceString("profile.city.label");
		Label cityLabel = new Label(publicGroup, SWT.NONE);
		cityLabel.setText(cityText);
		cityLabel.setAlignment(SWT.LEFT);
		GridData cityLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		cityLabelData.widthHint = LABEL_WIDTH;
		cityLabelData.horizontalIndent = LABEL_IDENT;
		cityLabel.setLayoutData(cityLabelData);

		// Because the picture block still fills columns 2 and 3, city, homepage and blog each
		// start a new row in column 0.
		city = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		city.setTextLimit(SHORT_LIMIT);
		GridData cityData = new GridData();
		cityData.widthHint = FIELD_LENGTH;
		city.setLayoutData(cityData);

		// homepage
		String homepageText = WorkplacePlugin.getResourceString("profile.homepage.label");
		Label homepageLabel = new Label(publicGroup, SWT.NONE);
		homepageLabel.setText(homepageText);
		homepageLabel.setAlignment(SWT.LEFT);
		GridData homepageLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		homepageLabelData.widthHint = LABEL_WIDTH;
		homepageLabelData.horizontalIndent = LABEL_IDENT;
		homepageLabel.setLayoutData(homepageLabelData);

		homepage = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		homepage.setTextLimit(LONG_LIMIT);
		GridData homepageData = new GridData();
		homepageData.widthHint = FIELD_LENGTH;
		homepage.setLayoutData(homepageData);

		// blog
		String blogText = WorkplacePlugin.getResourceString("profile.blog.label");
		Label blogLabel = new Label(publicGroup, SWT.NONE);
		blogLabel.setText(blogText);
		GridData blogLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		blogLabelData.widthHint = LABEL_WIDTH;
		blogLabelData.horizontalIndent = LABEL_IDENT;
		blogLabel.setLayoutData(blogLabelData);

		blog = new Text(publicGroup, SWT.SINGLE | SWT.BORDER);
		blog.setTextLimit(LONG_LIMIT);
		GridData blogData = new GridData();
		blogData.widthHint = FIELD_LENGTH;
		blog.setLayoutData(blogData);
		
	}

	/**
	 * Five-column grid. Trace: message (span 5); office phone pair plus birthday label and date
	 * (span 2); mobile pair plus a 3-span spacer; home pair plus a 3-span spacer; phone note;
	 * separator; private label (span 2) and "make visible" label (span 3); email pair, check box
	 * and the image/note composite (2 columns, 2 rows); secondary email pair and check box beside
	 * that composite; then two 4-span notes.
	 */
	private void createPrivateArea() {
		//private group
		privateGroup = new Group(this, SWT.NONE);
		privateGroup.setSize(970, 300);
		GridLayout privateGroupLayout = new GridLayout();
		privateGroupLayout.numColumns = 5;
		privateGroupLayout.marginHeight = 10;
		privateGroupLayout.marginWidth = 10;
		privateGroupLayout.horizontalSpacing = 10;
		privateGroupLayout.verticalSpacing = 10;
		privateGroup.setLayout(privateGroupLayout);

		StringBuilder title = new StringBuilder(" ").append(WorkplacePlugin.getResourceString("profile.privateInformation.title")).append(" ");
		privateGroup.setText(title.toString());

		// description
		String privateInfoText = WorkplacePlugin.getResourceString("profile.privateInformation.message");

		// message
		Label privateInfoLabel = new Label(privateGroup, SWT.NONE);
		GridData privateInfoLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		privateInfoLabelData.horizontalSpan = 5;
		privateInfoLabel.setLayoutData(privateInfoLabelData);
		privateInfoLabel.setText(privateInfoText);
		
		// phone block

		// office phone
		String oPhoneText = WorkplacePlugin.getResourceString("profile.phone.office.label");
		Label oPhoneLabel = new Label(privateGroup, SWT.WRAP);
		oPhoneLabel.setText(oPhoneText);
		oPhoneLabel.setAlignment(SWT.LEFT);
		GridData oPhoneLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		oPhoneLabelData.widthHint = LABEL_WIDTH;
		oPhoneLabelData.horizontalIndent = LABEL_IDENT;
		// The first row gets a top indent, matched by officePhone and the birthday widgets, so the
		// whole row lines up.
		oPhoneLabelData.verticalIndent = LABEL_IDENT;
		oPhoneLabel.setLayoutData(oPhoneLabelData);

		officePhone = new Text(privateGroup, SWT.SINGLE | SWT.BORDER);
		officePhone.setTextLimit(SHORT_LIMIT);
		GridData officePhoneData = new GridData();
		officePhoneData.widthHint = FIELD_LENGTH;
		officePhoneData.verticalIndent = LABEL_IDENT;
		officePhone.setLayoutData(officePhoneData);
		
		// birthday
		String bDateText = WorkplacePlugin.getResourceString("profile.birthday.label");
		Label bDateLabel = new Label(privateGroup, SWT.NONE);
		bDateLabel.setText(bDateText);
		bDateLabel.setAlignment(SWT.LEFT);
		
		GridData bDateLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		bDateLabelData.widthHint = LABEL_WIDTH;
		bDateLabelData.heightHint = DATE_HEIGTH;
		bDateLabelData.horizontalIndent = LABEL_IDENT;
		bDateLabelData.verticalIndent = LABEL_IDENT;
		bDateLabel.setLayoutData(bDateLabelData);
		
		birthday = new DateControl(privateGroup, SWT.DROP_DOWN);
		// The date control's background is set to the display's system white.
		birthday.setBackground(birthday.getParent().getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridData birthdayData = new GridData();
		// Spans two columns so that this row fills all five columns of the grid.
		birthdayData.horizontalSpan = 2;
		birthdayData.widthHint = FIELD_LENGTH + 15;
		birthdayData.heightHint = DATE_HEIGTH;
		birthdayData.verticalIndent = LABEL_IDENT;
		birthday.setLayoutData(birthdayData);
	
		// mobil phone
		String mPhoneText = WorkplacePlugin.getResourceString("profile.phone.mobile.label");
		Label mPhoneLabel = new Label(privateGroup, SWT.WRAP);
		mPhoneLabel.setText(mPhoneText);
		mPhoneLabel.setAlignment(SWT.LEFT);
		GridData mPhoneLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		mPhoneLabelData.widthHint = LABEL_WIDTH;
		mPhoneLabelData.horizontalIndent = LABEL_IDENT;
		mPhoneLabel.setLayoutData(mPhoneLabelData);

		mobilPhone = new Text(privateGroup, SWT.SINGLE | SWT.BORDER);
		mobilPhone.setTextLimit(SHORT_LIMIT);
		GridData mPhoneData = new GridData();
		mPhoneData.widthHint = FIELD_LENGTH;
		mobilPhone.setLayoutData(mPhoneData);

		// Fills the three remaining columns so that the home phone pair starts its own row.
		Label emptyLabel = new Label(privateGroup, SWT.NONE);
		GridData emptyLabelData = new GridData();
		emptyLabelData.horizontalSpan = 3;
		emptyLabel.setLayoutData(emptyLabelData);
		
		// home phone
		String hPhoneText = WorkplacePlugin.getResourceString("profile.phone.home.label");
		Label hPhoneLabel = new Label(privateGroup, SWT.WRAP);
		hPhoneLabel.setText(hPhoneText);
		hPhoneLabel.setAlignment(SWT.LEFT);
		GridData hPhoneLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		hPhoneLabelData.widthHint = LABEL_WIDTH;
		hPhoneLabelData.horizontalIndent = LABEL_IDENT;
		hPhoneLabel.setLayoutData(hPhoneLabelData);

		homePhone = new Text(privateGroup, SWT.SINGLE | SWT.BORDER);
		homePhone.setTextLimit(SHORT_LIMIT);
		GridData hPhoneData = new GridData();
		hPhoneData.widthHint = FIELD_LENGTH;
		homePhone.setLayoutData(hPhoneData);
		
		// Same three-column filler after the home phone pair, so the phone note below starts a
		// fresh row.
		Label emptyLabel1 = new Label(privateGroup, SWT.NONE);
		GridData emptyLabelData1 = new GridData();
		emptyLabelData1.horizontalSpan = 3;
		emptyLabel1.setLayoutData(emptyLabelData1);
		
		Label noteLabel = new Label(privateGroup, SWT.NONE);
		GridData noteLabelData = new GridData();
		noteLabelData.horizontalSpan = 5;
		noteLabelData.horizontalIndent = LABEL_IDENT;
		noteLabel.setLayoutData(noteLabelData);
		noteLabel.setText(WorkplacePlugin.getResourceString("profile.phone.note"));
		
		// A separator 530 pixels wide across all five columns, pushed down by FIELD_VERT_SPACING.
		Label spaceLabel = new Label(privateGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData spaceLabelData = new GridData(GridData.VERTICAL_ALIGN_END);
		spaceLabelData.widthHint = 530;
		spaceLabelData.horizontalSpan = 5;
		spaceLabelData.verticalIndent = FIELD_VERT_SPACING;
		spaceLabel.setLayoutData(spaceLabelData);
		
		// private Info label
		String privateLabelText = WorkplacePlugin.getResourceString("profile.privateInformation.label");
		Label privateLabel = new Label(privateGroup, SWT.NONE);
		privateLabel.setAlignment(SWT.LEFT);
		GridData privateLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		privateLabelData.widthHint = 330;
		privateLabelData.horizontalSpan = 2;
		privateLabel.setLayoutData(privateLabelData);
		privateLabel.setText(privateLabelText);
		
	
		
		// make visible label
		String makevisibleLabelText = WorkplacePlugin.getResourceString("profile.makeVisible.label");
		// Spans columns 2 to 4, so it sits above the column that holds the visibility check boxes.
		Label makevisibleLable = new Label(privateGroup, SWT.NONE);
		makevisibleLable.setAlignment(SWT.LEFT);
		GridData makevisibleLableData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_END);
		makevisibleLableData.horizontalIndent = LABEL_IDENT;
		makevisibleLableData.horizontalSpan = 3;
		makevisibleLable.setLayoutData(makevisibleLableData);
		makevisibleLable.setText(makevisibleLabelText);
		// end label

		// email
		String emailText = WorkplacePlugin.getResourceString("profile.email.primary.label");
		Label emailLabel = new Label(privateGroup, SWT.WRAP);
		emailLabel.setText(emailText);
		emailLabel.setAlignment(SWT.LEFT);
		GridData emailLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		emailLabelData.widthHint = LABEL_WIDTH;
		emailLabelData.horizontalIndent = LABEL_IDENT;
		emailLabelData.verticalIndent = LABEL_IDENT;
		emailLabel.setLayoutData(emailLabelData);

		email = new Text(privateGroup, SWT.SINGLE | SWT.BORDER);
		email.setTextLimit(LONG_LIMIT);
		GridData emailData = new GridData();
		emailData.widthHint = FIELD_LENGTH;
		emailData.verticalIndent = LABEL_IDENT;
		email.setLayoutData(emailData);
		addModifyListener(email);
		
		// Column 2 of the email row; the flag it flips is saved as the account's email visibility.
		checkEmail = new Button(privateGroup, SWT.CHECK);
		GridData checkEmailData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		checkEmailData.horizontalIndent= LABEL_IDENT;
		checkEmailData.verticalIndent = LABEL_IDENT;
		checkEmail.setLayoutData(checkEmailData);
		// The flag is flipped rather than read from the box. SWT's setSelection fires no selection
		// event, so fillControl must set both the flag and the box.
		checkEmail.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				isEmailVisible = !isEmailVisible;
			}
		});
		
		// Takes columns 3 and 4 across the email and secondary email rows, which is why the
		// secondary email row fills up after its check box.
		Composite labelImageComposite = new Composite(privateGroup, SWT.NONE);
		GridData compodata = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		compodata.verticalSpan = 2;
		compodata.horizontalSpan = 2;
		labelImageComposite.setLayoutData(compodata);
		labelImageComposite.setLayout(new GridLayout(2, false));
		
		
		Label importantImageLabel = new Label(labelImageComposite, SWT.NONE);
		importantImageLabel.setAlignment(SWT.RIGHT);
		GridData imageData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		imageData.verticalSpan = 2;
		imageData.verticalIndent = LABEL_IDENT;
		imageData.horizontalAlignment = 32;
		// The width hint equals the image's own width, so the note starts right after the image.
		imageData.widthHint = IMPORTANT_IMAGE.getBounds().width;
		importantImageLabel.setImage(IMPORTANT_IMAGE);
		importantImageLabel.setLayoutData(imageData);
		
		// email note
		Label noteEmailLabel = new Label(labelImageComposite, SWT.NONE);
		noteEmailLabel.setAlignment(SWT.LEFT);
		GridData noteEmailLabelData = new GridData(SWT.LEFT, SWT.BEGINNING, true, false);
		noteEmailLabelData.widthHint = 200;
		noteEmailLabelData.verticalSpan = 2;
		noteEmailLabelData.verticalIndent = LABEL_IDENT;
		noteEmailLabel.setLayoutData(noteEmailLabelData);
		
		// The width argument is 400 minus three times the image width; for a 16-pixel-wide image
		// that is 352.
		String text = TextUtils.compactWithNewLines(WorkplacePlugin.getResourceString("profile.email.note"), 400-IMPORTANT_IMAGE.getBounds().width*3);
		noteEmailLabel.setText(text);

		// email2
		String email2Text = WorkplacePlugin.getResourceString("profile.email.secondary.label");
		Label email2Label = new Label(privateGroup, SWT.WRAP);
		email2Label.setText(email2Text);
		email2Label.setAlignment(SWT.LEFT);
		GridData email2LabelData = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_CENTER );
		email2LabelData.widthHint = LABEL_WIDTH;
		email2LabelData.horizontalIndent = LABEL_IDENT;
		email2Label.setLayoutData(email2LabelData);

		email2 = new Text(privateGroup, SWT.SINGLE | SWT.BORDER);
		email2.setTextLimit(LONG_LIMIT);
		GridData email2Data = new GridData();
		email2Data.widthHint = FIELD_LENGTH;
		email2.setLayoutData(email2Data);
		addModifyListener(email2);
		
		// Column 2 of the secondary email row, with the same toggle rule as checkEmail.
		checkEmail2 = new Button(privateGroup, SWT.CHECK);
		GridData checkEmail2Data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		checkEmail2Data.horizontalIndent= LABEL_IDENT;
		checkEmail2.setLayoutData(checkEmail2Data);
		checkEmail2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				isEmail2Visible = !isEmail2Visible;
			}
		});
		// end email2
	
		// required label
		Label emptyRequiredLabel = new Label(privateGroup, SWT.NONE);
		// Spans four of the five columns; the last column of this row stays empty.
		GridData emptyRequiredLabelData = new GridData();
		emptyRequiredLabelData.horizontalSpan = 4;
		emptyRequiredLabelData.horizontalIndent = LABEL_IDENT;
		emptyRequiredLabel.setLayoutData(emptyRequiredLabelData);
		emptyRequiredLabel.setAlignment(SWT.LEFT);
		emptyRequiredLabel.setText(WorkplacePlugin.getResourceString("profile.requiredFields.note"));
		
		// message visible
		Label visibleNoteLabel = new Label(privateGroup, SWT.NONE);
		GridData visibleNoteData = new GridData();
		visibleNoteData.horizontalSpan = 4;
		visibleNoteData.horizontalIndent = LABEL_IDENT;
		visibleNoteLabel.setLayoutData(visibleNoteData);
		visibleNoteLabel.setText(WorkplacePlugin.getResourceString("profile.makevisible.note"));
		// end required label
		
	}
	
	/**
	 * Adds an empty spacer label in column 2 and a composite in column 3, both spanning four rows
	 * of the public grid. Inside the composite, a two-column grid puts the canvas (spanning two
	 * rows) on the left, with the add and default buttons stacked to its right.
	 */
	private void fillPictureControl() {
		Label picLabel = new Label(publicGroup, SWT.NONE);
		GridData picLabelData = new GridData();
		picLabelData.horizontalSpan = 1;
		picLabelData.verticalSpan = 4;
		picLabelData.widthHint = LABEL_WIDTH;
		picLabel.setLayoutData(picLabelData);
		
		Composite pictureComposite = new Composite(publicGroup, SWT.NONE);
		GridData pictureCompositeData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		pictureCompositeData.verticalSpan = 4;
		pictureCompositeData.horizontalSpan = 1;
		pictureComposite.setLayoutData(pictureCompositeData);
		pictureComposite.setLayout(new GridLayout(2, false));
		
		pictureCanvas = new Canvas(pictureComposite, SWT.BORDER);
		GridData pictureCanvasData = new GridData();
		pictureCanvasData.widthHint = PICTURE_WIDTH;
		pictureCanvasData.heightHint = PICTURE_HIGHT;
		pictureCanvasData.verticalSpan = 2;
		pictureCanvas.setLayoutData(pictureCanvasData);
		pictureCanvas.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e) {
				// Centres the image in the 100x100 area; for example, a scaled 100x60 image is
				// drawn at x=(100-100)/2=0, y=(100-60)/2=20.
				if(pictureCanvas != null && picture !=null){
					int drawPositionX = (PICTURE_WIDTH - picture.getBounds().width)/2;
					int drawPositionY = (PICTURE_HIGHT - picture.getBounds().height)/2;
					e.gc.drawImage(picture, drawPositionX, drawPositionY);
				}
			}
			});

		Button addPictureButton = new Button(pictureComposite, SWT.PUSH);
		addPictureButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell());
				// Returns null when the dialog is cancelled, and then nothing changes.
				String path = dialog.open();
				if(path != null){
					Image img = new Image(getDisplay(), path);
					// The original image is only the source for the scaled copy, which becomes the
					// displayed picture.
					picture = getScaledImage(img);
					// Must run after picture is assigned, because it writes picture's data. The
					// chosen file's name supplies the temp file's base name and extension.
					createScaledImageFile((new File(path)).getName());
					// Repaints so the paint listener draws the new picture.
					pictureCanvas.redraw();
				}
			}
		});
		String text = WorkplacePlugin.getResourceString("profile.addPicture.button.text");
		GridData buttonData1 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonData1.widthHint = 100;
		addPictureButton.setLayoutData(buttonData1);
		addPictureButton.setText(text);
		
		
		Button defaultButton = new Button(pictureComposite, SWT.PUSH);
		final String defaultText = WorkplacePlugin.getResourceString("profile.defaultPicture.button.text");
		GridData buttonData2 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING);
		buttonData2.widthHint = 100;
		defaultButton.setLayoutData(buttonData2);
		defaultButton.setText(defaultText);
		defaultButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// the shared default image must stay alive
				if(picture!= null && picture != DEFAULT_IMAGE)
					picture.dispose();
				// Sets the name and loads the default image through ImageFactory. No image data is
				// written to the temp file in this method; getImageFromLongBinary shows
				// DEFAULT_IMAGE for a stored picture of zero length.
				pictureName = "defaultPicture.png";
				picture = ImageFactory.getImage(pictureName);
				try {
					pictureFile = FileUtils.createTempFile("defaultPicture", "png");
				} catch (IOException ioEx) {
					// If creating the file fails, the stack trace is printed and pictureFile keeps
					// its previous value.
					ioEx.printStackTrace();
				}
				// Scales the default image the same way a chosen picture is scaled.
				picture = getScaledImage(picture);
				pictureCanvas.redraw();
			}
		});
	}
	
	
	/**
	 * Scales the image so its longer side becomes PICTURE_WIDTH, keeping the aspect ratio and
	 * enlarging small images too. For example, 400x200 gives koef 0.25 and 100x50; 50x80 gives
	 * koef 1.25 and 62x100, because (int) truncates 62.5. The input image is not disposed here.
	 */
	private Image getScaledImage(Image img){
		int oldWidth = img.getBounds().width;
		int oldHight = img.getBounds().height;
		double koef;
		if(oldWidth >= oldHight){
			koef = (double)PICTURE_WIDTH/oldWidth ;
		}
		else {
			koef = (double)PICTURE_WIDTH/oldHight ;
		}

		return new Image( getDisplay(), img.getImageData().scaledTo((int)(oldWidth*koef), (int)(oldHight*koef)));
	}
	
	
	/**
	 * Takes the first FontData of the parent's font, makes it bold and 2 points larger, and builds
	 * a new Font from it; returns null when the parent's font has no font data.
	 */
	private Font getBoldFont(Composite parent){
		Font boldFont = null;
		if(parent.getFont().getFontData()!=null && parent.getFont().getFontData().length>0){
			FontData fontData = parent.getFont().getFontData()[0];
			fontData.setStyle(fontData.getStyle() | SWT.BOLD);
			fontData.setHeight(fontData.getHeight() + 2);
			boldFont = new Font(getDisplay(),fontData);
		}
		return boldFont;
	}
		
		
	/**
	 * Each text field is set to "" when its value is null, so a refresh also clears values left
	 * from earlier edits. Country and language codes are shown as display names, and a code with
	 * no known name is shown raw. The picture state is reset, so a later store keeps the stored
	 * picture unless a new one is chosen.
	 */
	private void fillControl() {
		if (account.getFirstName() != null) {
			firstName.setText(account.getFirstName());
		}
		else{
			firstName.setText("");
		}
		if (account.getLastName() != null) {
			lastName.setText(account.getLastName());
		}
		else{
			lastName.setText("");
		}
		if (account.getTitle() != null) {
			title.setText(account.getTitle());
		}
		else{
			title.setText("");
		}
		if (account.getCompany() != null) {
			organization.setText(account.getCompany());
		}
		else{
			organization.setText("");
		}
		if (account.getState() != null) {
			state.setText(account.getState());
		}
		else{
			state.setText("");
		}
		if (account.getCity() != null) {
			city.setText(account.getCity());
		}
		else{
			city.setText("");
		}
		if (account.getHomepage() != null) {
			homepage.setText(account.getHomepage());
		}
		else{
			homepage.setText("");
		}
		if (account.getBlog() != null) {
			blog.setText(account.getBlog());
		}
		else{
			blog.setText("");
		}
		
		// office phone
		if (account.getBusinessPhone() != null) {
			officePhone.setText(account.getBusinessPhone());
		}
		else{
			officePhone.setText("");
		}
		
		// home phone
		if (account.getPrivatePhone() != null) {
			homePhone.setText(account.getPrivatePhone());
		}
		else{
			homePhone.setText("");
		}
		
		// mobile phone
		if (account.getMobilePhone() != null) {
			mobilPhone.setText(account.getMobilePhone());
		}
		else{
			mobilPhone.setText("");
		}
		
		
		if (account.getEmail() != null) {
			email.setText(account.getEmail());
		}
		else{
			email.setText("");
		}
		if (account.getEmail2() != null) {
			email2.setText(account.getEmail2());
		}
		else{
			email2.setText("");
		}
		if (account.getLanguage() != null) {
			Languages languages = Languages.getInstance();
			String value = languages.valueOf(account.getLanguage());
			if(value != null)
				language.setText(value);
			else
				language.setText(account.getLanguage());
		}
		else{
			language.setText("");
		}
		
		// country
		if (account.getCountry() != null) {
			Countries countries = Countries.getInstance();
			String value = countries.valueOf(account.getCountry());
			if(value != null)
				country.setText(value);
			else
				country.setText(account.getCountry());
		}
		else{
			country.setText("");
		}

		// birthday
		if (account.getBirthday() != null){
			// A null birthday clears the date control.
			birthday.setDate(account.getBirthday());
		}
		else{
			birthday.setDate(null);
		}

		// Clearing these means getLongBinaryFromImage returns null until a picture button is used
		// again.
		pictureFile = null;
		pictureName = null;

		// the default image is created only once and shared
		if(account.getPicture() != null)
			picture = getImageFromLongBinary();
		else
			picture = DEFAULT_IMAGE;
		// Repaints so the canvas shows the picture just loaded.
		pictureCanvas.redraw();
		
		// emailVisible
		if(account.isEmailVisible() != null){
			// isEmailVisible returns an object (it is compared with null), which is unboxed here;
			// when it is null, the flag and the box both become false.
			isEmailVisible = account.isEmailVisible();
			checkEmail.setSelection(isEmailVisible);
		}
		else{
			isEmailVisible = false;
			checkEmail.setSelection(false);

		}
		
		// email2Visible
		if(account.isEmail2Visible() != null){
			isEmail2Visible = account.isEmail2Visible();
			checkEmail2.setSelection(isEmail2Visible);
		}
		else{
			isEmail2Visible = false;
			checkEmail2.setSelection(false);
		}
		
	}
	
	/**
	 * The transaction is marked changed before anything is saved. Only a successful remote update
	 * in updateUserInfo marks it fixed, so a failed push leaves it marked changed. The return
	 * value is the remote result, since the local save is not checked.
	 */
	public boolean store(){
		ProfileOfflineManager.setTransactionStatus(ProfileOfflineManager.TRANSACTION_STATUS_CHANGED);
		
		storeAccount();

		return updateUserInfo();
	}


	/**
	 * Copies every widget value into the account. Country and language names are mapped back to
	 * codes, and the picture is replaced only when a new one was chosen. The account is then
	 * saved, and the profile is announced through PresenceService using its current enabled state.
	 */
	public Account storeAccount() {
		Countries countries = Countries.getInstance();
		Languages languages = Languages.getInstance();


		account.setFirstName(firstName.getText());
		account.setLastName(lastName.getText());
		account.setTitle(title.getText());
		account.setCompany(organization.getText());
		account.setState(state.getText());
		account.setCity(city.getText());
		account.setHomepage(homepage.getText());
		account.setBlog(blog.getText());
		
		// store office phone
		account.setBusinessPhone(officePhone.getText());
		
		// store home phone
		account.setPrivatePhone(homePhone.getText());
		
		// store mobile phone
		account.setMobilePhone(mobilPhone.getText());
		
		account.setEmail(email.getText());
		account.setEmail2(email2.getText());
		// codeOf maps the display name from the combo back to the stored code.
		String lang = languages.codeOf(language.getText());
		account.setLanguage(lang);
		String cntr = countries.codeOf(country.getText());
		account.setCountry(cntr);
		
		account.setBirthday(birthday.getDate());
		// Null when no picture button was used since the last fillControl, which leaves the
		// account's existing picture untouched.
		if(getLongBinaryFromImage()!=null)
			account.setPicture(getLongBinaryFromImage());
		
		account.setEmailVisible(isEmailVisible);
		account.setEmail2Visible(isEmail2Visible);
		
		
		
		// Saves only after all setters have run, so the saved account holds every field from the
		// form.
		account.store();
		
		PresenceService.getInstance();
		PresenceService.getInstance();
		// The announce call is passed the presence service's current enabled state.
		boolean announce = PresenceService.isEnabled();
		PresenceService.announceProfile(announce);
		
		return account;
	}
	
	/**
	 * Converts the account into a user-info adapter and sends it to the remote service. Each of
	 * the three caught exception types prints its trace, opens an error dialog of its own kind and
	 * returns false; other exceptions propagate. The values sent are those already in the account,
	 * so storeAccount must run first for form edits to be included, as it does in store.
	 */
	public boolean updateUserInfo(){
		// update userProfile
		UserInfoAdapter adapter = ProfileUtils.getUserInfo(account);
		CUDClientCommunicationService cudService = CUDClientCommunicationService.getInstance();
		boolean success = true;
		try {
			cudService.updateUserProfile(adapter);
		} catch (CUDEmailAddressIsIncorrectException e) {
			e.printStackTrace();
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.BadEmail);
			success = false;
		} catch (CUDCommunicationException e) {
			e.printStackTrace();
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.NoConnection);
			success = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.Common);
			success = false;
		}
		
		if(success){
			// Only after a successful update is the transaction marked fixed and the last profile
			// version stored.
			ProfileOfflineManager.setTransactionStatus(ProfileOfflineManager.TRANSACTION_STATUS_FIXED);
			ProfileOfflineManager.storeLastProfileVersion();
		}
		
		return success;
	}

	/**
	 * Reloads every widget from the account, which discards unsaved edits and any pending picture
	 * choice.
	 */
	public void refreshProfile() {
		fillControl();
	}
	
	/**
	 * Runs the checks in a fixed order and returns the first error message, or null when all pass.
	 * For example, an empty first name together with a malformed email returns only the first-name
	 * message. First name, last name, country, language and email must not be empty; both emails
	 * are checked for format; and six fields go through DBLengthLimitValidator, each with its own
	 * index from 0 to 5.
	 */
	public String validate() {
		String error = new EmptyInputFieldValidator(WorkplacePlugin.getResourceString("profile.fname.label")).isValid(firstName.getText());
		if(error != null)
			return error;
		error = new EmptyInputFieldValidator(WorkplacePlugin.getResourceString("profile.lname.label")).isValid(lastName.getText());
		if(error != null)
			return error;
		error = new EmptyInputFieldValidator(WorkplacePlugin.getResourceString("profile.country.label")).isValid(country.getText());
		if(error != null)
			return error;
		error = new EmptyInputFieldValidator(WorkplacePlugin.getResourceString("profile.language.label")).isValid(language.getText());
		if(error != null)
			return error;
		error = new EmptyInputFieldValidator(WorkplacePlugin.getResourceString("profile.email.primary.label")).isValid(email.getText());
		if(error != null)
			return error;
		error = new EmailInputFieldValidator(WorkplacePlugin.getResourceString("profile.email.primary.label")).isValid(email.getText());
		if(error != null)
			return error;
		// The secondary email gets only the format check here, with no emptiness check.
		error = new EmailInputFieldValidator(WorkplacePlugin.getResourceString("profile.email.secondary.label")).isValid(email2.getText());
		if(error != null)
			return error;
		
		error = new DBLengthLimitValidator(WorkplacePlugin.getResourceString("profile.state.label")).isValid(state.getText(), 0);
		if(error != null)
			return error;
		error = new DBLengthLimitValidator(WorkplacePlugin.getResourceString("profile.phone.office.label")).isValid(officePhone.getText(), 1);
		if(error != null)
			return error;
		error = new DBLengthLimitValidator(WorkplacePlugin.getResourceString("profile.phone.mobile.label")).isValid(mobilPhone.getText(), 2);
		if(error != null)
			return error;
		error = new DBLengthLimitValidator(WorkplacePlugin.getResourceString("profile.phone.home.label")).isValid(homePhone.getText(), 3);
		if(error != null)
			return error;
		error = new DBLengthLimitValidator(WorkplacePlugin.getResourceString("profile.email.primary.label")).isValid(email.getText(), 4);
		if(error != null)
			return error;
		error = new DBLengthLimitValidator(WorkplacePlugin.getResourceString("profile.email.secondary.label")).isValid(email2.getText(), 5);
		if(error != null)
			return error;

		return null;
	}
	
	/**
	 * Wraps the pending picture file and name into a LongBinaryItem. Both must be set, which
	 * happens only after a picture button is used.
	 */
	private LongBinaryItem getLongBinaryFromImage(){
		LongBinaryItem pictureBinary = null;
		if(pictureName != null && pictureFile != null){
			pictureBinary = new LongBinaryItem(pictureName, pictureFile);
		}
		return pictureBinary;
	}
	
	/**
	 * Expects account.getPicture() to be non-null, which fillControl checks before calling. A
	 * zero-length file, or any exception while decoding the stream, gives DEFAULT_IMAGE.
	 */
	private Image getImageFromLongBinary(){
		LongBinaryItem pictureBinary = account.getPicture();
		if(pictureBinary.getFile().length() == 0L){
			return DEFAULT_IMAGE;
		}
		
		Image pict = DEFAULT_IMAGE;
		try{
			pict = new Image(getDisplay(), pictureBinary.getInputStream());
		} catch (Exception exception) {
			//bad picture file
		}
		
		return pict;
	}
	
	/**
	 * Splits the name at its last dot, with the dot kept in the extension: "photo.large.png"
	 * becomes base "photo.large" and extension ".png", while a name with no dot keeps an empty
	 * extension. The data is always saved as JPEG, whatever the extension, and the temp file then
	 * becomes the pending picture.
	 */
	private void createScaledImageFile(String name){
		String extension = "";
		String baseName = name;
		int deviderPosition = name.lastIndexOf('.');
		if(deviderPosition>=0)
			extension = name.substring(deviderPosition);
		if(deviderPosition>=0)
			baseName = name.substring(0, deviderPosition);

		File sFile = null;
		try {
			sFile = FileUtils.createTempFile(baseName, extension);
		
			ImageLoader loader = new ImageLoader();
			// Saves the already scaled picture, not the original file, so the stored picture has
			// the canvas size.
			loader.data = new ImageData[]{picture.getImageData()};
			loader.save(sFile.getAbsolutePath(), SWT.IMAGE_JPEG);
		} catch (IOException e1) {
		}
	
		pictureFile = sFile;
		pictureName = sFile.getName();
	}
	
	/**
	 * Each widget passed here gets one listener that forwards its modify events to every external
	 * listener; the Combo overload below does the same for combos.
	 */
	private void addModifyListener(Text text){
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				notifyModifyListeners(e);
			}
		});
	}
	
	private void addModifyListener(Combo combo){
		combo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				notifyModifyListeners(e);
			}
		});
	}

	/**
	 * Calls listeners in the order they were added. The LinkedList iterator is fail-fast, so a
	 * listener must not add or remove listeners during notification.
	 */
	private void notifyModifyListeners(ModifyEvent event){
		for (Iterator<ModifyListener> iterator = modifyListeners.iterator(); iterator.hasNext();)
			iterator.next().modifyText(event);
	}
	
	/**
	 * Duplicates are kept, so a listener added twice is called twice; remove takes out only its
	 * first occurrence.
	 */
	public void addModifyListener(ModifyListener listener){
		modifyListeners.add(listener);
	}

	public void removeModifyListener(ModifyListener listener){
		modifyListeners.remove(listener);
	}
}
