/*
 * Declares the messaging operations callers use for the local user, contacts, chats, messages and
 * history, implemented by the transaction-wrapped singleton.
 */
package com.belmemex.workplace.services.im.busineslogic;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public interface IBusinessLogicLayer
{

    public UserVO getLocalUserVO();
    public UserVO addUserToContacts(UserVO userVO);
    /**
     * Returns the stored chat, creating it when missing.
     */
    public ChatVO selectChat(ChatVO chatVOByGUID);
    public boolean addUserToChat(final ChatVO chatVO, final UserVO uvo);
    public List<PendingMessageVO> selectPendingMessageVOs(MessageVO messageVO);
    /**
     * Stores the message only when it has no id yet.
     */
    public MessageVO addIncomingMessage(MessageVO messagevo);
    public MessageVO addOutgoingMessage(final MessageVO messageVO);
    /**
     * Loads the chat's stored messages for the given message id.
     */
    public List<MessageVO> loadHistory( final ChatVO chatVO, final long messageId );
    public boolean deleteUserVO(final UserVO userVO);
    public boolean updateUserVO(final UserVO userVO);
    public List<UserVO> selectAllUserVOs();



}
