/*
 * Contact list filter over UserVO entries whose getBelmemexName returns null for every contact.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public class SocialNetworkContactFilter extends AbstractContactListFilter
{
    public SocialNetworkContactFilter(List<UserVO> colllectionToFilter)
    {
        super(colllectionToFilter);
    }

    @Override
    String getBelmemexName(Object contact)
    {
        return null;
    }

}
