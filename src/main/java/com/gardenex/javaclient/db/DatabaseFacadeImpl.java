/*
 * Stores accounts through DatabaseUtils and passes each change on to listeners registered for that
 * account's id. getInst creates one instance lazily and returns it on every later call; the
 * listener map lives only in that instance's memory. Reads and existence checks go straight to
 * DatabaseUtils. createAccount and updateAccount share update, which saves and then calls
 * onAccountUpdated. deleteAccount removes the account's excludes, then its file records, then the
 * account row, and only after that calls onAccountDeleted and drops the account's listener entry.
 */
package com.gardenex.javaclient.db;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.ESyncExclude;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseFacadeImpl implements DatabaseFacade {

    private final static InternalLogger logger = InternalLoggerImpl.getImpl();

    private static DatabaseFacade inst;

    public static DatabaseFacade getInst() {
        if (inst == null) {
            inst = new DatabaseFacadeImpl();
        }

        return inst;
    }

    /**
     * Account id to its listeners, called in registration order. An account's entry is removed
     * when the account is deleted.
     */
    private final Map<Integer, List<AccountUpdatedListener>> listeners;

    private DatabaseFacadeImpl() {
        listeners = new HashMap<>();
    }

    @Override
    public EGardenexAccount getAccountById(int id) throws Exception {
        // DatabaseUtils.loadObject yields null when no row has this id; that case is turned into a
        // RuntimeException, so this method never returns null.
        EGardenexAccount account = DatabaseUtils.loadObject(EGardenexAccount.class, id);
        if (account == null) {
            throw new RuntimeException("No such account");
        }
        return account;
    }

    @Override
    public void deleteAccount(int id) throws Exception {
        // The lookup comes first, so an unknown id fails before anything is deleted.
        EGardenexAccount account = getAccountById(id);
        deleteAccount(account);
    }

    @Override
    public void deleteAccount(EGardenexAccount account) throws Exception {


        //delete all account's excludes
        DatabaseManagerImpl dbm = new DatabaseManagerImpl(account);
        // The account's dependent rows are removed before the account row. Each exclude is deleted
        // by its own call, so a failure partway leaves the earlier ones deleted.
        List<ESyncExclude> syncExcludes = dbm.getExcludes();
        for (ESyncExclude syncExclude : syncExcludes) {
            dbm.deleteExclude(syncExclude);
        }

        //delete all account's filerecords
        DatabaseUtils.deleteFileRecordsByRootId(account.getId());

        //delete account entity form db
        DatabaseUtils.deleteObject(account);

        //callback
        if (account.getId() != null) {
            // Listeners are told only after all three deletions succeeded; an exception from any
            // of them skips the callbacks and keeps the entry.
            List<AccountUpdatedListener> listenersList = listeners.get(account.getId());
            if (listenersList != null) {
                for (AccountUpdatedListener listener : listenersList) {
                    listener.onAccountDeleted();
                }
            }
            // The entry is removed after notifying, so a listener added later under the same id
            // starts with a new, empty list.
            listeners.remove(account.getId());
        }
    }


    @Override
    public boolean accountExists(EGardenexAccount account) throws Exception {
        return DatabaseUtils.accountExists(account);
    }

    @Override
    public void updateAccount(EGardenexAccount account) throws Exception {
        update(account, false);
    }

    private void update(EGardenexAccount account, boolean forse) throws Exception {

        // Without forse, an account that was never saved (null id) is ignored silently.
        // createAccount passes true, so a new account is inserted.
        if (account.getId() == null && !forse) return;

        DatabaseUtils.saveOrUpdateObject(account);

        // The id is checked again after the save, because an account inserted just now can have
        // gained its id during it.
        if (account.getId() != null) {
            List<AccountUpdatedListener> listenersList = listeners.get(account.getId());
            if (listenersList != null) {
                for (AccountUpdatedListener listener : listenersList) {
                    listener.onAccountUpdated(account);
                }
            }
        }
    }

    @Override
    public void createAccount(EGardenexAccount account) throws Exception {
        update(account, true);
    }

    @Override
    public List<EGardenexAccount> getAccounts() throws Exception {
        return DatabaseUtils.getAccounts();
    }

    @Override
    public void addListener(Integer id, AccountUpdatedListener listener) {
        // The first listener for an id creates its list. Duplicates are not filtered, so a
        // listener added twice is called twice.
        if (!listeners.containsKey(id)) {
            listeners.put(id, new ArrayList<AccountUpdatedListener>());
        }

        listeners.get(id).add(listener);

    }
}
