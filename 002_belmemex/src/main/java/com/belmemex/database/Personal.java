/*
 * Gives access to the personal object store and to its local Account and Computer. getAccount
 * caches only the account's ObjectId and reloads the object by that id on each call. It falls back
 * to Account.getLocalAccount when no id is cached or the lookup returns null. getComputer builds
 * on getAccount.
 */
package com.belmemex.database;

import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.Computer;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.repository.ObjectId;

public class Personal {
    /**
     * Shared between calls and overwritten after each successful lookup.
     */
    private static ObjectId accountObjectId = null;

    public static IConnection getConnection() {
        return ObjectManagerFactory.getInstance().getPersonalConnection();
    }

    public static Account getAccount() {
        IConnection con = getConnection();

        Account account = null;
        if (null != accountObjectId) {
            account = (Account) con.getByObjectId(accountObjectId);
        }

        if (null == account)
        {
            account = Account.getLocalAccount(con);
        }

        // If both lookups fail, this throws rather than returning null.
        if (null == account)
            throw new RuntimeException("local account can't be found");

        accountObjectId = account.getId();

        return account;
    }

    public static Computer getComputer() {
        Account account = getAccount();
        Computer computer = account.getLocalComputer();

        if (null == computer) throw new RuntimeException("local computer can't be found");

        return computer;
    }


}
