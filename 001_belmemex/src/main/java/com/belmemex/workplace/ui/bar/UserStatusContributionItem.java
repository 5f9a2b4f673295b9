/*
 * Shows the user's presence status as text plus an icon in the status line, and opens a menu of
 * status actions on a left click. fill builds the label, reads the current status from
 * PresenceService, creates a menu that is filled again each time it opens, and registers the item
 * as an account-status listener. statusChanged reacts only to events for the logged-in account and
 * goes through setText, which updates the text and icon on the display thread. The item owns the
 * icon Image: each replacement disposes the previous one, and dispose releases the last.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.database.Personal;
import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.AccountStatusEvent;
import com.belmemex.workplace.services.presence.IAccountStatusListener;
import com.belmemex.workplace.services.presence.MyStatusPulldownDelegate;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;

public class UserStatusContributionItem extends ContributionItem implements IAccountStatusListener 
{
    private static final String ID = "UserStatusItem";
    /**
     * Doubled in fill, e.g. 8 px * 9 * 2 = 144 px.
     */
    private static final int DEFAULT_CHAR_WIDTH = 9;
    private CLabel label;
    private String text;
    private int widthHint = -1;           
    private Menu statusMenu;
    /**
     * Pixel offset from the label's position to where the status menu opens, applied in mouseUp.
     */
    private final static int DELTA_X = 10;
    private final static int DELTA_Y = 20;
    /**
     * Image built on each status update. It must be disposed here because SWT images hold system
     * resources.
     */
    private Image mStatusIconImage;

    public UserStatusContributionItem() 
    {
        super(ID);
    }

    public void fill(Composite parent) 
    {
        label = new CLabel(parent, SWT.SHADOW_IN);

        StatusLineLayoutData gd = new StatusLineLayoutData();

        if ( widthHint < 0 )
        {
            GC gc = new GC(parent);
            gc.setFont(parent.getFont());
            widthHint = (gc.getFontMetrics().getAverageCharWidth() * DEFAULT_CHAR_WIDTH) * 2;
            gc.dispose();
        }
        gd.widthHint = widthHint;
        gd.heightHint = 24;

        label.setLayoutData(gd);

        //set the tooltip initially
        String tooltip = UIPropertiesHelper.getProperty("statusline.status.tooltip");
        label.setToolTipText(tooltip);

        // Text stored by an earlier setText before this label existed.
        if (text != null)
        {
            label.setText(text);

            if (mStatusIconImage != null)
                mStatusIconImage.dispose();
            mStatusIconImage = getStatusImage();
            if ( mStatusIconImage != null)
                label.setImage(mStatusIconImage);
        }
       
        PresenceService.getInstance();
        // setText queues its work through asyncExec, so the fresh status text and icon show up
        // only after fill returns.
        setText(PresenceService.getStatusString(PresenceService.getCurrentStatus()));

        // add the menu source
        MenuManager menuMgr = new MenuManager( "#PopupMenu" );

        // The menu is emptied before each showing, and the listener adds the actions that
        // buildActionList returns at that moment.
        menuMgr.setRemoveAllWhenShown( true );
        menuMgr.addMenuListener( new IMenuListener()
            {
                public void menuAboutToShow( IMenuManager manager )
                {
                   fillContextMenu( manager );
                }
            } );
        statusMenu = menuMgr.createContextMenu( label );
       
        // left click opens the status menu below the label
        label.addMouseListener(new MouseListener(){
            public void mouseDoubleClick( MouseEvent e )
            {               
            }
            public void mouseDown( MouseEvent e )
            {
            }
            public void mouseUp( MouseEvent e )
            {
                // Only the left button, number 1, opens the menu. Other buttons return here.
                if( e.button != 1 )
                {
                    return;
                }
                // The label's location is relative to its parent, hence parent.toDisplay. E.g. a
                // label at (100, 2) opens the menu at parent point (110, 22) in screen
                // coordinates.
                Point dispLocStat = label.getParent().toDisplay( new Point( label.getLocation().x + DELTA_X,
                                                                            label.getLocation().y + DELTA_Y) );
                statusMenu.setLocation( dispLocStat );
                statusMenu.setVisible( true );
            }
        });
        // Paired with removeAccountStatusListener in dispose.
        PresenceService.getInstance().addAccountStatusListener(this);
    }
    
    public void dispose()
    {
        PresenceService.getInstance().removeAccountStatusListener(this);
        // Releases the last icon, and the null stops it being disposed a second time.
        if (mStatusIconImage != null)
        {
            mStatusIconImage.dispose();
            mStatusIconImage = null;
        }
        super.dispose();
    }
  
    private void fillContextMenu( IMenuManager manager )
    {
        IAction[] actions = MyStatusPulldownDelegate.buildActionList();
        for( int i = 0; i < actions.length; i ++ )
            manager.add( actions[i] );
        // A group marker with the MB_ADDITIONS id after the status actions.
        manager.add( new Separator( IWorkbenchActionConstants.MB_ADDITIONS) );
    }

    public void setText(final String text)
    {
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(new Runnable() {
            public void run()
            {
                // The field is written inside the runnable, so it changes in display-thread order
                // with fill's reads.
                UserStatusContributionItem.this.text = text;

                if ((label == null) || label.isDisposed()) 
                {
                    return;
                }

                label.setText(text);

                // Every call builds a new Image, so the previous one is disposed first to avoid
                // leaking it.
                if (mStatusIconImage != null)
                    mStatusIconImage.dispose();
                mStatusIconImage = getStatusImage();
                if ( mStatusIconImage != null )
                    label.setImage(mStatusIconImage);
            }
        });
    }

    public void statusChanged(AccountStatusEvent evt)
    {
        // Status changes of other accounts are ignored. The text shown comes from
        // PresenceService's current status, not from the event.
        if (Personal.getAccount().getAccountId().equals(evt.getAccountStatus().getAccountId()))
        {
            PresenceService.getInstance();
            setText(PresenceService.getStatusString(PresenceService.getCurrentStatus()));
        }
    }

    private Image getStatusImage() 
    {
        ImageDescriptor statusArrowDescriptor = ImageFactory.getImageDescriptor(UIPropertiesHelper.getProperty("statusline.arrow.image"));
        PresenceService.getInstance();
        ImageDescriptor baseImage = AccountStatus.getImageDescriptor_big(PresenceService.getCurrentStatus());
        // Only slot [0][0] holds the arrow overlay. The other rows stay null and the result is
        // drawn at 24x16.
        ImageDescriptor[][] options = new ImageDescriptor[3][1];
        options[0][0] = statusArrowDescriptor;
        OverlayIcon oi = new OverlayIcon(baseImage, options, new Point(24,16));
        // A new Image on each call. The caller owns it and must dispose it.
        return oi.createImage();
    }
}
