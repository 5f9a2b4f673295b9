/*
 * Builds a read-only user profile page from stacked SWT composites and fills it from a UserInfo
 * record. createPageArea must run first because it creates every label that setUserInfo later
 * writes to. init loads the header icon and the fallback member picture, setUserInfo puts them
 * into the widgets, and dispose frees them. Visible text comes from DialogPropertiesHelper under
 * the "member.profile" group. Free-text values are passed through TextUtils.compactStrict with a
 * fixed limit for each area.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.core.locale.Countries;
import com.belmemex.core.locale.Languages;
import com.belmemex.services.cud.userinfo.UserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.SWTResourceManager;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import java.io.ByteArrayInputStream;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UserProfilePage implements IPropertiesPage
{
    /**
     * Limit passed to TextUtils.compactStrict for the state and city values; the home page and
     * blog use a literal 400 instead.
     */
    private static final int FIELD_LENGTH = 200;
    /**
     * Limit for the name, title and organization values in the base area.
     */
    private static final int BASE_AREA_FIELD_LENGTH = 350;

    /**
     * Header icon from init; owned by this page and freed in dispose.
     */
    private Image mProfileImage;

    private Label mIconLabel;
    private CLabel mTitleLabel;

    private CLabel mUserNameLabel;
    private CLabel mUserTitleLabel;
    private CLabel mUserOrganizationLabel;

    private CLabel mCountryLabel;
    private CLabel mStateLabel;
    private CLabel mCityLabel;
    private CLabel mLanguageLabel;

    /**
     * Dummy labels sit in the right location column under the language row, so the right column
     * has three rows like the left one.
     */
    private CLabel mDummyLabel1; // to correct an empty space
    private CLabel mDummyLabel2;

    /**
     * Read-only Text widgets rather than labels, so users can select and copy the URLs.
     */
    private Text mHomePageLabel;
    private Text mBlogLabel;
    /**
     * Kept so setUserInfo can get the Display it needs to decode the member picture.
     */
    private Composite parent;

    /**
     * Fallback picture shown when UserInfo has no picture bytes; owned by this page and freed in
     * dispose.
     */
    private Image mMemberImage;
    private Label mMemberImageLabel;

    private void setupSelectableFields(Text text)
    {
        // Non-editable but still selectable; copying the parent background makes the field look
        // like a plain label.
        text.setEditable(false);
        text.setBackground(text.getParent().getBackground());
    }

    @Override
    public Control createPageArea(Composite parent)
    {
        this.parent = parent;
        Composite container = new Composite(parent, SWT.NONE);
        SWTResourceManager.registerResourceUser(container);
        GridLayout gl = new GridLayout();
        // setGridLayoutMargins also sets two columns, so the next line must come after it to put
        // the areas in one stacked column.
        setGridLayoutMargins(gl);
        gl.numColumns = 1;
        container.setLayout(gl);

        composeTitleArea(container);
        addAreaSeparator(container);
        composeBaseArea(container);
        addAreaSeparator(container);
        composeLocationArea(container);
        addAreaSeparator(container);
        composeContactsArea(container);

        return container;
    }

    private void composeTitleArea(Composite parent)
    {
        Composite titleArea = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        setGridLayoutMargins(gl);
        titleArea.setLayout(gl);
        titleArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mIconLabel = new Label(titleArea, SWT.NONE);
        mTitleLabel = new CLabel(titleArea, SWT.NONE);
        // Takes the label's current font, adds BOLD to the first FontData entry and builds a new
        // Font from it.
        FontData fontData = mTitleLabel.getFont().getFontData()[0];
        fontData.setStyle(fontData.getStyle() | SWT.BOLD);
        final Font boldFont = new Font(mTitleLabel.getDisplay(), fontData);
        mTitleLabel.setFont(boldFont);
        // A Font this code creates must be freed, so it is tied to the title label's lifetime.
        mTitleLabel.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                boldFont.dispose();
            }
        });
    }

    private void composeLocationArea(Composite parent)
    {
        Composite locationComposite = new Composite(parent, SWT.NONE);
        // Two columns with no horizontal margin; each holds a caption/value grid of its own.
        GridLayout locationGl = new GridLayout(2, false);
        locationGl.marginWidth = 0;
        Composite locationLeftComposite = new Composite(locationComposite, SWT.NONE);
        Composite locationRightComposite = new Composite(locationComposite, SWT.NONE);
        GridLayout leftGl = new GridLayout();
        GridLayout rightGl = new GridLayout();
        setGridLayoutMargins(leftGl);
        setGridLayoutMargins(rightGl);
        locationComposite.setLayout(locationGl);
        locationLeftComposite.setLayout(leftGl);
        locationRightComposite.setLayout(rightGl);
        locationLeftComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        locationRightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        setLabelCaption(locationLeftComposite, "tm.caption.country");
        mCountryLabel = new CLabel(locationLeftComposite, SWT.NONE);

        setLabelCaption(locationLeftComposite, "tm.caption.state");
        mStateLabel = new CLabel(locationLeftComposite, SWT.NONE);

        setLabelCaption(locationLeftComposite, "tm.caption.city");
        mCityLabel = new CLabel(locationLeftComposite, SWT.NONE);

        setLabelCaption(locationRightComposite, "tm.caption.language");
        mLanguageLabel = new CLabel(locationRightComposite, SWT.NONE);

        // An empty key makes setLabelCaption leave the caption blank, so these rows only keep the
        // grid aligned.
        setLabelCaption(locationRightComposite, "");
        mDummyLabel1 = new CLabel(locationRightComposite, SWT.NONE);

        setLabelCaption(locationRightComposite, "");
        mDummyLabel2 = new CLabel(locationRightComposite, SWT.NONE);
    }

    private void composeContactsArea(Composite parent)
    {
        Composite infoComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        infoComposite.setLayout(gl);
        infoComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        setLabelCaption(infoComposite, "tm.caption.home.page");
        // SWT.MULTI lets a long URL take more than one line.
        mHomePageLabel = new Text(infoComposite, SWT.MULTI);
        setupSelectableFields(mHomePageLabel);

        setLabelCaption(infoComposite, "tm.caption.blog");
        mBlogLabel = new Text(infoComposite, SWT.MULTI);
        setupSelectableFields(mBlogLabel);
    }

    private void composeBaseArea(Composite parent)
    {
        Composite baseComposite = new Composite(parent, SWT.NONE);
        GridLayout baseGl = new GridLayout();
        baseComposite.setLayout(baseGl);

        Composite imageComposite = new Composite(baseComposite, SWT.NONE);
        Composite userComposite = new Composite(baseComposite, SWT.NONE);
        GridLayout imageGl = new GridLayout();
        GridLayout userGl = new GridLayout();

        // Image on the left, user fields on the right; userComposite pairs each caption with its
        // value.
        baseGl.numColumns = 2;
        setGridLayoutMargins(imageGl);
        userGl.numColumns = 2;
        baseComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        imageComposite.setLayout(imageGl);
        GridData imageGd = new GridData();
        imageGd.grabExcessVerticalSpace = true;
        imageGd.horizontalAlignment = GridData.CENTER;
        imageComposite.setLayoutData(imageGd);
        userComposite.setLayout(userGl);
        GridData userGd = new GridData();
        userGd.verticalAlignment = GridData.FILL;
        userGd.grabExcessVerticalSpace = true;
        userComposite.setLayoutData(userGd);

        mMemberImageLabel = new Label(imageComposite, SWT.NONE);
        GridData profileImageGd = new GridData();
        // Fixes the picture column at 100 pixels whatever the image size.
        profileImageGd.widthHint = 100;
        mMemberImageLabel.setLayoutData(profileImageGd);

        setLabelCaption(userComposite, "tm.caption.user.name");
        mUserNameLabel = new CLabel(userComposite, SWT.NONE);

        setLabelCaption(userComposite, "tm.caption.title");
        mUserTitleLabel = new CLabel(userComposite, SWT.NONE);

        setLabelCaption(userComposite, "tm.caption.organization");
        mUserOrganizationLabel = new CLabel(userComposite, SWT.NONE);
    }

    @Override
    public void dispose()
    {
        // Checked first, since init may not have run and dispose may be called more than once.
        if (mProfileImage != null && !mProfileImage.isDisposed())
        {
            mProfileImage.dispose();
        }
        if (mMemberImage != null && !mMemberImage.isDisposed())
        {
            mMemberImage.dispose();
        }
    }

    @Override
    public void init(final IDynamicSpaceAdapter adapter)
    {
        // Both images are created here and owned by this page; dispose frees them.
        mProfileImage = ImageFactory.getImageDescriptor(
                DialogPropertiesHelper.getProperty("image", "member.profile")).createImage();
        mMemberImage = ImageFactory.getImageDescriptor(
                DialogPropertiesHelper.getProperty("default.image", "member.profile")).createImage();
    }

    @Override
    public void setSelection(IStructuredSelection ssel)
    {
    }

    /**
     * Adds a caption label with a fixed height of 30 and an indent of 15. A null or empty key
     * leaves the caption blank.
     */
    private void setLabelCaption(Composite parent, String key)
    {
        CLabel label = new CLabel(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.verticalAlignment = GridData.CENTER;
        gd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
        gd.horizontalIndent = 15;
        gd.heightHint = 30;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        label.setLayoutData(gd);

        if (key != null && !"".equals(key))
        {
            label.setText(DialogPropertiesHelper.getProperty(key, "member.profile"));
        }
    }

    private void setGridLayoutMargins(GridLayout gridLayout)
    {
        // Shared spacing of 5 pixels; it also sets numColumns to 2, which callers may override
        // afterwards.
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.verticalSpacing = 5;
        gridLayout.horizontalSpacing = 5;
        gridLayout.numColumns = 2;
    }
    
    private void addAreaSeparator(Composite parent)
    {
        Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData separatorGd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        // The hint takes the parent's width at the moment of creation, while FILL_HORIZONTAL
        // stretches the line across the row.
        separatorGd.widthHint = parent.getBounds().width;
        separator.setLayoutData(separatorGd);
    }

    /**
     * Must run after createPageArea, which creates the widgets, and after init, which supplies the
     * icon and fallback picture.
     */
    public void setUserInfo(UserInfo userInfo)
    {
        mIconLabel.setImage(mProfileImage);

        String titleText = DialogPropertiesHelper.getProperty(
                "tm.profile.header", "member.profile");

        // The user ID is followed directly by the header text, with no separator added here.
        mTitleLabel.setText(String.valueOf(userInfo.getUserID()) + titleText);
        mUserNameLabel.setText(TextUtils.compactStrict(userInfo.getFirstName()
                + " " + userInfo.getLastName(), BASE_AREA_FIELD_LENGTH));

        mUserTitleLabel.setText(TextUtils.compactStrict(userInfo.getTitle(),
                BASE_AREA_FIELD_LENGTH));
        mUserOrganizationLabel.setText(TextUtils.compactStrict(userInfo.getCompany(),
                BASE_AREA_FIELD_LENGTH));

        // Converts the region code to a readable country name. When Countries has no entry, the
        // raw code is shown instead.
        final String country = Countries.getInstance().valueOf(userInfo.getRegion());
        if (country != null)
        {
            mCountryLabel.setText(country);
        } else
        {
            mCountryLabel.setText(userInfo.getRegion());
        }

        mStateLabel.setText(TextUtils.compactStrict(userInfo.getRegionInsideCountry(),
                FIELD_LENGTH));
        mCityLabel.setText(TextUtils.compactStrict(userInfo.getCity(),
                FIELD_LENGTH));

        // Same fallback as the country: the raw language value is shown if Languages returns null.
        final String language = Languages.getInstance().valueOf(userInfo.getLanguage());
        if (language != null)
        {
            mLanguageLabel.setText(language);
        } else
        {
            mLanguageLabel.setText(userInfo.getLanguage());
        }

        mHomePageLabel.setText(TextUtils.compactStrict(userInfo.getHomepage(),
                400));
        mBlogLabel.setText(TextUtils.compactStrict(userInfo.getBlog(),
                400));

        byte[] memberImage = userInfo.getPicture();
        // Null and zero-length pictures both fall back to the default member image.
        if (memberImage == null || memberImage.length == 0)
        {
            mMemberImageLabel.setImage(mMemberImage);
        } else
        {
            ByteArrayInputStream imageStream = new ByteArrayInputStream(memberImage);
            // Decodes the raw bytes into a new Image on each call with a picture. The listener
            // below frees it when the picture label is disposed, because dispose only frees the
            // two images created in init.
            final Image image = new Image(this.parent.getDisplay(), imageStream);
            mMemberImageLabel.setImage(image);
            mMemberImageLabel.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    image.dispose();
                }
            });
        }

        // procedure in order to correct an possible empty space in right column of fields
        GridData dummyLabel1GD = new GridData();
        // A width hint of 0 lets the dummy take up its row without widening the right column.
        dummyLabel1GD.widthHint = 0;
        mDummyLabel1.setLayoutData(dummyLabel1GD);
        // Given the state text and then hidden, so this row is sized from the same text as the
        // state row in the left column; the second dummy does the same with the city text.
        mDummyLabel1.setText(mStateLabel.getText());
        mDummyLabel1.setVisible(false);
        mDummyLabel1.pack(true);
        
        GridData dummyLabel2GD = new GridData();
        dummyLabel2GD.widthHint = 0;
        mDummyLabel2.setLayoutData(dummyLabel2GD);
        mDummyLabel2.setText(mCityLabel.getText());
        mDummyLabel2.setVisible(false);
        mDummyLabel2.pack(true);
    }
}
