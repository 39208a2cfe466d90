/*
 * Controller of the edit-account dialog. initialize embeds the AccountNode layout and keeps its
 * controller, and setAccount fills it with an account. save takes the edited account from the
 * node, stores it, redraws settings, removes it from the sync service by id and starts a sync,
 * then closes. close discards the edits.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.controllers.node.FXMLAccountNode;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class FXMLEditAccount extends CloseableController implements Initializable {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    private EGardenexAccount account;
    private DatabaseFacade dbf;
    @FXML
    Pane mainPane;

    private FXMLAccountNode accountNodeController;
    private final ScreensController screenPage = ScreensController.getScreensController();

    @FXML
    private void save(ActionEvent event) {

        if (accountNodeController != null) {
            // A null from savePrefs leaves the dialog open without saving.
            final EGardenexAccount accountTmp = accountNodeController.savePrefs();

            if (accountTmp != null) {
                try {
                    // The returned object replaces the held account, so the node's version is what
                    // gets stored.
                    account = accountTmp;
                    // Saving comes first, so a failure skips the sync steps and keeps the dialog
                    // open.
                    dbf.updateAccount(account);
                    screenPage.redrawScreen("setting");
                    screenPage.getService().removeFromSync(accountTmp.getId());
                    screenPage.sync();
                    closeStage(event);
                } catch (Exception ex) {
                    logger.e(this.getClass().getSimpleName(), ex);
                }
            }
        }
    }

    @FXML
    private void close(ActionEvent event) {
        closeStage(event);
    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {
            // dbf is only set here, so save depends on initialize having run.
            dbf = DatabaseFacadeImpl.getInst();
            mainPane.getChildren().clear();
            FXMLLoader myLoader = screenPage.getLoader("/fxml/node/AccountNode.fxml");
            Parent loadScreen = myLoader.load();
            mainPane.getChildren().add(loadScreen);
            accountNodeController = myLoader.getController();
        } catch (IOException ex) {
            // After a load failure accountNodeController stays null, which save checks for.
            Logger.getLogger(FXMLEditAccount.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Must follow initialize, since it forwards to the node controller.
     */
    public void setAccount(EGardenexAccount account) {
        this.account = account;
        accountNodeController.setAccount(account);

    }

}
