/*
 * Controller of the two-step wizard that adds an account. loadDetails swaps the AccountNode layout
 * (step one) or the ConfigurationNode layout (step two) into configPan, and currentController
 * holds the controller of the step on screen. next takes the account from step one and moves on;
 * back returns with it. finish applies the configuration, creates the account and starts syncing;
 * cancel closes the window and exits when no account exists. redraw resets the wizard to an empty
 * first step.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.controllers.node.FXMLAccountNode;
import com.gardenex.javaclient.controllers.node.FXMLConfigurationNode;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.webdav.WebdavException;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class FXMLNewLoginWizard extends CloseableController implements Initializable, MainScreen {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    private EGardenexAccount account;
    private DatabaseFacade dbf;

    @FXML
    AnchorPane configPan;

    @FXML
    AnchorPane detailsPanel;

    @FXML
    AnchorPane accPanel;

    @FXML
    Label step1;

    @FXML
    Label step2;

    @FXML
    Button back;

    @FXML
    Button next;

    @FXML
    Button finish;

    @FXML
    Label detailCaption;
    private final ScreensController screenPage = ScreensController.getScreensController();
    /**
     * The casts in back, next and finish expect FXMLAccountNode on step one and
     * FXMLConfigurationNode on step two. The buttons keep this true: Next works only on step one,
     * Back and Finish only on step two.
     */
    private Initializable currentController;
    /**
     * Kept from initialize for the step captions.
     */
    private ResourceBundle rb;

    @FXML
    private void back(ActionEvent event) {
        // Restores step one with only Next enabled and a new account node filled with the account
        // gathered so far.
        try {
            step2.setStyle("-fx-font-weight: normal;");
            step1.setStyle("-fx-font-weight: bold;");
            detailCaption.setText(rb.getString("newlogin.details"));
            back.setDisable(true);
            finish.setDisable(true);
            next.setDisable(false);
            currentController = loadDetails("/fxml/node/AccountNode.fxml");
            ((FXMLAccountNode) currentController).setAccount(account);
        } catch (IOException ex) {
            logger.e(this.getClass().getSimpleName(), ex.getMessage(), new RuntimeException(ex));
        }
    }

    @FXML
    private void next(ActionEvent event) {
        // A null from savePrefs keeps the wizard on step one.
        EGardenexAccount tempAcc = ((FXMLAccountNode) currentController).savePrefs();
        if (tempAcc != null) {
            // New accounts start with sync enabled.
            tempAcc.setSyncEnabled(Boolean.TRUE);
            account = tempAcc;

            try {
                step1.setStyle("-fx-font-weight: normal;");
                step2.setStyle("-fx-font-weight: bold;");
                detailCaption.setText(rb.getString("newlogin.configuration"));
                back.setDisable(false);
                finish.setDisable(false);
                next.setDisable(true);
                // The configuration node gets the wizard window, taken from the button that fired
                // the event.
                currentController = loadDetails("/fxml/node/ConfigurationNode.fxml");
                ((FXMLConfigurationNode) currentController).setAccount(account, ((Node) event.getSource()).getScene().getWindow());
            } catch (IOException | WebdavException | SQLException ex) {
                logger.e(this.getClass().getSimpleName(), ex.getMessage(), new RuntimeException(ex));
            } catch (FileSystemException ex) {
                logger.e(this.getClass().getSimpleName(), ex);
            }
        }
    }

    @FXML
    private void finish(ActionEvent event) {
        try {

            ((FXMLConfigurationNode) currentController).apply();
            // apply runs before createAccount, so the node's settings are in the stored account,
            // and again after it.
            dbf.createAccount(account);
            ((FXMLConfigurationNode) currentController).apply();
            screenPage.addSystemTray();
            screenPage.setScreen("setting");
            // The periodic sync starts with the first account; later accounts join it.
            if (dbf.getAccounts().size() == 1) {
                // Started only for the first account.
                screenPage.startBackground();
            }
            screenPage.completeSync();
            closeStage(event);

        } catch (Exception ex) {
            // Any failure leaves the wizard open and is only logged.
            logger.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }

    @FXML
    private void cancel(ActionEvent event) {
        try {
            // Closes first; with no stored account the whole application ends, as closing the
            // login window does.
            closeStage(event);
            List<EGardenexAccount> accounts = dbf.getAccounts();
            if (accounts == null || accounts.isEmpty()) {
                screenPage.systemExit();
            }
        } catch (Exception ex) {
            logger.e(this.getClass().getSimpleName(), ex);
        }
    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            this.rb = rb;
            dbf = DatabaseFacadeImpl.getInst();
            // Starts on step one.
            currentController = loadDetails("/fxml/node/AccountNode.fxml");
            step1.setStyle("-fx-font-weight: bold;");
        } catch (IOException ex) {
            Logger.getLogger(FXMLNewLoginWizard.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
    }

    private Initializable loadDetails(String detailsPath) throws IOException {

        // All three panes are emptied; configPan then gets back only accPanel for AccountNode, or
        // detailsPanel for any other layout, so one step shows at a time.
        configPan.getChildren().clear();
        detailsPanel.getChildren().clear();
        accPanel.getChildren().clear();
        FXMLLoader myLoader = screenPage.getLoader(detailsPath);
        // The node is localized with the bundle for the current AppLocale rather than the rb given
        // to initialize.
        myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
        Parent loadScreen = myLoader.load();
        if (!detailsPath.equals("/fxml/node/AccountNode.fxml")) {
            configPan.getChildren().add(detailsPanel);
            detailsPanel.getChildren().add(loadScreen);
        } else {
            configPan.getChildren().add(accPanel);
            accPanel.getChildren().add(loadScreen);
        }
        return myLoader.getController();
    }

    @Override
    public void redraw() {
        // The account is cleared first, so the account node below receives null.
        account = null;
        try {
            step2.setStyle("-fx-font-weight: normal;");
            step1.setStyle("-fx-font-weight: bold;");
            back.setDisable(true);
            finish.setDisable(true);
            next.setDisable(false);
            currentController = loadDetails("/fxml/node/AccountNode.fxml");
            ((FXMLAccountNode) currentController).setAccount(account);
        } catch (IOException ex) {
            logger.e(this.getClass().getSimpleName(), ex.getMessage(), ex);

        }

    }

}
