package com.belmemex.workplace.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * TitleAreaDialog that builds its own FormLayout title area with a wrapping title label. Messages
 * are shown in that same label.
 */
public class WrappedTitleAreaDialog extends TitleAreaDialog
{
    private Label titleLabel;
    private RGB titleAreaRGB;
    Color titleAreaColor;
    private Label titleImage;
    private Composite workArea;
    private Label messageLabel;
    private Label messageImageLabel;

    /**
     * Instantiate an instance of this class. Note that the dialog will have no visual representation (no widgets)
     * until it is told to open. Note that the <code>open</code> method blocks for dialogs.
     *
     * @param parentShell
     *            the shell which will be the parent of the new instance (cannot be null)
     */
    public WrappedTitleAreaDialog(Shell parentShell)
    {
        super(parentShell);
    }

    /**
     * Creates the title area of this dialog.
     * @param parent control
     * @return Control
     */
    protected Control createTitleArea(Composite parent)
    {
        // Dispose the title area color together with the parent.
        parent.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                // Guard against an unset titleAreaColor
                if (titleAreaColor != null)
                {
                    titleAreaColor.dispose();
                }
            }
        });

        Display display = parent.getDisplay();
        Color background;
        Color foreground;
        // A custom RGB gives a Color owned here and disposed with the parent. The JFace banner
        // colors are shared and are not disposed.
        if (titleAreaRGB != null)
        {
            titleAreaColor = new Color(display, titleAreaRGB);
            background = titleAreaColor;
            foreground = null;
        } else
        {
            background = JFaceColors.getBannerBackground(display);
            foreground = JFaceColors.getBannerForeground(display);
        }
        // Dialog units scale with the dialog font, so initializeDialogUnits must have run before
        // this.
        int margins = convertVerticalDLUsToPixels(4);
        int spacing = convertHorizontalDLUsToPixels(4);
        parent.setBackground(background);

        titleImage = new Label(parent, SWT.CENTER);
        titleImage.setBackground(background);
        titleImage.setImage(JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER));
        FormData layoutData = new FormData();
        // Pins the banner image to the top right corner.
        layoutData.top = new FormAttachment(0, margins);
        layoutData.right = new FormAttachment(100, 0);
        titleImage.setLayoutData(layoutData);

        titleLabel = new Label(parent, SWT.WRAP);
        JFaceColors.setColors(titleLabel, foreground, background);
        titleLabel.setText(""); //$NON-NLS-1$
        // Runs while the title is still empty, using the initial shell size.
        wrapTextLabel(titleLabel, titleImage);

        messageImageLabel = new Label(parent, SWT.CENTER);
        messageImageLabel.setBackground(background);

        // Lay out the message image and the title
        layoutData = new FormData();
        layoutData.top = new FormAttachment(0, margins);
        layoutData.left = new FormAttachment(0, 5);
        messageImageLabel.setLayoutData(layoutData);

        layoutData = new FormData();
        layoutData.top = new FormAttachment(0, margins);
        titleLabel.setLayoutData(layoutData);
        // The title fills the space between the message icon and the banner image.
        layoutData.left = new FormAttachment(messageImageLabel, spacing);
        layoutData.right = new FormAttachment(titleImage);

        // The work area is attached below the banner image, so its bottom edge sets where the work
        // area starts.
        return titleImage;
    }

    /**
     * Creates the dialog's contents.
     *
     * @param parent
     *            The parent composite to contain the dialog area;
     *            must not be <code>null</code>.
     * @return The contents of the dialog.
     */
    @Override
    protected Control createContents(Composite parent)
    {
        // initialize the dialog units
        initializeDialogUnits(parent);

        // Lay out the parent with a form layout
        parent.setLayout(new FormLayout());
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.bottom = new FormAttachment(100, 0);
        parent.setLayoutData(layoutData);

        // Create the working area
        workArea = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        workArea.setLayout(layout);
        // The returned banner image becomes the top anchor of the work area.
        resetWorkAreaAttachments(createTitleArea(parent));

        workArea.setFont(JFaceResources.getDialogFont());

        // Re-measured on workArea so the dialog area and button bar use the dialog font set above.
        initializeDialogUnits(workArea);

        // Stored in the inherited fields so Dialog methods can find the area and the buttons.
        dialogArea = createDialogArea(workArea);
        buttonBar = createButtonBar(workArea);

        return parent;
    }

    private void resetWorkAreaAttachments(Control referenceControl)
    {
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(referenceControl);
        layoutData.right = new FormAttachment(100, 0);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.bottom = new FormAttachment(100, 0);
        workArea.setLayoutData(layoutData);
    }

    /**
     * Gives the label explicit bounds when its text is wider than the initial shell minus the
     * image. For example, shell 500, image 50 and text 700 give bounds at (10, 10) of width 450
     * and height (700 - 50) % 500 = 150.
     */
    private void wrapTextLabel(Label text, Label image)
    {
        Point imageSize = null;
        Point textSize = null;
        if (image != null)
        {
            imageSize = image.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        }
        Point shellSize = getInitialSize();
        if (text != null)
        {
        textSize = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        int imageWidth = 0;
        if (imageSize != null)
        {
            imageWidth = imageSize.x;
        }
        if (textSize.x > shellSize.x - imageWidth)
        {
            int height = ((textSize.x - imageSize.x) % shellSize.x);
            text.setBounds(10, (10), shellSize.x - imageSize.x, height);
        }
        }
    }

    /**
     * Sets the title to be shown in the title area of this dialog.
     * @param newTitle new title.
     */
    protected void setText(String newTitle)
    {
        titleLabel.setText(newTitle);
    }

    /**
     * Set the image for this dialog. The Image will be displayed in the top right hand corner of the dialog.
     * @param newTitleImage new title image.
     */
    protected void setImage(Image newTitleImage)
    {
        titleImage.setImage(newTitleImage);
    }

    /**
     * Sets the message to be displayed in the title label of this dialog.
     *
     * @param newMessage
     *            The message to be displayed.
     * @param newMessageType
     *            The type of message for the supplied <code>String</code> must
     *            be one of <code>IMessageProvider.NONE</code>, <code>IMessageProvider.INFORMATION</code>,
     *            <code>IMessageProvider.WARNING</code>, or <code>IMessageProvider.ERROR</code>
     */
    @Override
    public void setMessage(String newMessage, int newMessageType)
    {
        // A null message, NONE or an unknown type leaves the icon null, which clears it.
        Image newImage = null;
        if (newMessage != null)
        {
            switch (newMessageType)
            {
                case IMessageProvider.NONE:
                    break;
                case IMessageProvider.INFORMATION:
                    newImage = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO);
                    break;
                case IMessageProvider.WARNING:
                    newImage = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
                    break;
                case IMessageProvider.ERROR:
                    newImage = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
                    break;
                default:
                    break;
            }
        }
        showMessage(newMessage, newImage);
    }

    private void showMessage(String newMessage, Image newImage)
    {
        // The message replaces the title text in the same label.
        titleLabel.setText(newMessage == null ? "" : newMessage); //$NON-NLS-1$
        messageImageLabel.setImage(newImage);
    }
}
