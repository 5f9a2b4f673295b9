/*
 * Runs each instant-messaging storage operation inside its own TransactionManager transaction,
 * with the database work done by the shared DatabaseLayerImpl in an anonymous ITransaction
 * callback. Construction goes through getInstance, which first creates the tables if absent and
 * then applies a one-time schema patch, so both happen before any other call. Several lookups are
 * select-or-create: a missing user, chat or local user is inserted and then returned. Outgoing
 * messages get pending rows per recipient, which later calls move to other statuses. Adding or
 * updating a contact also registers its peer with the replication service and sends it a presence
 * query.
 */
package com.belmemex.workplace.services.im.busineslogic;

import com.belmemex.database.ITransaction;
import com.belmemex.database.Personal;
import com.belmemex.database.TransactionManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.im.bl.impl.InviteType;
import com.belmemex.workplace.services.im.databaseLayer.DatabaseLayerImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.presence.PresenceService;

import java.util.ArrayList;
import java.util.List;

public class BusinessLogicLayerImpl implements IBusinessLogicLayer
{

    /**
     * Single data-access object shared by every transaction callback in this class.
     */
    private DatabaseLayerImpl databaseLayer = DatabaseLayerImpl.getInstance();

    /**
     * Set by the first getInstance call and reused afterwards.
     */
    private static BusinessLogicLayerImpl businessLogicLayer = null;
    // Marker user; its presence in the database tells whether the first update has been done
    private static final UserVO fake = new UserVO(".<FAKE>.");

    private BusinessLogicLayerImpl()
    {
        // Tables must exist before the patch check below can read them.
        createDatabaseIfNotExists();
        patch_1_3_0_4();
    }

    public static BusinessLogicLayerImpl getInstance()
    {
        // The first call builds the instance, which runs table creation and the patch.
        if (businessLogicLayer == null)
            businessLogicLayer = new BusinessLogicLayerImpl();
        return businessLogicLayer;
    }

    public List<UserVO> selectChatParticipantsForChat(final ChatVO chatVO)
    {
        return (List<UserVO>)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return databaseLayer.selectChatParticipantsForChat(chatVO);
            }

        });
    }

    private void patch_1_3_0_4(){
        TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // The patch runs only while the database reports it unapplied, so later startups
                // skip it.
                if(!databaseLayer.isPatch_1_3_0_4_Applied()){
                    databaseLayer.applyPatch_1_3_0_4();
                }
                return null;
            }
        });
    }

    public boolean addUserToChat(final ChatVO chatVO, final UserVO userVO)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // The two numeric arguments are passed as they stand to the participant insert.
                databaseLayer.addParticipantToChat(chatVO, userVO, 1, 1);
                return new Boolean(true);
            }

        });
        // Any non-null transaction result counts as success; the Boolean's value is never read.
        return obj == null ? false : true;
    }

    public UserVO selectUser(UserVO vo){
        // Defaults to a synchronized create when the user has to be inserted.
        return selectUser(vo, true);
    }

    public UserVO selectUser(final UserVO userVO, final boolean isSynchronizedCUD)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                UserVO vo = databaseLayer.selectUserVO(userVO);
                // A user not found is inserted with the given synchronization flag, so the caller
                // gets a stored row rather than null unless the transaction yields null.
                if(vo == null) {
                    vo = databaseLayer.createUserVO(userVO, isSynchronizedCUD);
                }
                return vo;
            }

        });
        return obj == null ? null : (UserVO)obj;
    }

    public List<ChatVO> selectAllChats()
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return databaseLayer.selectAllChats();
            }

        });

        return obj == null ? null : (List<ChatVO>)obj;
    }

    public ChatVO selectChat(final ChatVO chatVO)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                ChatVO vo = databaseLayer.selectChatVO(chatVO);
                if(vo == null) {
                    // A missing chat is created with the local user; getLocalUserVO opens its own
                    // transaction from inside this one.
                    vo = databaseLayer.createChat(chatVO, getLocalUserVO());
                }
                return vo;
            }

        });
        return obj == null ? null : (ChatVO)obj;
    }

    public List<PendingMessageVO> selectPendingMessageVOs(final MessageVO messageVO)
    {
        return (List<PendingMessageVO>)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return  databaseLayer.selectPendingMessagesForMessageVO(messageVO);
            }

        });
    }

    public List<MessageVO> loadHistory( final ChatVO chatVO, final long messageId )
    {
        return (List<MessageVO>)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return  databaseLayer.selectHistory(chatVO, messageId);
            }

        });
    }

    public MessageVO addIncomingMessage(final MessageVO messageVO)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // An id of zero or less means the message is not yet stored; for example id 0 is
                // inserted, while id 17 is returned unchanged, so a repeated delivery adds no
                // duplicate row.
                if(messageVO.getId() <= 0){
                    databaseLayer.createMessageVO(messageVO);
                }
                return messageVO;
            }
        });

        return obj == null ? null : (MessageVO)obj;
    }

    public MessageVO addOutgoingMessage(final MessageVO messageVO)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {

                if(messageVO.getId() <= 0){
                    // The message row is written first, then one pending entry per recipient with
                    // STATUS_PENDING; an already stored message skips both.
                    databaseLayer.createMessageVO(messageVO);
                    databaseLayer.createPendingMessages(messageVO, PendingMessageVO.STATUS_PENDING);
                }
                return messageVO;
            }

        });
        return  obj == null ? null : (MessageVO)obj;
    }

    /**
     * The belmemex id is used as the peer GUID. A null id skips presence registration entirely.
     */
    void registerUserForPresence(final UserVO userVO){

        System.out.println("belmemex name = " + userVO.getGUID() + ", belmemex id = " + userVO.getBelmemexId());

        String userVOGUID = userVO.getBelmemexId();
        if(userVOGUID == null)
                 return;

        PeerInfo pi = null;
        try{
            // If the peer lookup throws, a fresh PeerInfo for the same id is used instead.
            pi = RSManager.getReplicationService().getPeerManager().getInfo(userVOGUID);
        }
        catch(Exception ex){
            pi = new PeerInfo(userVOGUID);
        }
        try{
            // A failure here is only logged, so the presence query below is still sent.
            RSManager.getReplicationService().getPeerManager().addPeer(pi);
        }
        catch(Exception ex){
            System.out.println("Unable to update peer's availability");
        }

        PresenceService.getInstance().sendQueryToOne(userVOGUID);
    }

    public UserVO addUserToContacts(final UserVO userVO)
    {
        Object retObj =  TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {

                // Peer registration happens before the database lookup, inside the same
                // transaction.
                registerUserForPresence(userVO);

                Object obj = null;

                UserVO vo = databaseLayer.selectUserVO(userVO);

                if(vo != null) {
                    // The stored row's id is copied onto the incoming object so the update targets
                    // that row.
                    userVO.setId(vo.getId());
                    databaseLayer.updateUserVO(userVO);
                    userVO.setIsInContactList(true);
                    return userVO;
                } else {
                    // A new contact is flagged before insertion so the flag is stored with it.
                    userVO.setIsInContactList(true);
                    databaseLayer.createUserVO(userVO);
                    return userVO;
                }
            }

        });
        return  retObj == null ? null : (UserVO)retObj;
    }

    public UserVO getLocalUserVO()
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                UserVO vo = null;
                // The local user is keyed by the account's belmemex name and is created on first
                // use.
                vo = databaseLayer.selectUserVO(new UserVO( getOwnerName())) ;
                if(vo == null) {
                    vo = databaseLayer.createUserVO(new UserVO(getOwnerName()));
                }
                return vo;
            }

        });
        return obj == null ? null : (UserVO)obj;
    }

    public void createDatabaseIfNotExists()
    {
        TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // Tables are created only when missing, so repeated startups keep existing data.
                if(!databaseLayer.isTablesExist()) {
                    databaseLayer.createDatabase();
                }
                return null;
            }

        });
    }

    public boolean updatePendingMessage(final List<MessageVO> messages, final UserVO userVO, final int status)
    {
        // A null transaction result is reported as false.
        Boolean result = (Boolean)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                boolean value = databaseLayer.updatePendingMessage(messages, userVO, status);
                // A false update is thrown rather than returned as a normal result.
                if(!value) throw new Exception();
                return value;
            }

        });
        // Both a null result and a false value produce false.
        return result != null && result.booleanValue();
    }

    public String getOwnerName()
    {
        // The account's belmemex name is the key of the local user row.
        return Personal.getAccount().getBelmemexName();
    }

    public List<PendingMessageVO> selectPendingMessageVoForUser(final UserVO userVO)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return databaseLayer.selectPendingMessagesForUserVO(userVO);
            }

        });
        return obj == null ? null : (List<PendingMessageVO>)obj;
    }

    public void confirmMessage(final List<MessageVO> messages, final UserVO userVO)
    {
        TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // Marks the messages confirmed for this user; the update's result is not passed
                // back to the caller.
                return databaseLayer.updatePendingMessage(messages, userVO, PendingMessageVO.STATUS_CONFIRMED);
            }

        });
    }

    public List<MessageVO> selectMessageByGUIDs(final List<MessageVO> messages){
        // Created outside the callback so that the same list is returned when the transaction
        // result is null.
        final List<MessageVO> outMessages = new ArrayList<MessageVO>();
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // GUIDs with no stored message are skipped, so three inputs with one unknown GUID
                // give a two-element list.
                for(int i = 0; i < messages.size(); i++){
                    MessageVO vo = databaseLayer.selectMessageByGUID(messages.get(i));
                    if(vo != null)
                        outMessages.add(vo);
                }
                return outMessages;
            }

        });
        return obj == null ? outMessages : (List<MessageVO>)obj;
    }

    public boolean deleteUserVO(final UserVO userVO)
    {
        return (Boolean)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // The result is unboxed, so the callback's Boolean becomes the method's boolean.
                return databaseLayer.deleteUserVO(userVO);
            }
        });
    }

    public void markFirstUpdate()
    {
        TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // The marker user is written and removed only when no row with its GUID is found.
                if(null == databaseLayer.selectUserVOByGUID(fake.getGUID())) {
                    databaseLayer.createUserVO(fake);
                    databaseLayer.deleteUserVO(fake);
                }
                return null;
            }

        });
    }

    public boolean isFirstUpdate()
    {
        return (Boolean)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // True while no user row with the marker GUID is found.
                return null == databaseLayer.selectUserVOByGUID(fake.getGUID());
            }

        });
    }

    public boolean updateUserVO(final UserVO userVO, final boolean isSynchronizedCUD)
    {
        Object obj = TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                System.out.println("Update of user " + userVO.getGUID() + " fired");

                registerUserForPresence(userVO);
                // For non-BELMEMEX invites, a user may be stored under two rows: one matching its
                // id and one matching its GUID.
                if(userVO.getInviteType() != null && !InviteType.BELMEMEX.equals(userVO.getInviteType())){
                    final UserVO found1 = databaseLayer.selectUserVOByID(userVO.getId());
                    final UserVO found2 = databaseLayer.selectUserVOByGUID(userVO.getGUID());
                    // When the id and the GUID point at different rows, the GUID row's id is kept
                    // and the id row is deleted; for example, id row 5 and GUID row 9 leave userVO
                    // with id 9 and row 5 removed.
                    if( found1 != null && found2 != null && found1.getId() != found2.getId()){
                          userVO.setId(found2.getId());
                          databaseLayer.deleteUserVO(found1);
                    }
                }
                // Reports true when the database update returns null.
                return new Boolean(databaseLayer.updateUserVO(userVO, isSynchronizedCUD) == null);
            }
        });
        // A null transaction result is reported as false.
        return obj == null ? new Boolean(false) : (Boolean)obj;
    }

    public boolean updateUserVO(final UserVO userVO)
    {
        // Defaults to a synchronized update.
        return updateUserVO(userVO, true);
    }

    public List<UserVO> selectAllUserVOs()
    {
        return (List<UserVO>)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return databaseLayer.selectAllUserVO();
            }
        });
    }


    public List<UserVO> selectSynchronizedUserVOs()
    {
        return (List<UserVO>)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // Returns only the users the database layer marks as synchronized.
                return databaseLayer.selectSynchronizedUserVO();
            }
        });
    }

    public boolean isContactExist(final String belmemexName){
        return ((Boolean)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // The callback's Boolean is unboxed for the caller.
                return databaseLayer.isContactExist(belmemexName);
            }

        })).booleanValue();
    }

    public boolean isContactExistAndActive(final String belmemexName){
        // A null name answers true without querying the database.
        if(belmemexName == null) return true;
        return ((Boolean)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                return databaseLayer.isContactExistAndActive(belmemexName);
            }

        })).booleanValue();
    }


    public boolean isContactExistAndPending(final String belmemexName)
    {
        return ((Boolean)TransactionManager.makeTransaction(new ITransaction() {

            public Object doTransaction() throws Exception {
                // Asks whether the named contact exists and is still pending.
                return databaseLayer.isContactExistAndPending(belmemexName);
            }

        })).booleanValue();
    }

    
}
