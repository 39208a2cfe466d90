/*
 * JavaFX entry point. It first takes a file lock under the user's .gardenex folder and calls
 * systemExit when another process already holds it. It then loads every screen and shows the first
 * one: the new-login wizard when no account is stored, otherwise the tray icon, the background
 * sync and the settings screen. The primary stage JavaFX supplies is closed, since the windows
 * come from ScreensController, and any startup failure is logged, not rethrown.
 */
package com.gardenex.javaclient;

import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class GardenexApplication extends Application {

    private final ScreensController mainContainer = ScreensController.getScreensController();
    private final DatabaseFacade dbf = DatabaseFacadeImpl.getInst();
    private static FileLock instanceLock;


    @Override
    public void start(Stage stage) {
        // Turns off the TLS SNI extension for the JSSE connections opened after this point.
        System.setProperty("jsse.enableSNIExtension", "false");
        // Runs before any screen or account is loaded, so a second copy reaches systemExit first.
        lockApp();
        try {
            mainContainer.loadScreens();
            List<EGardenexAccount> accounts = dbf.getAccounts();
            if (accounts == null || accounts.isEmpty()) {
                mainContainer.setScreen("login");
                // Closing the login window while no account exists ends the application.
                mainContainer.getScreen("login").setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent t) {
                        mainContainer.systemExit();
                    }
                });
                // The login entry is then loaded again under the same name from the wizard layout
                // with the caption.login title.
                mainContainer.unloadScreenWithOutClosing("login");
                mainContainer.loadScreen("login", "/fxml/NewLoginWizard.fxml", "caption.login");
            } else {
                mainContainer.addSystemTray();
                mainContainer.startBackground();
                mainContainer.setScreen("setting");
            }
            // The stage passed in by JavaFX is not used for any screen.
            stage.close();
        } catch (Exception e) {
            InternalLoggerImpl.getImpl().e(GardenexApplication.class.getSimpleName(), e);
        }
    }

    /**
     * Creates the config folder and lock file when they are missing, then tries a non-blocking
     * lock; tryLock returns null when another process already holds it.
     */
    private void lockApp() {
        try {
            File confFolder = new File(System.getProperty("user.home") + File.separator + ".gardenex");
            if (!confFolder.exists()) {
                confFolder.mkdirs();
            }
            File lock = new File(confFolder, "lock");
            if (!lock.exists()) {
                lock.createNewFile();
            }
            RandomAccessFile randomFile = new RandomAccessFile(lock, "rw");
            FileChannel channel = randomFile.getChannel();
            // The lock is kept for the life of the program: a lock nothing refers to is released
            // when the garbage collector closes its file.
            if ((instanceLock = channel.tryLock()) == null) {
                System.out.println("Already Running...");
                mainContainer.systemExit();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
