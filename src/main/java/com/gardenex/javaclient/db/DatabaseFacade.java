package com.gardenex.javaclient.db;

import com.gardenex.javaclient.dto.EGardenexAccount;

import java.util.List;

/**
 * Account persistence plus change listeners keyed by account id. Use deleteAccount rather than a
 * plain object delete so that excludes and file records go with the account. updateAccount and
 * createAccount both save and notify listeners. Listeners are looked up by the account's database
 * id, so an account without an id cannot notify anyone.
 */
public interface DatabaseFacade {

    /**
     * returns EGardenexAccount entity by id from database.
     * throws exception if entity does nor exists
     *
     * @param id identifier of account in DB
     * @return entity of account
     * @throws Exception when error occures
     */
    EGardenexAccount getAccountById(int id) throws Exception;

    /**
     * removes account from DB, need to use for make deletion process
     * correctly with removing all sub entities.
     * <p/>
     * you CAN NOT use DatabaseUtils.deleteObject(account); for this reason
     *
     * @param id identifier of account in DB
     * @throws Exception when error occures
     */
    void deleteAccount(int id) throws Exception;

    /**
     * for more info see parent one method deleteAccount(int id)
     *
     * @param account account to delete from DB
     * @throws Exception when error occures
     */
    void deleteAccount(EGardenexAccount account) throws Exception;

    /**
     * returns true if account already exists in DB
     *
     * @param account to search in the DB
     * @return true if account exists, false if account does not exists
     * @throws Exception when error occures
     */
    boolean accountExists(EGardenexAccount account) throws Exception;

    /**
     * Saves or update given EGardenexAccount
     * entity in the db and notify listeners
     * which are listening the account
     *
     * @param account to save or update in the DB
     * @throws Exception when error occures
     */
    void updateAccount(EGardenexAccount account) throws Exception;

    /**
     * Saves or update given EGardenexAccount
     * entity in thw db and notify listeners
     * which are listening the account
     *
     * @param account - EGardenexAccount to update
     * @throws Exception when error occures
     */
    void createAccount(EGardenexAccount account) throws Exception;

    /**
     * returns list of all accounts
     *
     * @return list of all accounts
     * @throws Exception when error occures
     */
    List<EGardenexAccount> getAccounts() throws Exception;

    /**
     * Add a Listener to Db updates
     *
     * @param id       - id of entity
     * @param listener - listener
     */
    void addListener(Integer id, AccountUpdatedListener listener);
}
