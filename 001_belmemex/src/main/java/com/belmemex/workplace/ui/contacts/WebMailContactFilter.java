package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.dialog.MailContactInfo;

import java.util.List;

/**
 * {@link ViewerFilter} to filter contacts of address books, which are already saved as Belmemex contacts.
 *
 */
public class WebMailContactFilter extends AbstractContactListFilter {

    public WebMailContactFilter(List<UserVO> belmemexContacts) {
        super(belmemexContacts);
    }

    @Override
    String getBelmemexName(Object element) {
        String result = null;
        if (element instanceof MailContactInfo) {
            result = ((MailContactInfo) element).getEMail();
        }
        return result;
    }
}
