/*
 * A process-wide singleton that holds named top-level windows with their MainScreen controllers,
 * the background sync scheduler and static per-account key caches. loadScreen builds a Stage from
 * FXML and registers it under a name. setScreen, redrawScreen, closeScreen and unloadScreen then
 * act on that name, and setScreen also calls the controller's redraw. SynchronisationService runs
 * on a single-thread scheduled executor, both periodically (startBackground) and on demand (sync,
 * completeSync), so tasks on one executor run one at a time. systemExit tears down JavaFX, the
 * tray and the database session.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.db.DatabaseUtils;
import com.gardenex.javaclient.services.SynchronisationService;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.webdav.DomainMemberKey;
import com.gardenex.sync.webdav.SharingAttributeKey;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;
import javax.swing.UnsupportedLookAndFeelException;

public class ScreensController {
    
    public static final String SETTING_SCREEN = "setting";
    public static final String SETTING_CAPTION = "caption.setting";

    public static final String LOGIN_SCREEN = "login";
    public static final String LOGIN_CAPTION = "caption.login";

    public static final String SETTING_SCREEN_FXML = "/fxml/Settings.fxml";
    public static final String LOGIN_SCREEN_FXML = "/fxml/NewLoginWizard.fxml";
    public static final String EDIT_ACCOUNT_FXML = "/fxml/EditAccount.fxml";
    public static final String CONFIGURATION_FXML = "/fxml/Configuration.fxml";

    public static final String ACCOUNT_NODE_FXML = "/fxml/node/AccountNode.fxml";
    public static final String ACCOUNT_PANEL_NODE_FXML = "/fxml/node/AccountPanelNode.fxml";
    public static final String PROGRESS_PANEL_NODE_FXML = "/fxml/node/ProgressPanelNode.fxml";
    public static final String PROGRESS_PANEL_ROW_FXML = "/fxml/node/ProgressRowNode.fxml";
    public static final String CONFIGURATION_NODE_FXML = "/fxml/node/ConfigurationNode.fxml";
 
    private static final InternalLogger logger = InternalLoggerImpl.getImpl();
 
    public final static int REFRESH_PERIOD = 60; //default one minute ;)
    public final static int COMPLETE_REFRESH_PERIOD = 60*60; //default one hour ;)
    public static final String SYNC_SERVICE_NAME = "sync_service";
    
    private static ScreensController screensController;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static ScreensController getScreensController() {
        if (screensController == null) {
            screensController =  new ScreensController();
        }
        return screensController;
    }

    /**
     * Both maps are keyed by screen name. unloadScreen removes only the stage, so controllres
     * keeps the old controller until addScreen replaces it.
     */
    private final HashMap<String, Stage> stages;
    private final HashMap<String, MainScreen> controllres;
    /**
     * Static caches keyed by account id. A get for an unknown id returns null.
     */
    private static HashMap<Integer, DomainMemberKey[]> domainMemberKeysMap = new HashMap<>();
    private static HashMap<Integer, SharingAttributeKey[]> sharingAttributeKeysMap = new HashMap<>();
    private boolean systemTrayAdded;
    private ScheduledExecutorService service;
    private final SynchronisationService synchronisationService;

    private ScreensController(){
        // Nothing is scheduled yet: periodic runs start only with startBackground, but sync and
        // completeSync can already queue work here.
        service = Executors.newSingleThreadScheduledExecutor();
        synchronisationService = new SynchronisationService();
        stages = new HashMap<>();
        controllres = new HashMap<>();
        systemTrayAdded = false;
    }
    
    /**
     * A second call with the same name replaces the earlier stage and controller.
     */
    public void addScreen(String name, Stage screen, MainScreen controller) {
        stages.put(name, screen);
        controllres.put(name, controller);
    }
 
    public boolean loadScreen(String name, String resource, String captionKey){
        return loadScreen(name, resource, captionKey, false);
    }

    public boolean loadScreen(String name, String resource, String captionKey, boolean isPopup){
        try {
            FXMLLoader myLoader = getLoader(resource);
            Parent loadScreen = myLoader.load();
            // The controller must implement MainScreen or the assignment throws. A missing caption key
            // throws MissingResourceException, which is not caught. False is returned only on
            // IOException.
            MainScreen myScreenControler = myLoader.getController();
            Stage stage = new Stage();
 
            stage.setTitle(name);
            final Scene scene = new Scene(loadScreen);
            stage.setScene(scene);
            stage.setTitle(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()).getString(captionKey));
            // The window icon comes from the classpath; the tray icon uses the same image.
            stage.getIcons().add(new Image("/images/ic_launcher.png"));
            stage.resizableProperty().setValue(Boolean.FALSE);
            stage.initStyle(StageStyle.DECORATED);
            addScreen(name, stage, myScreenControler);
            return true;
        } catch(IOException e){
            logger.e(getClass().getSimpleName(), e);
            return false;
        }
    }
 
    public boolean setScreen(String name){
        // Shows, focuses and raises the window, then redraws its controller. For example,
        // setScreen(SETTING_SCREEN) makes FXMLSettings bring its panels in line with the database.
        // Returns false for a name that was never loaded or has been unloaded.
        if(stages.get(name) != null){
            stages.get(name).show();
            stages.get(name).requestFocus();
            stages.get(name).toFront();
            controllres.get(name).redraw();
            return true;
        } else {
            logger.d(ScreensController.class.getSimpleName(), "screen hasn't been loaded!\n");
            return false;
        }
    }

    /**
     * Refreshes the controller without showing the window.
     */
    public boolean redrawScreen(String name){
        if(stages.get(name) != null){
            controllres.get(name).redraw();
            return true;
        } else {
            logger.d(ScreensController.class.getSimpleName(), "screen hasn't been loaded!\n");
            return false;
        }
    }

    /**
     * Stage.close only hides the window, and the registration stays, so setScreen can show it
     * again.
     */
    public boolean closeScreen(String name){
        if(stages.get(name) != null){
            stages.get(name).close();
            return true;
        } else {
            logger.d(ScreensController.class.getSimpleName(), "screen hasn't been loaded!\n");
            return false;
        }
    }

    /**
     * Removes and closes the window. To use the name again, call loadScreen.
     */
    public boolean unloadScreen(String name){
        Stage remove = stages.remove(name);
        if(remove == null) {
            logger.d(ScreensController.class.getSimpleName(), "Screen didn't exist");
            return false;
        } else {
            remove.close();
            return true;
        }
    }

    /**
     * Drops the name but leaves the window open, and it can no longer be reached by name.
     */
    public boolean unloadScreenWithOutClosing(String name){
        Stage remove = stages.remove(name);
        if(remove == null) {
            logger.d(ScreensController.class.getSimpleName(), "Screen didn't exist");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null for an unknown name after logging it.
     */
    public Stage getScreen(String name){
        if(stages.get(name) == null)
            logger.d(ScreensController.class.getSimpleName(), "Screen didn't exist");
        return stages.get(name);
    }

    public MainScreen getController(String name){
        if(controllres.get(name) == null)
            logger.d(ScreensController.class.getSimpleName(), "Screen didn't exist");
        return controllres.get(name);
    }

    public void addSystemTray() throws InstantiationException, UnsupportedLookAndFeelException, IOException, AWTException, IllegalAccessException, ClassNotFoundException {
        // Returns at once when the platform has no tray or an icon was already added, so repeated
        // calls do nothing.
        if (!SystemTray.isSupported() || systemTrayAdded) {
            return ;
        }
        BufferedImage trayIconImage = ImageIO.read(getClass().getResource("/images/ic_launcher.png"));
        // A temporary TrayIcon reports the tray's icon width. The image is scaled to that width,
        // and height -1 keeps its aspect ratio; for example, 64x64 in a 16 px tray becomes 16x16.
        int trayIconWidth = new TrayIcon(trayIconImage).getSize().width;
        final SystemTray tray = SystemTray.getSystemTray();
        TrayIcon trayIcon = new TrayIcon(trayIconImage.getScaledInstance(trayIconWidth, -1, java.awt.Image.SCALE_SMOOTH));
        tray.add(trayIcon);
        systemTrayAdded = true;
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Mouse events arrive on the AWT thread, so setScreen is moved to the JavaFX
                // thread.
                Platform.runLater(() -> setScreen(SETTING_SCREEN));
            }
        });
        // JavaFX keeps running after its last window closes, so the app lives on in the tray until
        // systemExit.
        Platform.setImplicitExit(false);
    }

    public void startBackground() {
        if (service != null) {
            // shutdownNow interrupts running tasks and drops queued ones on the old executor, then
            // a new executor takes over.
            service.shutdownNow();
        }
        service = Executors.newSingleThreadScheduledExecutor();
        // Normal sync runs at once and then 60 s after each run ends. Complete sync first runs
        // after 3600 s and then 3600 s after each run ends. Both share one thread, so a long
        // complete sync delays the normal one.
        service.scheduleWithFixedDelay(synchronisationService, 0, REFRESH_PERIOD, TimeUnit.SECONDS);
        service.scheduleWithFixedDelay(() -> { synchronisationService.completeSync(); }, COMPLETE_REFRESH_PERIOD, COMPLETE_REFRESH_PERIOD, TimeUnit.SECONDS);
    }

    public void sync() {
        // Ignored once the executor is shut down; otherwise one sync run waits behind any queued
        // task.
        if (service != null && !service.isShutdown())
            service.submit(synchronisationService);
    }

    public void completeSync() {
        if (service != null && !service.isShutdown())
            service.submit(() -> { synchronisationService.completeSync(); });
    }

    public void systemExit() {
        // System.exit at the end stops the JVM even though the executor's non-daemon thread is
        // still alive.
        Platform.exit();
        if (SystemTray.isSupported()) {
            final SystemTray tray = SystemTray.getSystemTray();
            TrayIcon[] trayIcons = tray.getTrayIcons();
            for (TrayIcon trayIcon : trayIcons) {
                tray.remove(trayIcon);
            }
        }
        DatabaseUtils.closeSession();
        System.exit(0);
    }

    public void loadScreens() {
        // Captions are looked up in the bundle for the current locale, so loading again after a
        // locale change gives localized titles.
        loadScreen(LOGIN_SCREEN, LOGIN_SCREEN_FXML, LOGIN_CAPTION);
        loadScreen(SETTING_SCREEN, SETTING_SCREEN_FXML, SETTING_CAPTION);
    }

    public void unloadScreens() {
        unloadScreen(LOGIN_SCREEN);
        unloadScreen(SETTING_SCREEN);
    }

    public FXMLLoader getLoader(final String resource) {
        // Each call builds a new loader whose resource bundle matches the locale at the time of
        // the call.
        FXMLLoader myLoader = new FXMLLoader(getClass().getResource(resource));
        myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
        return myLoader;
    }

    public boolean isSystemTrayAdded() {
        return systemTrayAdded;
    }

    public SynchronisationService getService() {
        return synchronisationService;
    }

    public static void putDomainMemberKeys(final Integer id, DomainMemberKey[] keys) {
        // A later put for the same id replaces the earlier keys.
        domainMemberKeysMap.put(id, keys);
    }

    public static void putSharingAttributeKeys(final Integer id, SharingAttributeKey[] keys) {
        sharingAttributeKeysMap.put(id, keys);
    }

    public static DomainMemberKey[] getDomainMemberKeys(final Integer id) {
        return domainMemberKeysMap.get(id);
    }

    public static SharingAttributeKey[] getSharingAttributeKeys(final Integer id) {
        return sharingAttributeKeysMap.get(id);
    }

    public void decryptWholeTree(final Integer id) {
        // Passes the account id straight to the shared SynchronisationService.
        synchronisationService.decryptTree(id);
    }
}
