/*
 * Builds a read-only profile panel out of SWT labels and fills it with the data of whichever user
 * is selected. createPageArea must run before setSelection, because it creates the label fields
 * that setSelection writes into, and it keeps the parent whose Display is used to decode pictures.
 * It stacks four areas separated by lines: a title, a picture beside name, title and organization,
 * a location area, and a contacts area. init loads the header icon and the default member image.
 * setSelection fills the labels from the logged-in Account when the selected user has the same
 * name, and otherwise from the User object. dispose releases the icon, the default image and the
 * current picture.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.core.locale.Countries;
import com.belmemex.core.locale.Languages;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.SWTResourceManager;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Class implements page which displays user profile information in read-only mode.
 * Implementation of IPropertiesPage interface.
 */
public class TeamMemberProfilePage implements IPropertiesPage
{
	/** Max length of area fields */
	private static int BASE_AREA_FIELD_LENGTH = 350;

	/** Max length of area fields */
	private static int FIELD_LENGTH = 200;

	/**
	 * On Linux or Mac the limits grow from 350 to 400 and from 200 to 250, so the contact limit
	 * FIELD_LENGTH*2 becomes 500 instead of 400. The limits are passed to TextUtils in the same
	 * parameter slot as the pixelsLength computed in setSelection.
	 */
	static
	{
		if (SystemHelper.isLinux() || SystemHelper.isMac())
		{
			BASE_AREA_FIELD_LENGTH = 400;
			FIELD_LENGTH = 250;
		}
	}

	/**
	 * The header icon created in init and placed in mIconLabel on every selection; it is released
	 * in dispose.
	 */
	private Image mProfileImage;
	private Label mIconLabel;
	private CLabel mTitleLabel;
	/**
	 * The default picture created in init, shown whenever no picture could be decoded for the
	 * selected user.
	 */
	private Image mMemberImage;
	/**
	 * The picture decoded for the current selection, or null. setSelection replaces it and
	 * disposes the previous one.
	 */
	private Image mPictureImage;
	private Label mMemberImageLabel;
	private CLabel mUserNameLabel;
	private CLabel mUserTitleLabel;
	private CLabel mUserOrganizationLabel;

	private CLabel mCountryLabel;
	private CLabel mStateLabel;
	private CLabel mCityLabel;
	private CLabel mLanguageLabel;
	private CLabel mBirthdayLabel;
	/**
	 * A hidden label that completes a third row in the right location column, so that column has
	 * as many rows as the left one (country, state, city).
	 */
	private CLabel mDummyLabel;
	
	private Label mPrimaryEmailLabel;
	private Label mSecondaryEmailLabel;
	private Label mOfficePhoneLabel;
	private Label mMobilePhoneLabel;
	private Label mHomePhoneLabel;
	private Label mHomePageLabel;
	private Label mBlogLabel;
	
	private User mSelectedUser;
	
	/**
	 * Kept so setSelection can reach the Display when it creates picture images.
	 */
	private Composite parent;

	/**
	 * Default constructor
	 */
	public TeamMemberProfilePage()
	{
	}

	/**
	 * Create page UI
	 *
	 * @param parent The parent control
	 * @return The area composite
	 */
	public Control createPageArea(Composite parent)
	{
		this.parent = parent;
		Composite areaComposite = new Composite(parent, SWT.NONE);
		SWTResourceManager.registerResourceUser(areaComposite);
		GridLayout gridLayout = new GridLayout();

		// Define composite layout
		setGridLayoutMargins(gridLayout);
		// setGridLayoutMargins also sets two columns, so this must come after it; otherwise the
		// areas and separators would be placed two per row instead of stacked.
		gridLayout.numColumns = 1;
		areaComposite.setLayout(gridLayout);

		// Set area title
		composeTitleArea(areaComposite);
		addAreaSeparator(areaComposite);

		// Set area base information
		composeBaseArea(areaComposite);
		addAreaSeparator(areaComposite);

		// Set location information
		composeLocationArea(areaComposite);
		addAreaSeparator(areaComposite);

		// Set contacts information
		composeContactsArea(areaComposite);

		return areaComposite;
	}

	/**
	 * Compose area with page title
	 *
	 * @param parent The parent control
	 */
	private void composeTitleArea(Composite parent)
	{
		Composite areaComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();

		// Define composite layout
		setGridLayoutMargins(gridLayout);
		// The two columns come from setGridLayoutMargins, which places the icon and the title side
		// by side.
		areaComposite.setLayout(gridLayout);
		areaComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		mIconLabel = new Label(areaComposite, SWT.NONE);
		mTitleLabel = new CLabel(areaComposite, SWT.NONE);

		// Set title font
		FontData[] fontData = mTitleLabel.getFont().getFontData();
		// Only the first FontData is taken and BOLD is added to its current style. The Font made
		// from it belongs to this page, and the Dispose listener frees it together with the title
		// label, because SWT fonts created with new are never freed automatically.
		FontData fd = fontData[0];
		fd.setStyle(fd.getStyle() | SWT.BOLD);
		final Font boldFont = new Font(mTitleLabel.getDisplay(), fd);
		mTitleLabel.setFont(boldFont);
		mTitleLabel.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event event)
			{
				boldFont.dispose();
			}
		});
	}

	/**
	 * Compose area with user main information
	 *
	 * @param parent The parent control
	 */
	private void composeBaseArea(Composite parent)
	{
		Composite areaComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// The two-column count is set later, before the composite is laid out: the image column
		// goes on the left and the text column on the right.
		areaComposite.setLayout(gridLayout);

		// Create two composites with vertical layout to make up two columns
		Composite leftColumn = new Composite(areaComposite, SWT.NONE);
		Composite rightColumn = new Composite(areaComposite, SWT.NONE);
		GridLayout left = new GridLayout();
		GridLayout right = new GridLayout();

		// Setup layouts
		gridLayout.numColumns = 2;
		// The left column holds only the picture label, but setGridLayoutMargins still gives it
		// two columns and 5-pixel margins.
		setGridLayoutMargins(left);
		// Each row of the right column is a caption CLabel followed by a value CLabel, so two
		// columns give one field per row.
		right.numColumns = 2;

		// Create holder for two columns
		areaComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		leftColumn.setLayout(left);
		GridData leftData = new GridData();
		leftData.grabExcessVerticalSpace = true;
		leftData.horizontalAlignment = GridData.CENTER;
		leftColumn.setLayoutData(leftData);
		rightColumn.setLayout(right);
		GridData rightData = new GridData();
		rightData.verticalAlignment = SWT.FILL;
		rightData.grabExcessVerticalSpace = true;
		rightColumn.setLayoutData(rightData);

		mMemberImageLabel = new Label(leftColumn, SWT.NONE);
		// Setup accommodations for user image
		GridData mGridData = new GridData();
		// Reserves 100 pixels of width for the picture, whether a decoded picture or the default
		// one is shown.
		mGridData.widthHint = 100;
		mMemberImageLabel.setLayoutData(mGridData);

		setLabelCaption(rightColumn, "tm.caption.user.name");
		mUserNameLabel = new CLabel(rightColumn, SWT.NONE);

		setLabelCaption(rightColumn, "tm.caption.title");
		mUserTitleLabel = new CLabel(rightColumn, SWT.NONE);

		setLabelCaption(rightColumn, "tm.caption.organization");
		mUserOrganizationLabel = new CLabel(rightColumn, SWT.NONE);
	}

	/**
	 * Compose area with user location information
	 *
	 * @param parent The parent control
	 */
	private void composeLocationArea(Composite parent)
	{
		Composite areaComposite = new Composite(parent, SWT.NONE);
		// The two columns do not need equal widths, and a zero side margin keeps the location
		// columns in line with the page edge.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;

		// Create two composites with vertical layout to make up two columns
		Composite leftColumn = new Composite(areaComposite, SWT.NONE);
		Composite rightColumn = new Composite(areaComposite, SWT.NONE);
		GridLayout left = new GridLayout();
		GridLayout right = new GridLayout();

		// Setup layouts
		setGridLayoutMargins(left);
		setGridLayoutMargins(right);

		// Create holder for two columns
		areaComposite.setLayout(gridLayout);
		leftColumn.setLayout(left);
		rightColumn.setLayout(right);
		leftColumn.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		rightColumn.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		setLabelCaption(leftColumn, "tm.caption.country");
		mCountryLabel = new CLabel(leftColumn, SWT.NONE);

		setLabelCaption(leftColumn, "tm.caption.state");
		mStateLabel = new CLabel(leftColumn, SWT.NONE);

		setLabelCaption(leftColumn, "tm.caption.city");
		mCityLabel = new CLabel(leftColumn, SWT.NONE);

		setLabelCaption(rightColumn, "tm.caption.language");
		mLanguageLabel = new CLabel(rightColumn, SWT.NONE);

		setLabelCaption(rightColumn, "tm.caption.birthday");
		mBirthdayLabel = new CLabel(rightColumn, SWT.NONE);
		// An empty key creates a blank caption, and together with mDummyLabel this fills the third
		// row of the right column.
		setLabelCaption(rightColumn, "");
		mDummyLabel = new CLabel(rightColumn, SWT.NONE);
	}

	/**
	 * Compose area with user contacts information
	 *
	 * @param parent The parent control
	 */
	private void composeContactsArea(Composite parent)
	{
		Composite areaComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		areaComposite.setLayout(gridLayout);
		areaComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		setLabelCaption(areaComposite, "tm.caption.primary.email");
		// SWT.WRAP lets long contact values break onto several lines inside their grid cell.
		mPrimaryEmailLabel = new Label(areaComposite, SWT.WRAP);

		setLabelCaption(areaComposite, "tm.caption.secondary.email");
		mSecondaryEmailLabel = new Label(areaComposite, SWT.WRAP);

		setLabelCaption(areaComposite, "tm.caption.office.phone");
		mOfficePhoneLabel = new Label(areaComposite, SWT.WRAP);

		setLabelCaption(areaComposite, "tm.caption.mobile.phone");
		mMobilePhoneLabel = new Label(areaComposite, SWT.WRAP);

		setLabelCaption(areaComposite, "tm.caption.home.phone");
		mHomePhoneLabel = new Label(areaComposite, SWT.WRAP);

		setLabelCaption(areaComposite, "tm.caption.home.page");
		mHomePageLabel = new Label(areaComposite, SWT.WRAP);

		setLabelCaption(areaComposite, "tm.caption.blog");
		mBlogLabel = new Label(areaComposite, SWT.WRAP);
	}

	/**
	 * Dispose active resources
	 */
	public void dispose()
	{
		// Each image is checked for null and for an earlier disposal, so calling dispose before
		// init, or more than once, does not throw.
		if (mProfileImage != null && !mProfileImage.isDisposed())
		{
			mProfileImage.dispose();
		}

		if (mMemberImage != null && !mMemberImage.isDisposed())
		{
			mMemberImage.dispose();
		}

		if (mPictureImage != null && !mPictureImage.isDisposed())
		{
			mPictureImage.dispose();
		}
	}

	/**
	 * Initialize page after creation
	 *
	 * @param dsAdapter Dynamic spaces service
	 */
	public void init(IDynamicSpaceAdapter dsAdapter)
	{
		// Both images are looked up by key in the member.profile properties. createImage makes new
		// Image objects that this page owns and must dispose.
		mProfileImage = ImageFactory.getImageDescriptor(DialogPropertiesHelper.getProperty("image", "member.profile")).createImage();
		mMemberImage = ImageFactory.getImageDescriptor(DialogPropertiesHelper.getProperty("default.image", "member.profile")).createImage();
	}

	/**
	 * Set new selection and reload user profile information.
	 *
	 * @param selection The new selected user
	 */
	public void setSelection(IStructuredSelection selection)
	{
		// Reload new user page
		mSelectedUser = (User) selection.getFirstElement();
		// The old picture is kept until the label has been switched to the new image, so the label
		// never refers to an image that is already disposed.
		Image previousPicture = mPictureImage;
		mPictureImage = null;

		mIconLabel.setImage(mProfileImage);
		Account currAccount = Personal.getAccount();
		// When the names are equal, the Account of the logged-in user supplies the data and every
		// contact field is shown. For anyone else, the User object is read and the email fields
		// obey its visibility flags.
		if (mSelectedUser.getBelmemexName().equals(currAccount.getBelmemexName()))
		{
			String message = DialogPropertiesHelper.getProperty("tm.profile.header", "member.profile");
			mTitleLabel.setText(currAccount.getBelmemexName() + message);

			// Display base information
			mUserNameLabel.setText(TextUtils.escapeSymbols(currAccount.getFullName(), BASE_AREA_FIELD_LENGTH));
			mUserTitleLabel.setText(TextUtils.escapeSymbols(currAccount.getTitle(), BASE_AREA_FIELD_LENGTH));
			mUserOrganizationLabel.setText(TextUtils.escapeSymbols(currAccount.getCompany(), BASE_AREA_FIELD_LENGTH));

			// Display location information
			String country = Countries.getInstance().valueOf(currAccount.getCountry());
			// State and city are limited to the width of the country text. For example, "France"
			// has 6 characters, and if getPixelsPerCharacter returned 7 the limit would be 42.
			// When Countries has no name for the code, the raw code is shown and measured instead.
			int pixelsLength = -1;
			if (country != null)
			{
				mCountryLabel.setText(country);
				pixelsLength = country.length()*TextUtils.getPixelsPerCharacter();
			}
			else
			{
				mCountryLabel.setText(currAccount.getCountry());
				pixelsLength = currAccount.getCountry().length()*TextUtils.getPixelsPerCharacter();
			}
			mStateLabel.setText(TextUtils.escapeSymbols(currAccount.getState(), pixelsLength));
			mCityLabel.setText(TextUtils.escapeSymbols(currAccount.getCity(), pixelsLength));
			// The Languages lookup runs only for a non-null code. When it finds no name, the raw
			// code is shown, still limited by FIELD_LENGTH.
			String language = (currAccount.getLanguage() != null) ? Languages.getInstance().valueOf(currAccount.getLanguage()) : null;
			if (language != null)
			{
				mLanguageLabel.setText(TextUtils.escapeSymbols(language, FIELD_LENGTH));
			}
			else
			{
				mLanguageLabel.setText(TextUtils.escapeSymbols(currAccount.getLanguage(), FIELD_LENGTH));
			}

			Date birthday = currAccount.getBirthday();
			String bDay = "";
			if (birthday != null)
			{
				// "MMM d" shows the month abbreviation and day without a year, for example "Mar
				// 5", in the default locale. A missing birthday leaves the label empty.
				SimpleDateFormat format = new SimpleDateFormat("MMM d");
				bDay = format.format(birthday);
			}
			mBirthdayLabel.setText(bDay);

			// Display contacts information
			mPrimaryEmailLabel.setText(TextUtils.compactStrict(currAccount.getEmail(), FIELD_LENGTH*2));
			mSecondaryEmailLabel.setText(TextUtils.compactStrict(currAccount.getEmail2(), FIELD_LENGTH*2));
			mOfficePhoneLabel.setText(TextUtils.compactStrict(currAccount.getBusinessPhone(), FIELD_LENGTH*2));
			mMobilePhoneLabel.setText(TextUtils.compactStrict(currAccount.getMobilePhone(), FIELD_LENGTH*2));
			mHomePhoneLabel.setText(TextUtils.compactStrict(currAccount.getPrivatePhone(), FIELD_LENGTH*2));
			mHomePageLabel.setText(TextUtils.compactStrict(currAccount.getHomepage(), FIELD_LENGTH*2));
			mBlogLabel.setText(TextUtils.compactStrict(currAccount.getBlog(), FIELD_LENGTH*2));

			if (currAccount.getPicture() != null)
			{
				LongBinaryItem item = currAccount.getPicture();
				// A picture that cannot be decoded is ignored, and the default image from init
				// is shown.
				try
				{
					this.mPictureImage = new Image(parent.getDisplay(), item.getInputStream());
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			String message = DialogPropertiesHelper.getProperty("tm.profile.header", "member.profile");
			mTitleLabel.setText(mSelectedUser.getBelmemexName() + message);

			// Display base information
			mUserNameLabel.setText(TextUtils.escapeSymbols(mSelectedUser.getFirstName() + " " + mSelectedUser.getLastName(), BASE_AREA_FIELD_LENGTH));
			mUserTitleLabel.setText(TextUtils.escapeSymbols(mSelectedUser.getTitle(), BASE_AREA_FIELD_LENGTH));
			mUserOrganizationLabel.setText(TextUtils.escapeSymbols(mSelectedUser.getOrganization(), BASE_AREA_FIELD_LENGTH));

			// Display location information
			String country = Countries.getInstance().valueOf(mSelectedUser.getCountry());
			int pixelsLength = -1;
			if (country != null)
			{
				mCountryLabel.setText(country);
				pixelsLength = country.length()*TextUtils.getPixelsPerCharacter();
			}
			else
			{
				mCountryLabel.setText(mSelectedUser.getCountry());
				pixelsLength = mSelectedUser.getCountry().length()*TextUtils.getPixelsPerCharacter();
			}
			mStateLabel.setText(TextUtils.compactStrict(mSelectedUser.getState(), pixelsLength));
			mCityLabel.setText(TextUtils.compactStrict(mSelectedUser.getCity(), pixelsLength));
			String language = (mSelectedUser.getLanguage() != null) ? Languages.getInstance().valueOf(mSelectedUser.getLanguage()) : null;
			if (language != null)
			{
				// The language name is set here without any length limit, unlike the own-account
				// branch.
				mLanguageLabel.setText(language);
			}
			else
			{
				mLanguageLabel.setText(mSelectedUser.getLanguage());
			}

				Date birthday = mSelectedUser.getBirthday();
				String bDay = "";
				if (birthday != null)
				{
					SimpleDateFormat format = new SimpleDateFormat("MMM d");
					bDay = format.format(birthday);
				}
				mBirthdayLabel.setText(bDay);

			// Display contacts information
			if (mSelectedUser.isEmailVisible())
				mPrimaryEmailLabel.setText(TextUtils.compactStrict(mSelectedUser.getEmail(), FIELD_LENGTH*2));
			else
				mPrimaryEmailLabel.setText("");

			if (mSelectedUser.isEmail2Visible())
				mSecondaryEmailLabel.setText(TextUtils.compactStrict(mSelectedUser.getEmail2(), FIELD_LENGTH*2));
			else
				mSecondaryEmailLabel.setText("");

			mOfficePhoneLabel.setText(TextUtils.compactStrict(mSelectedUser.getBusinessPhone(), FIELD_LENGTH*2));
			mMobilePhoneLabel.setText(TextUtils.compactStrict(mSelectedUser.getMobilePhone(), FIELD_LENGTH*2));
			mHomePhoneLabel.setText(TextUtils.compactStrict(mSelectedUser.getPrivatePhone(), FIELD_LENGTH*2));
			mHomePageLabel.setText(TextUtils.compactStrict(mSelectedUser.getHomepage(), FIELD_LENGTH*2));
			mBlogLabel.setText(TextUtils.compactStrict(mSelectedUser.getBlog(), FIELD_LENGTH*2));

			if (mSelectedUser.getPicture() != null)
			{
				LongBinaryItem item = mSelectedUser.getPicture();
				try
				{
					// As in the own-account branch, a picture that fails to decode leaves
					// mPictureImage null, and the default image is shown.
					this.mPictureImage = new Image(parent.getDisplay(), item.getInputStream());
				}
				catch (Exception e)
				{
				}
			}
		}
		// Shows the picture decoded for this member, or the default from init.
		mMemberImageLabel.setImage(mPictureImage != null ? mPictureImage : mMemberImage);
		// Disposed only after mMemberImageLabel shows the new image. The isDisposed check covers a
		// picture that was already released by dispose.
		if (previousPicture != null && !previousPicture.isDisposed())
		{
			previousPicture.dispose();
		}

		// Each call gives the hidden filler a new zero-width GridData and copies the state text
		// into it. It is then hidden and packed, so it takes a row in the right column without
		// showing a value.
		GridData myGridData = new GridData();
		myGridData.widthHint=0;
		mDummyLabel.setLayoutData(myGridData);
		mDummyLabel.setText(mStateLabel.getText());
		mDummyLabel.setVisible(false);
		mDummyLabel.pack(true);
	}

	/**
	 * Set field caption with appropriate formatting
	 *
	 * @param parent The parent control where label should be added
	 * @param propName The key of field caption in property file
	 */
	private void setLabelCaption(Composite parent, String propName)
	{
		// Label caption at first column - align to left
		CLabel label = new CLabel(parent, SWT.NONE);
		// Captions are placed at the start of their cell, indented 15 pixels and centered
		// vertically. They grab spare space, so the caption columns widen when the panel grows.
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalIndent = 15;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		label.setLayoutData(gridData);
		// A null or empty key still creates a blank label that fills a grid cell; the location
		// filler row relies on this. Caption text is cut at FIELD_LENGTH*2.
		if (propName != null && !"".equals(propName))
		{
			label.setText(TextUtils.compactStrict(DialogPropertiesHelper.getProperty(propName, "member.profile"), FIELD_LENGTH*2));
		}
	}

	/**
	 * Set standard page layout margins and spacing.
	 *
	 * @param gridLayout The layout instance
	 */
	private void setGridLayoutMargins(GridLayout gridLayout)
	{
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		// This also forces two columns, so a caller that needs another column count must set it
		// afterwards, as createPageArea does.
		gridLayout.numColumns = 2;
	}

	/**
	 * Draw area separation line
	 *
	 * @param parent The parent control
	 */
	private void addAreaSeparator(Composite parent)
	{
		Label label = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		// FILL_HORIZONTAL stretches the line across the area. The width hint is taken from the
		// parent's bounds at the moment the separator is created.
		gridData.widthHint = parent.getBounds().width;
		label.setLayoutData(gridData);
	}
}
