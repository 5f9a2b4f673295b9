/*
 * Shows the current account's full name in a status-line label and keeps it current by listening
 * for changes to Account objects on the personal connection. fill registers the listener and
 * builds the label. processAfterChanged reads the account again and passes its full name to
 * setText. dispose removes the listener. setText stores the text before it checks the label, so a
 * label built later by fill still shows the name.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Statusline contribution for the username.
 */
public class UserNameContributionItem extends ContributionItem implements IObjectChangeListener {
    private static final String ID = "UserNameItem";
    private static final int DEFAULT_CHAR_WIDTH = 40;
    private CLabel label;
    private String text;
    private int widthHint = -1;

    public UserNameContributionItem() {
        super(ID);
    }

    public void processBeforeChanging(final ObjectBeforeChangeEvent event) {
    }

    /**
     * Any Account change event rereads Personal.getAccount on the display thread, because the
     * label may only be touched there.
     */
    public void processAfterChanged(final ObjectAfterChangeEvent event) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                Account account = Personal.getAccount();
                setText(account.getFullName());
            }
        });
    }

    public void fill(Composite parent) {
        IConnection connection = Personal.getConnection();
        // The listener is registered for the Account class descriptor of the connection's
        // repository.
        connection.addObjectChangeListener(connection.getRepositoryDescriptor().getClassDescriptor(Account.class), this);

        label = new CLabel(parent, SWT.SHADOW_IN);

        StatusLineLayoutData gd = new StatusLineLayoutData();

        if ( widthHint < 0 ) {
            GC gc = new GC(parent);
            gc.setFont(parent.getFont());
            // Room for 40 average characters, e.g. 6 px gives 240 px. It is measured only on the
            // first fill.
            widthHint = gc.getFontMetrics().getAverageCharWidth() * DEFAULT_CHAR_WIDTH;
            gc.dispose();
        }
        gd.widthHint = widthHint;
        gd.heightHint = 24;

        label.setLayoutData(gd);

        if (text != null) {
            label.setText(text);
        }
    }

    public void dispose() {
        Personal.getConnection().removeObjectChangeListener(this);
    }

    public void setText(String text) {
        this.text = text;

        // Without a live label the text is only stored, and fill applies it later.
        if ((label == null) || label.isDisposed()) {
            return;
        }

        label.setText(text);
    }
}
