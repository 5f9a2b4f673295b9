/*
 * Declares create, update, delete and select operations for users, messages and chats, plus
 * creation of a pending message. Only the user create and select methods take arguments: a single
 * user, a list of users or a list of GUIDs.
 */
package com.belmemex.workplace.services.im.model.manager;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

/**
 * Interface of a persistence manager.
 */
public interface IPersistenceManager {

    public UserVO  createUserVO(UserVO user);
    /**
     * Batch form of the single-user create, returning a list of users.
     */
    public List<UserVO> createUserVO(List<UserVO> users);
    public UserVO  updateUserVO();
    public boolean deleteUserVO();
    public List<UserVO> selectUserVO();
    public List<UserVO> selectUserVO(List<String> guids);
    public MessageVO createMessageVO();
    public MessageVO updateMessageVO();
    public boolean   deleteMessageVO();
    public List<MessageVO> selectMessageVO();
    public ChatVO  createChatVO();
    public ChatVO  updateChatVO();
    public boolean deleteChatVO();
    public List<ChatVO> selectChatVO();
    public PendingMessageVO  createPendingMessage();
    
}
