/*
 * Runs the settings window: it keeps one account panel and one progress panel for each stored
 * account, held in two maps keyed by account id. Each redraw matches these maps against the
 * database list. initialize fills the language chooser, the logger checkbox, the terms page and
 * the version label, then draws both panel lists. ScreensController calls redraw whenever it shows
 * this screen. Progress panels also get database listeners, and addUploaderListener connects
 * upload operations to per-file rows. Changing the language rebuilds every screen through
 * ScreensController and then reopens this one.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.AppVersion;
import com.gardenex.javaclient.controllers.node.FXMLAccountPanelNode;
import com.gardenex.javaclient.controllers.node.FXMLProgressPanelNode;
import com.gardenex.javaclient.db.AccountUpdatedListener;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.dto.SyncAccount;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.filesystem.FileProgressInfo;
import com.gardenex.sync.filesystem.FileProgressListener;
import com.gardenex.sync.filesystem.RemoteFileOperation;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.util.StringConverter;

public class FXMLSettings implements Initializable, MainScreen {

    /**
     * Shared by every instance. The logger checkbox can only read or change the enable flag when
     * this is an InternalLoggerImpl.
     */
    private static final InternalLogger logger = InternalLoggerImpl.getImpl();
    /**
     * The process-wide ScreensController singleton, used to get loaders and to switch windows.
     */
    ScreensController myController = ScreensController.getScreensController();
    private final DatabaseFacade dbf = DatabaseFacadeImpl.getInst();
    private ResourceBundle rb;
    /**
     * Entries are added in redrawAccounts for new account ids. They are removed there once an id
     * is no longer in the database list.
     */
    private final Map<Integer, FXMLAccountPanelNode> controllersAcc = new HashMap<>();
    /**
     * Filled and pruned the same way by redrawProgress. addUploaderListener,
     * redrawProgressForAccount and getControllerProg look panels up here by account id.
     */
    private final Map<Integer, FXMLProgressPanelNode> controllersProg = new HashMap<>();
    @FXML
    VBox accounts;
    @FXML
    VBox progresses;
    @FXML
    WebView terms;
    @FXML
    Label version;
    @FXML
    ComboBox<Locale> language;
    @FXML
    CheckBox loggerEnabled;
    @FXML
    Button exit;

    @FXML
    private void openLogFolder(ActionEvent event) {
        // Opens ~/.gardenex. If it is missing or cannot be opened, the error is only logged. Off
        // the JavaFX thread, where the AWT call can block for good.
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(new File(new File(System.getProperty("user.home")), ".gardenex"));
            } catch (IOException | IllegalArgumentException ex) {
                logger.e(FXMLSettings.class.getName(), ex);
            }
        }).start();
    }

    @FXML
    private void enableLog(ActionEvent event) {
        // With any other logger implementation the checkbox changes nothing.
        if (logger instanceof InternalLoggerImpl) {
            ((InternalLoggerImpl) logger).setEnable(loggerEnabled.isSelected());
        }
    }

    @FXML
    private void saveLang(ActionEvent event) {
        // The locale is set first because getLoader and loadScreens read AppLocale.getLocale(), so
        // the reloaded FXML and captions use the new bundle. Unloading closes the old stages and
        // loading builds new ones with new controllers. setScreen then shows the new settings
        // window and this instance is no longer registered. Finally a sync run is queued.
        AppLocale.setLocale(language.getValue());
        ScreensController.getScreensController().unloadScreens();
        ScreensController.getScreensController().loadScreens();
        ScreensController.getScreensController().setScreen(ScreensController.SETTING_SCREEN);
        ScreensController.getScreensController().getService().reInitControllers();
        ScreensController.getScreensController().sync();
    }

    @FXML
    private void add(ActionEvent event) {
        // This makes the login window block input to the other windows while an account is added.
        // The check skips initModality once the window is already application-modal.
        if (myController.getScreen(ScreensController.LOGIN_SCREEN).getModality() != Modality.APPLICATION_MODAL) {
            myController.getScreen(ScreensController.LOGIN_SCREEN).initModality(Modality.APPLICATION_MODAL);
        }
        myController.setScreen(ScreensController.LOGIN_SCREEN);
    }

    @FXML
    private void exit(ActionEvent event) {
        // Ends JavaFX, removes tray icons, closes the database session and ends the JVM.
        myController.systemExit();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        if (logger instanceof InternalLoggerImpl) {
            // The checkbox starts out matching the logger's current state.
            loggerEnabled.setSelected(((InternalLoggerImpl) logger).isEnable());
        }
        language.setItems(FXCollections.observableArrayList(AppLocale.getAvailableLocales()));
        // Each entry shows Locale.getDisplayLanguage() in the default display locale; for example,
        // a German locale shows as "German" under an English default. fromString throws, so the
        // combo box must stay non-editable.
        language.setConverter(new StringConverter<Locale>() {
            @Override
            public String toString(Locale t) {
                return t.getDisplayLanguage();
            }
            @Override
            public Locale fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        // Set after the items and converter so the current locale shows with its language name.
        language.setValue(AppLocale.getLocale());

        this.rb = rb;
        // Both lists are drawn once here, and again each time redraw runs.
        redrawAccounts();
        redrawProgress();

        // The terms page is chosen by the locale's language tag; for example, Locale("de","DE")
        // gives /terms/terms.de-DE.html. If that resource is absent, the untagged
        // /terms/terms.html is loaded.
        URL resource = FXMLSettings.class.getResource("/terms/terms." + AppLocale.getLocale().toLanguageTag() + ".html");
        if (resource == null) {
            resource = FXMLSettings.class.getResource("/terms/terms.html");
        }
        terms.getEngine().load(resource.toExternalForm());
        version.setText(AppVersion.getVersion());
    }

    /**
     * Works in three passes over dbf.getAccounts(): drop panels whose id is gone, create panels
     * for new ids, and redraw the panels that remain. For example, map {1,2} and database [2,3]
     * remove 1, redraw 2 and create 3. Any exception is only logged, and the accounts not yet
     * handled stay as they were.
     */
    public void redrawAccounts() {
        try {
            List<EGardenexAccount> accountList = dbf.getAccounts();

            // Ids are collected first and removed afterwards, because removing from the map while
            // iterating its keySet would throw ConcurrentModificationException.
            List<Integer> toDelete = new ArrayList<>();
            for (Integer key : controllersAcc.keySet()) {
                boolean contains = false;
                for (EGardenexAccount eGardenexAccount : accountList) {
                    if (eGardenexAccount.getId().equals(key)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains)
                    toDelete.add(key);
            }
            for (Integer key : toDelete) {
                // remove returns the panel, which then detaches itself from the VBox.
                controllersAcc.remove(key).removeFromParent();
            }

            for (EGardenexAccount eGardenexAccount : accountList) {
                logger.d(FXMLSettings.class.getSimpleName(), "\taccount" + eGardenexAccount.getName() + " id " + eGardenexAccount.getId());
                if (!controllersAcc.containsKey(eGardenexAccount.getId())) {
                    FXMLLoader myLoader = myController.getLoader(ScreensController.ACCOUNT_PANEL_NODE_FXML);
                    myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
                    Parent loadScreen = myLoader.load();
                    // New panels go to the end of the VBox, so the visual order follows the order
                    // of creation.
                    accounts.getChildren().add(loadScreen);
                    Object controller = myLoader.getController();
                    if (controller instanceof FXMLAccountPanelNode) {
                        final FXMLAccountPanelNode accPanel = (FXMLAccountPanelNode) controller;
                        // Only a controller of the expected type is tracked and given its account.
                        controllersAcc.put(eGardenexAccount.getId(), accPanel);
                        accPanel.setAccount(eGardenexAccount);
                    }
                } else {
                    FXMLAccountPanelNode accountPanel = controllersAcc.get(eGardenexAccount.getId());
                    accountPanel.redraw();
                }
            }
        } catch (IOException ex) {
            logger.e(getClass().getSimpleName(), ex);
        } catch (Exception ex) {
            // This catches failures from the database or panel code, so a redraw never throws to
            // its caller.
            logger.e(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Same reconciliation as redrawAccounts, but existing progress panels are not redrawn here.
     * They update through the database listener and redrawProgressForAccount.
     */
    public void redrawProgress() {
        try {
            List<EGardenexAccount> accountList = dbf.getAccounts();

            List<Integer> toDelete = new ArrayList<>();
            for (Integer key : controllersProg.keySet()) {
                boolean contains = false;
                for (EGardenexAccount eGardenexAccount : accountList) {
                    if (eGardenexAccount.getId().equals(key)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains)
                    toDelete.add(key);
            }
            for (Integer key : toDelete) {
                controllersProg.remove(key).removeFromParent();
            }

            for (EGardenexAccount eGardenexAccount : accountList) {
                if (!controllersProg.containsKey(eGardenexAccount.getId())) {
                    FXMLLoader myLoader = myController.getLoader(ScreensController.PROGRESS_PANEL_NODE_FXML);
                    myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
                    Parent loadScreen = myLoader.load();
                    progresses.getChildren().add(loadScreen);

                    Object controller = myLoader.getController();
                    if (controller instanceof FXMLProgressPanelNode) {
                        final FXMLProgressPanelNode progController = (FXMLProgressPanelNode) controller;
                        controllersProg.put(eGardenexAccount.getId(), progController);
                        // An account whose sync is off starts in the disconnected state.
                        if (!eGardenexAccount.getSyncEnabled()) {
                            progController.setDisconnectedState();
                        }
                        // One listener is registered when the panel is created. On update it
                        // redraws the panel and applies the disconnected state again if sync is
                        // off. On deletion it detaches the panel from the VBox, and the map entry
                        // stays until the next redrawProgress prunes it.
                        DatabaseFacadeImpl.getInst().addListener(eGardenexAccount.getId(), new AccountUpdatedListener() {
                            @Override
                            public void onAccountUpdated(EGardenexAccount account) {
                                progController.redraw(account);
                                if (!account.getSyncEnabled()) {
                                    progController.setDisconnectedState();
                                }
                            }
                            @Override
                            public void onAccountDeleted() {
                                progController.removeFromParent();
                            }
                        });
                    }
                }
            }
        } catch (IOException ex) {
            logger.e(getClass().getSimpleName(), ex);
        } catch (Exception ex) {
            logger.e(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Accounts that are not EGardenexAccount are ignored. The progress row is added after both
     * listeners are attached.
     */
    public void addUploaderListener(final RemoteFileOperation operation, final SyncAccount account, final String filename) {
        if (account instanceof EGardenexAccount) {
            operation.addFileProgressListener(new FileProgressListener() {
                @Override
                public void onProgress(Object sender, FileProgressInfo progressInfo) {
                    // The panel is looked up by account id each time an event fires, so it uses
                    // whichever panel the map holds at that moment.
                    controllersProg.get(((EGardenexAccount)account).getId()).updateProgressRow(operation, filename, progressInfo);
                }
            });
            operation.addFileCompleteListener(new FileCompleteListener() {
                @Override
                public void onComplete(Object sender, FileCompleteInfo fileCompleteInfo) {
                    // A finished file's row is removed from the same panel that showed its
                    // progress.
                    controllersProg.get(((EGardenexAccount)account).getId()).removeProgressRow(operation, filename);
                }
            });

            controllersProg.get(((EGardenexAccount)account).getId()).addProgressRow(operation, filename);
        }
    }

    /**
     * Can be called from any thread: the lookup and redraw are queued onto the JavaFX thread with
     * runLater, and the map is read when the task runs.
     */
    public void redrawProgressForAccount(final SyncAccount account) {
        if (account instanceof EGardenexAccount)
            Platform.runLater(() -> controllersProg.get(((EGardenexAccount)account).getId()).redraw((EGardenexAccount) account));
    }

    /**
     * The MainScreen hook that ScreensController.setScreen and redrawScreen call. It brings both
     * panel lists in line with the database.
     */
    @Override
    public void redraw() {
        redrawAccounts();
        redrawProgress();
    }

    /**
     * Returns null when no panel exists for the id.
     */
    public FXMLAccountPanelNode getControllerAcc(final Integer id) {
        return controllersAcc.get(id);
    }

    public FXMLProgressPanelNode getControllerProg(final Integer id) {
        return controllersProg.get(id);
    }

}
