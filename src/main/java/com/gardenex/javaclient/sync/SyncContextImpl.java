/*
 * Builds the per-account set of collaborators the sync library works with: login data, a database
 * manager, a local file system and a WebDAV remote file system. All of them are created once in
 * the constructor and exposed through getters. The local and remote file systems share the same
 * database manager instance.
 */
package com.gardenex.javaclient.sync;

import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.filesystem.LocalFileSystemImpl;
import com.gardenex.javaclient.sync.webdav.SlagridWebdavRemoteFileSystem;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.db.DatabaseManager;
import com.gardenex.sync.dto.LoginData;
import com.gardenex.sync.dto.SyncAccount;
import com.gardenex.sync.dto.SyncContext;
import com.gardenex.sync.filesystem.LocalFileSystem;
import com.gardenex.sync.filesystem.RemoteFileSystem;
import com.gardenex.sync.webdav.WebdavException;

public class SyncContextImpl implements SyncContext {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();
    
    private final EGardenexAccount account;
    
    private final LocalFileSystem localFileSystem;
    private final LoginData loginData;
    private RemoteFileSystem remoteFileSystem;
    private final DatabaseManager databaseManager;
    private final InternalLoggerImpl loggerImp;

    public SyncContextImpl(EGardenexAccount account) {
        
        this.account = account;
        
        this.loginData = account.getLoginData();
        
        // Kept as the concrete type because both file systems take a DatabaseManagerImpl, and
        // created first because both of them need it.
        DatabaseManagerImpl databaseManagerImpl = new DatabaseManagerImpl(account);
        databaseManager = databaseManagerImpl;
        
        this.localFileSystem = new LocalFileSystemImpl(account, databaseManagerImpl);
        
        loggerImp = InternalLoggerImpl.getImpl();
        
        // If the WebDAV setup throws WebdavException, only its message is logged, remoteFileSystem
        // stays null, and getRemoteFileSystem returns null.
        try {
            this.remoteFileSystem = new SlagridWebdavRemoteFileSystem(
                    account, loginData, localFileSystem, loggerImp, databaseManagerImpl);
        } catch (WebdavException e) {
           logger.e(SyncContextImpl.class.getSimpleName(), e.getMessage()); 
        }
    }

    @Override
    public RemoteFileSystem getRemoteFileSystem() {
        return remoteFileSystem;
    }

    @Override
    public LocalFileSystem getLocalFileSystem() {
        return this.localFileSystem;
    }

    @Override
    public DatabaseManager getDatabaseManager() {
        return this.databaseManager;
    }

    @Override
    public InternalLogger getLogger() {
        // Same shared instance as loggerImp, since both come from InternalLoggerImpl.getImpl.
        return logger;
    }

    @Override
    public SyncAccount getAccount() {
        return this.account;
    }
}
