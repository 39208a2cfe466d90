/*
 * Controller of a dialog that embeds the ConfigurationNode layout for one account. initialize
 * loads the node into mainPane and keeps its controller, and setAccount hands the node the account
 * and the window. apply then lets the node write its settings, saves the account and calls
 * completeSync before closing. setAccount must come after initialize and after the scene is
 * attached, since it reads mainPane's window.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.controllers.node.FXMLConfigurationNode;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.webdav.WebdavException;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class FXMLConfiguration extends CloseableController implements Initializable {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    private EGardenexAccount account;
    private FXMLConfigurationNode configurationNode;

    @FXML
    Pane mainPane;
    private final ScreensController screenPage = ScreensController.getScreensController();

    @FXML
    private void apply(ActionEvent event) {

        // Called before the save, so whatever the node's apply changes in the account is stored.
        configurationNode.apply();
        try {
            DatabaseFacadeImpl.getInst().updateAccount(account);
        } catch (Exception ex) {
            // Not saved: the dialog stays open and no sync starts.
            logger.e(this.getClass().getSimpleName(), ex);
            return;
        }
        // Reached only after a successful save.
        screenPage.completeSync();
        closeStage(event);
    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // Clearing first leaves the loaded node as the pane's only child.
            mainPane.getChildren().clear();

            FXMLLoader myLoader = screenPage.getLoader("/fxml/node/ConfigurationNode.fxml");
            Parent loadScreen = myLoader.load();
            mainPane.getChildren().add(loadScreen);
            configurationNode = myLoader.getController();

        } catch (IOException ex) {
            // On a load failure configurationNode stays null.
            logger.e(this.getClass().getSimpleName(), ex);
        }

    }

    public void setAccount(EGardenexAccount account) {
        try {
            // Stored before the node call, so apply saves this account even when the node throws.
            this.account = account;
            configurationNode.setAccount(account, mainPane.getScene().getWindow());


        } catch (WebdavException ex) {
            // Errors from the node are logged and the dialog stays open.
            logger.e(this.getClass().getSimpleName(), ex.getMessage(), new RuntimeException(ex));
        } catch (SQLException ex) {
            logger.e(this.getClass().getSimpleName(), ex);
        } catch (FileSystemException ex) {
            logger.e(this.getClass().getSimpleName(), ex);
        }

    }

}
