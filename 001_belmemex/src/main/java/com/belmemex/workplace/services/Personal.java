/*
 * Resolves the local account and its computer through the factory's personal connection, caching
 * the account's object id so later calls fetch by id before falling back to the local-account
 * lookup; both getters throw RuntimeException when nothing is found.
 */
package com.belmemex.workplace.services;

import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.Computer;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.repository.ObjectId;

/**
 * Access to the local account and computer of the personal connection.
 */
public class Personal {
    /**
     * Null until the first successful getAccount call, then shared by every caller of this class.
     */
    private static ObjectId accountObjectId = null; // cached id of the local account
    
    public Personal() {
        
    }
    
    public static IConnection getConnection() {
        return ObjectManagerFactory.getInstance().getPersonalConnection();
    }
    
    public static Account getAccount() {
        IConnection conn = getConnection();
        Account account = null;
        
        if (accountObjectId != null) {
            account = (Account) conn.getByObjectId(accountObjectId);
        }
        
        if (account == null) {
            // fall back to looking up the local account
            account = Account.getLocalAccount(conn);
        }
        
        if (account == null) {
            throw new RuntimeException("local account can't be found");
        }
        
        // Refreshed on every success, so an id that fetched nothing is replaced by the fallback's
        // id.
        accountObjectId = account.getId();
        
        return account;
    }
    
    public static Computer getComputer() {
        // getAccount throws first when no account exists, so null here means only that the account
        // lacks a local computer.
        Computer computer = Personal.getAccount().getLocalComputer();
        
        if (computer == null) {
            throw new RuntimeException("local computer can't be found");
        }
        
        return computer;
    }
}
