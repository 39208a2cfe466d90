/*
 * Runs per-account synchronisation on a timer. Each run reads every account from the database
 * facade, builds one SyncronizationManager per account id the first time it sees that id, and asks
 * it to sync modifications. The managers live in synchManagers, which every public method reads or
 * changes. removeFromSync and reInitControllers cancel and drop entries, so the next run or
 * completeSync builds them again with the settings screen's current account and progress panels.
 * completeSync walks the same accounts but calls each manager's complete sync instead.
 */
package com.gardenex.javaclient.services;

import com.gardenex.javaclient.controllers.FXMLSettings;
import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.controllers.node.FXMLAccountPanelNode;
import com.gardenex.javaclient.controllers.node.FXMLProgressPanelNode;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.javaclient.sync.SyncronizationManager;
import com.gardenex.sync.InternalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynchronisationService extends TimerTask {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();
    DatabaseFacade dbf = DatabaseFacadeImpl.getInst();

    /**
     * Keyed by account id. An entry exists only after addNewAccount has succeeded for that id, and
     * it is removed and cancelled by removeFromSync.
     */
    Map<Integer, SyncronizationManager> synchManagers = new HashMap<>();

    @Override
    public void run() {

        logger.d(SynchronisationService.class.getSimpleName(), "SyncService.run()");
        try {
            List<EGardenexAccount> accountList = dbf.getAccounts();
            for (EGardenexAccount account : accountList) {
                // Managers are created lazily on the first run that sees an account id and are
                // reused afterwards. removeFromSync drops one so the next run builds a fresh one.
                // Each account is caught on its own, so one failure does not skip the rest.
                try {
                    if (!synchManagers.containsKey(account.getId())) {
                        addNewAccount(account);
                    }
                    synchManagers.get(account.getId()).syncModificaions();
                } catch (Exception ex) {
                    Logger.getLogger(SynchronisationService.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (Exception ex) {
            // Reached only when reading the account list fails; the whole pass is skipped, but the
            // end message is still logged.
            Logger.getLogger(SynchronisationService.class.getName()).log(Level.SEVERE, null, ex);
        }
        
     
          logger.d(SynchronisationService.class.getSimpleName(), "SyncService.End()");
    }

    /**
     * Uses the same lookup-or-create loop as run, but each manager runs its complete sync. A
     * failing account is logged and the loop moves on.
     */
    public void completeSync() {
        logger.d(SynchronisationService.class.getSimpleName(), "completeSync.run()");
        try {
            List<EGardenexAccount> accountList = dbf.getAccounts();
            for (EGardenexAccount account : accountList) {
                try {
                    if (!synchManagers.containsKey(account.getId())) {
                        addNewAccount(account);
                    }
                    synchManagers.get(account.getId()).comleteSync();
                } catch (Exception ex) {
                    Logger.getLogger(SynchronisationService.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(SynchronisationService.class.getName()).log(Level.SEVERE, null, ex);
        }
        
     
          logger.d(SynchronisationService.class.getSimpleName(), "completeSync.End()");
    }

    public void removeFromSync(Integer id) {
        if (synchManagers.containsKey(id)) {
            // remove hands back the dropped manager so it can be cancelled in the same step; an
            // unknown id does nothing.
            synchManagers.remove(id).cancel();
        }
    }

    /**
     * Fetches the settings screen controller and its account and progress panels for this id, and
     * binds them into a new manager. If any step throws, nothing is stored and the caller's
     * per-account catch logs it, so the next pass tries again.
     */
    private void addNewAccount(EGardenexAccount account) {
        FXMLSettings settingController = (FXMLSettings) ScreensController.getScreensController().getController("setting");
        FXMLAccountPanelNode controllerAcc = settingController.getControllerAcc(account.getId());
        FXMLProgressPanelNode controllerProg = settingController.getControllerProg(account.getId());
        synchManagers.put(account.getId(), new SyncronizationManager(account, controllerAcc, controllerProg));

    }


    /**
     * Drops the manager of every account still in the database, so the next run or completeSync
     * calls addNewAccount again and takes the panel controllers the settings screen holds at that
     * time.
     */
    public void reInitControllers() {
        try {
            List<EGardenexAccount> accountList = dbf.getAccounts();
            for (EGardenexAccount account : accountList) {
                try{
                removeFromSync(account.getId()); }
                catch(Exception ex){
                    Logger.getLogger(SynchronisationService.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(SynchronisationService.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void decryptTree(Integer id) {

        // Does nothing when no manager has been built for this id yet, for example before the
        // first run.
        if (synchManagers.containsKey(id)) {

            synchManagers.get(id).decryptTree();
        }
    }

}
