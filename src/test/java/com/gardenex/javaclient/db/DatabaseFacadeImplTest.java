/*
 * Tests the account facade on the database: an account is created, found by domain and login,
 * renamed, and deleted together with its excludes and file records, and two accounts keep separate
 * records for one path. Every account comes from the account helper and differs only in login, so
 * whether two accounts collide depends on the login alone.
 */
package com.gardenex.javaclient.db;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.EFileRecord;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseFacadeImplTest {

    /**
     * Taken from getInst; each test deletes the accounts it creates, so the accounts list looks
     * the same before and after a run.
     */
    private final DatabaseFacade dbf = DatabaseFacadeImpl.getInst();

    /**
     * Every field but the login is fixed, so two calls with the same login give accounts with
     * equal domain and login, which is what accountExists compares.
     */
    private static EGardenexAccount account(String login) {
        EGardenexAccount account = new EGardenexAccount();
        account.setName("Title");
        account.setLogin(login);
        account.setPassword("pw");
        account.setDomain("sync.example");
        account.setSyncEnabled(Boolean.TRUE);
        return account;
    }

    @Test
    void accountIsCreatedFoundUpdatedAndDeleted() throws Exception {
        EGardenexAccount account = account("facade");
        dbf.createAccount(account);
        // createAccount sets the id on the object passed in, and the rest of the test looks the
        // account up by that id.
        assertNotNull(account.getId());

        // the wizard checks an unsaved account with the same domain and login
        assertTrue(dbf.accountExists(account("facade")));
        assertFalse(dbf.accountExists(account("someone-else")));
        // The account is saved and compared with its own saved row, so the check must leave out
        // the row that has this id.
        assertFalse(dbf.accountExists(account), "an account does not collide with itself");

        account.setName("Renamed");
        dbf.updateAccount(account);
        assertEquals("Renamed", dbf.getAccountById(account.getId()).getName());

        // An exclude and a file record are stored first so deleteAccount has rows under the
        // account to remove; the last two assertions look them up by the old id.
        new DatabaseManagerImpl(account).saveExclude("docs");
        new DatabaseManagerImpl(account).createFile(WebdavFileMetaData.buildMetaFile("/a.txt"));
        dbf.deleteAccount(account.getId());
        assertTrue(dbf.getAccounts().stream().noneMatch(a -> a.getId().equals(account.getId())));
        assertTrue(DatabaseUtils.getExcludes(account.getId()).isEmpty());
        assertTrue(DatabaseUtils.tree(account.getId()).isEmpty());
    }

    @Test
    void twoAccountsKeepRecordsOfTheSamePath() throws Exception {
        EGardenexAccount first = account("first-of-two");
        EGardenexAccount second = account("second-of-two");
        dbf.createAccount(first);
        dbf.createAccount(second);
        try {
            EFileRecord one = new DatabaseManagerImpl(first).createFile(WebdavFileMetaData.buildMetaFile("/same/path.txt"));
            EFileRecord two = new DatabaseManagerImpl(second).createFile(WebdavFileMetaData.buildMetaFile("/same/path.txt"));

            assertTrue(one.getId() != two.getId());
            // The same path gets a separate record under each account, so the ids differ and the
            // second account's tree holds only its own single record.
            assertEquals(1, new DatabaseManagerImpl(second).tree().size());
        } finally {
            // Runs even when an assertion fails, so neither account nor its records outlive the
            // test.
            dbf.deleteAccount(first);
            dbf.deleteAccount(second);
        }
    }
}
