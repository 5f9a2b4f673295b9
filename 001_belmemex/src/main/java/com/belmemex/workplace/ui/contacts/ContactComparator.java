/*
 * Orders UserVO rows for a JFace viewer: contacts are ranked by presence, online first, then busy,
 * then any other status, then pending, with ties broken by a locale-sensitive comparison of full
 * names.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.presence.AccountStatus;

import java.text.Collator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ContactComparator extends ViewerComparator {

	private int convertStatus(int state) {
		switch (state) {
		case AccountStatus.STATUS_ONLINE:
			return 2;
		case AccountStatus.STATUS_PENDING:
			return -1;
		case AccountStatus.STATUS_BUSY:
			return 1;
		default:
			return 0;
		}
	}

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        if (e1 == null || e2 == null) {
            return 0;
        }
        // Null or non-UserVO elements count as equal, so their relative order is left as the
        // viewer has it.
        if (!(e1 instanceof UserVO) || !(e2 instanceof UserVO)) {
        	return 0;
        }
        int result = 0;
        UserVO f1 = (UserVO) e1;
        UserVO f2 = (UserVO) e2;
        int t1 = convertStatus(f1.getStatus());
        int t2 = convertStatus(f2.getStatus());
        // Subtracting t1 from t2 puts the higher rank first; for example online (2) against busy
        // (1) gives -1, so the online contact sorts earlier. Ranks stay within -1..2, so this
        // cannot overflow.
        result = t2 - t1;
       
        if (result == 0) {
            String s1 = f1.getFullName();
            String s2 = f2.getFullName();
            // If either name is null, equal-status contacts stay equal.
            if (s1 != null && s2 != null) {
                result = Collator.getInstance().compare(s1, s2);
            }
        }
        return result;
    }



}
