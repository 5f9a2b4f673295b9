package com.belmemex.workplace.services.profile;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IPeerInfoProvider;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.ui.members.UninviteAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * Supports persistent storage of information about "dead members".
 * Until persisted, the data is kept in an in-memory collection; it is
 * serialized to a file in the instance location and read back when the
 * manager is first created.
 *
 */
public class MemberRestoreManager {
    /**Logger*/
    private static final Log log = LogService.getLog(MemberRestoreManager.class);

    /** Contact Restoration Service instance */
    private static MemberRestoreManager instance = null;

    /**
     * Map data: key - == dynamic space adapters, value == list of "dead members"
     */
    private static Map<IDynamicSpaceAdapter, List<IPeerInfoProvider>> deadMembers =
            new HashMap<IDynamicSpaceAdapter, List<IPeerInfoProvider>>();

    /**
     * List data received from deadMembers Map for serialization
     */
    private static Map<String, List<String>> toStore = new HashMap<String, List<String>>();

    /**Flag exclusionary data processing*/
    private static boolean inProgress = false;

    /**Set when no stored dead members data could be read at startup*/
    private static boolean isFirstStart = false;

    /**
     * A relative path; getInstance replaces it with an absolute path under the instance location
     * before anything is read.
     */
    private static final String DEFAULT_FILENAME = "data" + File.separator + "deadmembers.dat";
    private static String filename = DEFAULT_FILENAME;

    /**
     * Uninvites duplicated dead members from their spaces and persists
     * the remaining records
     */
    public synchronized void restore() {
        // The monitor lets calls from the same thread through, so this flag keeps the lists
        // unchanged while a restore runs. addDeadMembersToRestore and isDeadMember also return
        // early while it is set.
        if (inProgress) {
            return;
        }
        try {
            inProgress = true;
            resolveDeadMembers();
            // Persisting after resolving means the members uninvited above are no longer written.
            persistAll();
        } finally {
            // Cleared even when resolving throws, for example the IllegalStateException from
            // uninviteMember. In that case persistAll is skipped and the exception propagates.
            inProgress = false;
        }
    }

    /**
     * Return and initialise instance of manager
     *
     * @return instance
     */
    public synchronized static MemberRestoreManager getInstance() {
        if (instance == null) {
            instance = new MemberRestoreManager();
            // The path is fixed once, on first creation. Before that, getFilename returns the
            // relative default.
            File workspaceDir = new File(Platform.getInstanceLocation().getURL().getPath());
            filename = workspaceDir.getAbsolutePath() + File.separator + DEFAULT_FILENAME;
            // Records are loaded under the class lock, before the instance is handed out.
            restoreAll();
        }
        return instance;
    }

    /**
     * Is current session is first start
     *
     * @return first start flag
     */
    public boolean isFirstStart() {
        log.debug("is first start: " + isFirstStart);
        return isFirstStart;
    }

    /**
     * Return restoration flag
     *
     * @return true - if collection is empty
     */
    private boolean isDeadMembersRestored() {
        // True when nothing is recorded, so callers negate the result.
        return deadMembers.isEmpty();
    }

    private static String print(final Collection<? extends IPeerInfoProvider> members) {
        final StringBuilder sb = new StringBuilder("");
        for (IPeerInfoProvider provider : members) {
            sb.append(provider.getFullName());
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Resolve and remove Dead Member, if he available in space member list
     * by another Peer ID than Dead Member
     */
    private void resolveDeadMembers() {
        //do nothing if list is empty
        if (!isDeadMembersRestored()) {
            // Iterates over a copy because uninviteMember removes list entries and empty space
            // keys from deadMembers during the loop.
            for (final IDynamicSpaceAdapter adapter : deadMembers.keySet().toArray(new IDynamicSpaceAdapter[0])) {
                for (IPeerInfoProvider provider : deadMembers.get(adapter).toArray(new IPeerInfoProvider[0])) {
                    // Every entry added by this class is a Member, so this cast holds for those
                    // records.
                    Member member = (Member) provider;
                    //find duplicate records with the same Belmemex name
                    final Collection<User> duplicateUsers =
                            adapter.getDynamicSpace()
                            .getUsersByBelmemexName(member.getUser().getBelmemexName());

                    //if there are duplicate users, remove the "dead" ones and keep at least one
                    if (duplicateUsers != null && duplicateUsers.size() > 1) {
                        log.debug("resolveDeadMembers: duplicate users in space: " + adapter.getName());

                        //uninvite duplicate users that are Dead Members
                        int duplicateQty = duplicateUsers.size();

                        for (User user : duplicateUsers) {
                            log.debug("resolveDeadMembers: duplicate user: " + user.getBelmemexName() + " accountId: " + user.getAccountId());
                            if (isDead(user, adapter)) { //never uninvite the last remaining user
                                // Only dead users decrement the count, and one is uninvited only
                                // while others remain. With three duplicates that are all dead,
                                // the first two are uninvited and the third is kept. With two dead
                                // and one live, both dead ones go.
                                if (--duplicateQty > 0) {
                                    log.debug("resolveDeadMembers. Uninvite duplicated 'dead' member: " + user.getBelmemexName());
                                    uninviteMember(adapter, new Member(adapter.getDynamicSpace().getId(), user));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds to the list of processing a new record is dead Member
     *
     * @param dynamicSpaceAdapter - current space
     * @param user - Dead Member to add
     */
    public synchronized void addDeadMembersToRestore(
            final IDynamicSpaceAdapter dynamicSpaceAdapter,
            final User user) {
        if (inProgress) {
            return;
        }
        // Ensures a list exists so that registerDeadMember can iterate deadMembers.get(adapter)
        // directly.
        if (!deadMembers.containsKey(dynamicSpaceAdapter)) {
            deadMembers.put(dynamicSpaceAdapter, new ArrayList<IPeerInfoProvider>());
        }
        registerDeadMember(dynamicSpaceAdapter, new Member(dynamicSpaceAdapter.getDynamicSpace().getId(), user));
    }

    /**
     * Add new record with Dead Member to processing
     *
     * @param adapter - adapter associated with current Dead Memmber
     * @param deadMember Dead member remote model object
     * @return true if successfully added to the collection
     */
    private boolean registerDeadMember(final IDynamicSpaceAdapter adapter,
                                       final Member deadMember) {
        //if such user already registred, skip as dublicate
        for (final IPeerInfoProvider iPeerInfoProvider : deadMembers.get(adapter)) {
            // A record counts as a duplicate only when both peer id and account id match within
            // the same space. The same account under another peer is recorded separately.
            if (iPeerInfoProvider.getPeerId().equals(deadMember.getPeerId()) &&
                    iPeerInfoProvider.getAccountId().equals(deadMember.getAccountId())) {
                log.debug("registerDeadMember: such user already registred as 'Dead Member': " + deadMember.getUser().getBelmemexName()
                        + " AccountId: " + deadMember.getAccountId()
                        + " PeerId:" + iPeerInfoProvider.getPeerId());
                return false;
            }
        }
        log.debug("registerDeadMember: such user SUCCESSFULLY registred as 'Dead Member': " + deadMember.getUser().getBelmemexName()
                + " AccountId: " + deadMember.getAccountId());
        return deadMembers.get(adapter).add(deadMember);
    }

    /**
     * Static synchronized, so this locks the class rather than the instance. Returns false while a
     * restore runs, for null or pending users, when either id is missing, and for the local
     * account. Otherwise the user is dead when their last peer id differs from the adapter's
     * Belmemex ID.
     */
    protected synchronized static boolean isDeadMember(
            final User memberUser, final UserInfoAdapter adapter) {

        if (inProgress) {
            return false;
        }

        if (memberUser == null || memberUser.isPending()) {
            log.debug("User is null: " + (memberUser == null));
            if (memberUser != null) {
                log.debug("User is pending: " + memberUser.isPending());
            }

            return false;
        }

        if (memberUser.getLastPeerId() == null || adapter.getBelmemexID() == null) {
            log.debug("last peerId is null: " + memberUser.getLastPeerId()
                    + "; getBelmemexID() is null: " + (adapter.getBelmemexID() == null));
            return false;
        }
        if (memberUser.getBelmemexName().equals(Personal.getAccount().getBelmemexName())) {
            return false;
        }
        log.debug("Name: " + memberUser.getBelmemexName() + " User.getLastPeerId: " + memberUser.getLastPeerId() + " User.getBelmemexId: " + adapter.getBelmemexID());
        return !memberUser.getLastPeerId().equals(adapter.getBelmemexID());
    }

    /**
     * Converts the list data to store
     *
     * @param source - collection as source
     * @return  map in what is placed, and begin serialized data
     */
    private static Map<String, List<String>> convertToStore(
            final Map<IDynamicSpaceAdapter, List<IPeerInfoProvider>> source) {
        // Only account ids are stored, keyed by the space id string, and spaces with no users are
        // dropped. Peer data is rebuilt from the space database on load.
        final Map<String, List<String>> newSource = new HashMap<String, List<String>>();
        for (IDynamicSpaceAdapter adapter : source.keySet()) {
            final List<String> users = new ArrayList<String>();
            for (IPeerInfoProvider deadMember : source.get(adapter)) {
                users.add(deadMember.getAccountId());
            }
            if (!users.isEmpty()) {
                newSource.put(adapter.getDynamicSpace().getId().toString(), users);
            }
        }
        return newSource;
    }

    /**
     * Converts the stored data back to the processed collection
     *
     * @param source - deserialized map: space id to account ids
     * @return  map of space adapters to dead members
     */
    private static Map<IDynamicSpaceAdapter, List<IPeerInfoProvider>> convertToRestore(
            final Map<String, List<String>> source) {
        final Map<IDynamicSpaceAdapter, List<IPeerInfoProvider>> restored =
                new HashMap<IDynamicSpaceAdapter, List<IPeerInfoProvider>>();
        for (final String key : source.keySet()) {
            // Spaces that cannot be found, and accounts no longer in the space database, are
            // dropped with a log entry. Loaded records can therefore be fewer than stored ones.
            final IDynamicSpaceAdapter iDs = SpacesService.getInstance().getDynamicSpaceAdapterById(key);

            if (iDs != null) {
                final List<IPeerInfoProvider> restoredUsers = new ArrayList<IPeerInfoProvider>();

                for (String accountId : source.get(key)) {
                    //look up the user in the space database
                    final User user = iDs.getDynamicSpace().getUserByAccountId(accountId);
                    if (user != null) {
                        restoredUsers.add(new Member(iDs.getDynamicSpace().getId(), user));
                    } else {
                        log.debug("No such user already in DB with accountId: " + accountId + " > space: " + iDs.getName());
                    }
                }
                if (!restoredUsers.isEmpty()) {
                    restored.put(iDs, restoredUsers);
                }
            } else {
                log.debug("convertToRestore can't find space with Id: " + key);
            }
        }
        return restored;
    }

    /**
     * Persistent storage of the collection file by serialization the map
     */
    private static void persistAll() {
        FileOutputStream fout = null;
        ObjectOutputStream oos = null;
        try {
            // Fails if the data directory does not exist. The exception is only logged and
            // isFirstStart stays as it was.
            fout = new FileOutputStream(getFilename());
            oos = new ObjectOutputStream(fout);
            log.debug("persistAll");
            log.debug("Try to persist: \n" + getAllDeadMembersAsString());

            // toStore is replaced with a fresh snapshot on every save.
            toStore = convertToStore(deadMembers);
            oos.writeObject(toStore);

            log.debug("persistAll. Stored spaces number: " + toStore.size());

            //data is stored now, so this is no longer a first start
            isFirstStart = false;

        } catch (Exception ex) {
            log.debug("save()", ex);
        } finally {
            //close streams
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Check if user is Dead Member
     *
     * @param member the user to check
     * @return true if user is found as Dead Member
     */
    public synchronized boolean isDead(final User member) {
        return null != getIDynamicSpaceAdapterIfDeadMember(member, null);
    }

    /**
     * Check if user is Dead Member in single dynamic space
     *
     * @param member the user to check
     * @param adapter - dynamic space adapter to check
     * @return true if user is found as Dead Member
     */
    public synchronized boolean isDead(final User member, final IDynamicSpaceAdapter adapter) {
        return null != getIDynamicSpaceAdapterIfDeadMember(member, adapter);
    }

    /**
     * Check if user is Dead Member
     *
     * @param member the user to check
     * @return IDynamicSpaceAdapter if user is found as Dead Member
     * or null - if user is not Dead Member
     */
    private IDynamicSpaceAdapter getIDynamicSpaceAdapterIfDeadMember(final User member,
                                                                     final IDynamicSpaceAdapter iDynamicSpaceAdapter) {

        IDynamicSpaceAdapter searchAdapter = iDynamicSpaceAdapter;
        if (searchAdapter == null) {
            // Without an adapter, the space is taken from the member's own connection.
            searchAdapter = SpacesService.getInstance().getDynamicSpaceAdapterById(member.getConnection().getDynamicSpace().getId());
        }

        if (deadMembers.containsKey(searchAdapter)) {

            for (final IPeerInfoProvider iPeerInfoProvider : deadMembers.get(searchAdapter)) {
                if (member.getLastPeerId() != null && ((Member) iPeerInfoProvider).getUser() != null
                        && member.getAccountId() != null && ((Member) iPeerInfoProvider).getUser() != null) {
                    // A match needs both the last peer id and the account id of a stored user.
                    if (member.getLastPeerId().equals(((Member) iPeerInfoProvider).getUser().getLastPeerId())
                            && member.getAccountId().equals(((Member) iPeerInfoProvider).getUser().getAccountId())) {

                        log.debug("User "
                                + member.getBelmemexName()
                                + " in space: " + searchAdapter.getName()
                                + " is 'dead member' AccountId: " + member.getAccountId());

                        return searchAdapter;
                    }
                } else {
                    log.debug("User "
                            + member.getBelmemexName()
                            + " in space: " + searchAdapter.getName()
                            + " member.AccountId: " + member.getAccountId()
                            + " member.getLastPeerId: " + member.getLastPeerId());
                }
            }
        }
        return null;
    }

    /**
     * Uninvite a Dead member from the dynamic space and remove
     * it from the dead members records
     *
     * @param adapter - space adapter to uninvite from
     */
    private void uninviteMember(final IDynamicSpaceAdapter adapter, final Member deadMember) {

        log.debug("uninvite from " + deadMembers.size() + " spaces ");

        IPeerInfoProvider provider = null;
        provider = findPeerToUnInvite(adapter, deadMember);
        if (provider == null) {
            // The exception propagates out of restore, whose finally still clears inProgress.
            throw new IllegalStateException("Uninvite. Can't find peer to uninvite! For User: " + deadMember.getUser().getBelmemexName());
        }
        final List<Member> membersToUninvite = new ArrayList<Member>();
        membersToUninvite.add((Member) provider);
        final UninviteAction action = new UninviteAction(membersToUninvite, adapter, true);
        // Runs the uninvite on the calling thread before the record is removed.
        action.run();

        log.debug("uninvite from space : " + adapter.getName() + " > " + print(membersToUninvite));
        log.debug("remove from 'dead members' : " + adapter.getName() + " > " + print(membersToUninvite));

        deadMembers.get(adapter).remove(provider);
        // An emptied space is removed, so isDeadMembersRestored and convertToStore never see an
        // empty list.
        if (deadMembers.get(adapter).isEmpty()) {
            deadMembers.remove(adapter);
        }
    }

    /**
     * Return IPeerInfoProvider to uninvite - we will uninvite only to know
     * the last peer ID
     *
     * @param adapter - current adapter
     * @param deadMember dead Members member
     * @return IPeerInfoProvider or null - if there is no corresponding
     */
    private IPeerInfoProvider findPeerToUnInvite(final IDynamicSpaceAdapter adapter, final Member deadMember) {
        for (IPeerInfoProvider provider : deadMembers.get(adapter)) {
            // The stored peer id is compared with the user's last peer id.
            if (provider.getPeerId().equals(deadMember.getUser().getLastPeerId())
                    && provider.getAccountId().equals(deadMember.getAccountId())) {
                return provider;
            }
        }
        log.debug("Can't find IPeerInfoProvider for user: " + deadMember.getUser().getBelmemexName());
        return null;
    }

    /**
     * Reading from files corresponding data - load from a file the Map,
     * and write it to the processed collection
     */
    private static void restoreAll() {
        FileInputStream fin = null;
        ObjectInputStream ois = null;
        try {
            // Any failure, such as a missing file, unreadable content or a wrong type, sets
            // isFirstStart. In that case deadMembers keeps its previous contents, which are empty
            // on first creation.
            isFirstStart = false;

            fin = new FileInputStream(getFilename());
            ois = new ObjectInputStream(fin);

            // Unchecked cast. A file with other content fails here or inside convertToRestore, and
            // both places are inside the try.
            toStore = (Map<String, List<String>>) ois.readObject();

            log.debug("restoreAll dead users");
            deadMembers = convertToRestore(toStore);

            log.debug("loaded " + deadMembers.size() + " spaces with 'dead members'");
            log.debug("Restored List: " + getAllDeadMembersAsString());

        } catch (Exception ex) {
            isFirstStart = true;
            log.debug("restore()", ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static String getAllDeadMembersAsString() {
        if (!deadMembers.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final IDynamicSpaceAdapter adapter : deadMembers.keySet()) {
                sb.append("Space: ");
                sb.append(adapter.getName());
                sb.append(" users: ");
                sb.append(print(deadMembers.get(adapter)));
            }
            return sb.toString();
        }
        log.debug("dead members list is empty");
        return "No Dead Members";
    }

    protected static String getFilename() {
        return filename;
    }
}
