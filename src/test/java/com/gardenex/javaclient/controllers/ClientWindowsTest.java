package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.GardenexApplication;
import com.gardenex.javaclient.controllers.node.FXMLProgressPanelNode;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.javaclient.sync.filesystem.LocalFileSystemImpl;
import com.gardenex.javaclient.sync.webdav.SlagridWebdavRemoteFileSystem;
import com.gardenex.standin.StandInSyncServer;
import com.gardenex.sync.filesystem.Uploader;
import com.gardenex.sync.operation.OperationDeleteRemoteNode;
import com.gardenex.sync.operation.OperationDownloadFile;
import com.gardenex.sync.operation.OperationUploadFile;
import com.gardenex.sync.queue.SyncQueue;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

/**
 * The client's windows (jobs 2-4 and 9 of SCOPE.md), driven with TestFX through the controllers as
 * ScreensController loads them, against the stand-in server. The steps share one client, started
 * once on an empty database: the first-run wizard makes the account "alice" that the later steps
 * use. Needs a display (Xvfb) and, for the tray, a tray host (see README.md).
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientWindowsTest extends FxRobot {

    /**
     * Buttons and messages are found by their visible text, so text keys are looked up in the same
     * bundles the client loads.
     */
    static final ResourceBundle EN = ResourceBundle.getBundle("bundle.Gardenex", Locale.forLanguageTag("en"));
    static final ResourceBundle DE = ResourceBundle.getBundle("bundle.Gardenex", Locale.forLanguageTag("de"));
    /**
     * These are the same singletons the running client uses, so the test reads its live
     * controllers and database.
     */
    static final ScreensController SC = ScreensController.getScreensController();
    static final DatabaseFacade DB = DatabaseFacadeImpl.getInst();

    static Path dir;
    static Path remote;
    static StandInSyncServer server;
    static StandInSyncServer full;
    static String domain;
    static EGardenexAccount alice;

    /**
     * Passing port 0 lets each server pick a free port, which is read back with port(). English is
     * set so the texts match EN. Implicit exit is turned off so hiding every window, as step 11
     * does, does not stop the FX runtime.
     */
    @BeforeAll
    static void startClient() throws Exception {
        dir = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "client-windows");
        remote = Files.createDirectories(dir.resolve("server"));
        Files.writeString(remote.resolve("hello.txt"), "hello");
        Files.createDirectories(remote.resolve("private"));
        Files.writeString(remote.resolve("private/p.txt"), "p");
        Files.createDirectories(remote.resolve("archive"));
        Files.writeString(remote.resolve("archive/a.txt"), "a");
        // The remote tree has hello.txt at the root plus the private and archive folders, which
        // the wizard and step 4 check or uncheck.
        server = StandInSyncServer.start(0, remote, Map.of("alice", "secret", "bob", "secret", "dave", "secret", "erin", "secret"), null, null);
        full = StandInSyncServer.start(0, Files.createDirectories(dir.resolve("full")), Map.of("carol", "secret"), 10L, null);
        domain = "http://localhost:" + server.port();
        // Accounts left in the shared database from an earlier run are removed, so step 1 begins
        // with none.
        for (EGardenexAccount a : DB.getAccounts()) {
            DB.deleteAccount(a);
        }
        AppLocale.setLocale(Locale.forLanguageTag("en"));
        InternalLoggerImpl.getImpl().setEnable(true);
        FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
        FxToolkit.setupApplication(GardenexApplication.class);
    }

    /**
     * Stops the scheduled executor first, so no sync starts against servers that are about to
     * stop. It then removes the accounts on the FX thread and restores English and logging, which
     * steps 9 and 10 change and store in Preferences.
     */
    @AfterAll
    static void stopClient() throws Exception {
        ((ExecutorService) field(SC, "service")).shutdownNow();
        fx(() -> {
            for (EGardenexAccount a : DB.getAccounts()) {
                DB.deleteAccount(a);
            }
            return null;
        });
        AppLocale.setLocale(Locale.forLanguageTag("en"));
        InternalLoggerImpl.getImpl().setEnable(true);
        FxToolkit.cleanupStages();
        server.stop();
        full.stop();
    }

    /**
     * Checks, in order: a blank title and a bad login are refused; a domain and login that already
     * exist are refused; the same input passes once the duplicate is gone. It then checks that
     * Back keeps the title and that unchecking archive both stores an exclude and keeps the folder
     * out of the first sync.
     */
    @Test
    @Order(1)
    void firstRunWizardChecksTheFieldsAndFinishStartsSyncing() throws Exception {
        TextField title = lookup("#title").queryAs(TextField.class);
        Button finish = lookup(EN.getString("btn.finish")).queryButton();
        fill("", domain, "Not A Login");
        clickOn(EN.getString("btn.next"));
        assertTrue(title.getStyle().contains("red"));
        assertEquals(EN.getString("config.title.invalid"), title.getTooltip().getText());
        TextField login = lookup("#login").queryAs(TextField.class);
        assertEquals(EN.getString("config.login.invalid"), login.getTooltip().getText());
        assertTrue(finish.isDisabled(), "Next is refused");

        // Created straight in the database and removed in finally, so the duplicate check runs
        // without leaving a second account behind.
        EGardenexAccount taken = account("taken", "alice", "secret", domain);
        DB.createAccount(taken);
        try {
            fill("Alice", domain, "alice");
            clickOn(EN.getString("btn.next"));
            assertEquals(EN.getString("config.exists"), login.getTooltip().getText());
            assertTrue(finish.isDisabled(), "an existing domain and login is refused");
        } finally {
            DB.deleteAccount(taken);
        }

        // The fields still hold Alice and alice from the earlier fill, so this Next tests the same
        // input after the duplicate is gone.
        clickOn(EN.getString("btn.next"));
        assertFalse(finish.isDisabled());
        assertTrue(lookup(".tree-cell").match(hasText("private")).tryQuery().isPresent(), "the remote folders");
        clickOn(EN.getString("btn.back"));
        assertEquals("Alice", lookup("#title").queryAs(TextField.class).getText());
        clickOn(EN.getString("btn.next"));
        // the whole second step fits the window that does not resize
        assertTrue(finish.localToScene(finish.getBoundsInLocal()).getMaxY() <= finish.getScene().getHeight(), "buttons cut off");
        clickOn(lookup(".tree-cell").match(hasText("archive")).lookup(".check-box").queryAs(Node.class));
        clickOn(finish);

        waitUntil(() -> SC.getScreen(ScreensController.SETTING_SCREEN).isShowing());
        // get(0) is alice because the next lines check that exactly one account exists.
        alice = DB.getAccounts().get(0);
        assertEquals("alice", alice.getLogin());
        assertEquals(1, DB.getAccounts().size());
        assertEquals("Alice", ((Label) field(settings().getControllerAcc(alice.getId()), "title")).getText());
        assertTrue(settings().getControllerProg(alice.getId()) != null, "the progress panel");
        assertTrue(new DatabaseManagerImpl(alice).getExcludes().stream().anyMatch(e -> e.getFullPath().equals("/archive")));
        waitUntil(() -> Files.exists(storage(alice).resolve("hello.txt")) && Files.exists(storage(alice).resolve("private/p.txt")));
        // Absence cannot be waited for, so a short pause gives a late download of archive time to
        // appear before the check.
        Thread.sleep(500);
        assertFalse(Files.exists(storage(alice).resolve("archive")), "the unchecked folder is left out");
        // from here on only the steps start syncs, so none of them is disturbed by the periodic one
        Field service = ScreensController.class.getDeclaredField("service");
        service.setAccessible(true);
        ((ExecutorService) service.get(SC)).shutdownNow();
        // A new, empty executor is put in, so the field never holds one that has been shut down.
        service.set(SC, Executors.newSingleThreadScheduledExecutor());
    }

    /**
     * Two clicks toggle the account off and back on. After each click, both the stored sync flag
     * and the disconnected image are checked.
     */
    @Test
    @Order(2)
    void connectionButtonDisconnectsAndConnects() throws Exception {
        Object panel = settings().getControllerAcc(alice.getId());
        clickOn((Node) field(panel, "connection"));
        assertFalse(DB.getAccountById(alice.getId()).getSyncEnabled());
        assertTrue(((Node) field(settings().getControllerAcc(alice.getId()), "syncImgDisconnected")).isVisible());
        clickOn((Node) field(panel, "connection"));
        assertTrue(DB.getAccountById(alice.getId()).getSyncEnabled());
        assertFalse(((Node) field(settings().getControllerAcc(alice.getId()), "syncImgDisconnected")).isVisible());
    }

    @Test
    @Order(3)
    void editSavesTheNewTitle() throws Exception {
        clickOn(from(panel(alice)).lookup(EN.getString("panel.btn.edit")).queryButton());
        // Matched by type because the account panels have labels with the same id.
        TextField title = lookup("#title").match(n -> n instanceof TextField).query();
        interact(() -> title.setText("Renamed"));
        clickOn(EN.getString("btn.save"));
        assertEquals("Renamed", DB.getAccountById(alice.getId()).getName());
        assertEquals("Renamed", ((Label) field(settings().getControllerAcc(alice.getId()), "title")).getText());
    }

    /**
     * Unchecking private under Manage stores an exclude, while archive's exclude from the wizard
     * stays. New remote files then show that only the non-excluded one downloads. Finally the
     * storage folder is changed and the download into the new folder is awaited.
     */
    @Test
    @Order(4)
    void uncheckedFolderIsExcludedAndKeptOutOfTheSync() throws Exception {
        clickOn(from(panel(alice)).lookup(EN.getString("panel.btn.manage")).queryButton());
        Node cell = lookup(".tree-cell").match(hasText("private")).query();
        clickOn(from(cell).lookup(".check-box").queryAs(Node.class));
        clickOn(EN.getString("btn.apply"));
        assertTrue(new DatabaseManagerImpl(alice).getExcludes().stream().anyMatch(e -> e.getFullPath().equals("/private")));
        // the folder unchecked in the wizard showed unchecked and stays excluded
        assertTrue(new DatabaseManagerImpl(alice).getExcludes().stream().anyMatch(e -> e.getFullPath().equals("/archive")));

        Files.writeString(remote.resolve("private/late.txt"), "excluded");
        Files.writeString(remote.resolve("zz-late.txt"), "synced");
        // Starts a sync directly, since step 1 replaced the periodic one.
        SC.completeSync();
        waitUntil(() -> Files.exists(storage(alice).resolve("zz-late.txt")));
        Thread.sleep(500);
        assertFalse(Files.exists(storage(alice).resolve("private/late.txt")));

        // another storage folder, chosen after the settings were saved once already
        Path moved = Files.createDirectories(dir.resolve("moved"));
        clickOn(from(panel(alice)).lookup(EN.getString("panel.btn.manage")).queryButton());
        Label path = from(lookup(".tree-view").query().getScene().getRoot()).lookup("#path").query();
        interact(() -> path.setText(moved.toString()));
        clickOn(EN.getString("btn.apply"));
        waitUntil(() -> Files.exists(moved.resolve("hello.txt")));
        // Reloaded because the old object still holds the previous storage path that storage()
        // reads.
        alice = DB.getAccountById(alice.getId());
    }

    /**
     * The remote file system is built by hand for erin, so the test controls when the transfer is
     * created and when it runs. The queue is filled with 1 upload, 2 downloads and 1 deletion, and
     * redrawNumbers must show 1, 2 and 1.
     */
    @Test
    @Order(5)
    void transferShowsItsRowAndTheQueueItsCounts() throws Throwable {
        // a disconnected account: no sync of its own tidies the rows away while the test looks
        EGardenexAccount erin = account("Erin", "erin", "secret", domain);
        erin.setSyncEnabled(false);
        add(erin);
        FXMLProgressPanelNode progress = settings().getControllerProg(erin.getId());
        try {
            DatabaseManagerImpl dbm = new DatabaseManagerImpl(erin);
            SlagridWebdavRemoteFileSystem rfs = new SlagridWebdavRemoteFileSystem(erin, erin.getLoginData(),
                    new LocalFileSystemImpl(erin, dbm), InternalLoggerImpl.getImpl(), dbm);
            VBox rows = field(progress, "rows");
            // The row must already exist once the uploader is made, before call() moves any bytes.
            Uploader upload = rfs.getUploader(Files.writeString(dir.resolve("row.txt"), "moving").toString(), "/");
            WaitForAsyncUtils.waitForFxEvents();
            assertTrue(from(rows).lookup("row.txt").tryQuery().isPresent(), "the row of the waiting transfer");
            upload.call();
            WaitForAsyncUtils.waitForFxEvents();
            assertTrue(rows.getChildren().isEmpty(), "the row goes when the transfer ends");
            assertEquals("moving", Files.readString(remote.resolve("row.txt")));

            SyncQueue queue = new SyncQueue();
            queue.offer(new OperationUploadFile(WebdavFileMetaData.buildMetaFile("/u.txt"), null, null, queue, null));
            queue.offer(new OperationDownloadFile(WebdavFileMetaData.buildMetaFile("/d1.txt"), null, null, queue, null));
            queue.offer(new OperationDownloadFile(WebdavFileMetaData.buildMetaFile("/d2.txt"), null, null, queue, null));
            queue.offer(new OperationDeleteRemoteNode(WebdavFileMetaData.buildMetaFile("/x.txt"), null, null));
            // Runs on the FX thread because the counters are labels in a live scene.
            interact(() -> progress.redrawNumbers(queue));
            assertTrue(((HBox) field(progress, "updates")).isVisible());
            assertEquals("1", ((Label) field(progress, "uploads")).getText());
            assertEquals("2", ((Label) field(progress, "downloads")).getText());
            assertEquals("1", ((Label) field(progress, "deletions")).getText());
        } finally {
            delete(erin);
        }
    }

    /**
     * big.txt is written to carol's storage before the account exists, so her first sync tries to
     * upload it to the second server. The step passes once the storage error text appears anywhere
     * in the scene.
     */
    @Test
    @Order(6)
    void failedUploadRaisesANotification() throws Exception {
        EGardenexAccount carol = account("Carol", "carol", "secret", "http://localhost:" + full.port());
        Files.writeString(Files.createDirectories(Path.of(carol.getStorageDirectoryPath())).resolve("big.txt"), "more than ten bytes");
        add(carol);
        try {
            SC.sync();
            waitUntil(() -> lookup(EN.getString("error.storage")).tryQuery().isPresent());
        } finally {
            delete(carol);
        }
    }

    /**
     * Opening Manage with the wrong password shows the credentials warning, and confirming it must
     * switch the account's sync off.
     */
    @Test
    @Order(7)
    void invalidCredentialsDialogDisconnectsTheAccount() throws Exception {
        EGardenexAccount dave = account("Dave", "dave", "wrong", domain);
        add(dave);
        try {
            clickOn(from(panel(dave)).lookup(EN.getString("panel.btn.manage")).queryButton());
            waitUntil(() -> lookup(EN.getString("confirm.credentials")).tryQuery().isPresent());
            clickOk();
            waitUntil(() -> !DB.getAccountById(dave.getId()).getSyncEnabled());
        } finally {
            // Any configuration window still open is hidden by its title, so later lookups of
            // #title or #login cannot find its fields.
            interact(() -> listWindows().stream().filter(w -> w instanceof Stage
                    && EN.getString("caption.configuration").equals(((Stage) w).getTitle())).toList().forEach(Window::hide));
            delete(dave);
        }
    }

    /**
     * Deleting bob asks first, then removes both his record and his panel. Deleting alice, the
     * last account, shows a different warning, and after OK one account remains.
     */
    @Test
    @Order(8)
    void deleteAsksFirstAndKeepsTheLastAccount() throws Exception {
        EGardenexAccount bob = account("Bob", "bob", "secret", domain);
        add(bob);
        Node bobPanel = panel(bob);
        clickOn(from(bobPanel).lookup(EN.getString("panel.btn.delete")).queryButton());
        waitUntil(() -> lookup(EN.getString("confirm.deleteConnection")).tryQuery().isPresent());
        clickOn(EN.getString("btn.yes"));
        assertTrue(DB.getAccounts().stream().noneMatch(a -> a.getId().equals(bob.getId())));
        // A null parent means the panel was taken out of the scene graph.
        assertNull(bobPanel.getParent());

        clickOn(from(panel(alice)).lookup(EN.getString("panel.btn.delete")).queryButton());
        waitUntil(() -> lookup(EN.getString("confirm.deleteLast")).tryQuery().isPresent());
        clickOk();
        assertEquals(1, DB.getAccounts().size());
    }

    /**
     * The first assertion ensures the bundles really differ, so a switch that did nothing would
     * fail. The way back is chosen with DE texts because the window is German by then.
     */
    @Test
    @Order(9)
    void languageSwitchShowsGermanAndIsRemembered() throws Exception {
        Preferences prefs = Preferences.userRoot().node(AppLocale.class.getName());
        assertNotEquals(EN.getString("caption.setting"), DE.getString("caption.setting"));
        chooseLanguage(EN, "de");
        assertEquals("de", prefs.get("LOCALE", null));
        assertEquals(DE.getString("caption.setting"), SC.getScreen(ScreensController.SETTING_SCREEN).getTitle());
        assertTrue(lookup(DE.getString("settings.tab.accounts")).tryQuery().isPresent());
        assertTrue(panel(alice).isVisible(), "the reloaded window has the account's panel");
        chooseLanguage(DE, "en");
        assertEquals("en", prefs.get("LOCALE", null));
        assertEquals(EN.getString("caption.setting"), SC.getScreen(ScreensController.SETTING_SCREEN).getTitle());
    }

    /**
     * The default passed to getBoolean is the opposite of the expected value, so a key that was
     * never written fails the check. The step ends on the accounts tab that later steps expect.
     */
    @Test
    @Order(10)
    void logBoxIsRemembered() throws Exception {
        Preferences prefs = Preferences.userRoot().node(InternalLoggerImpl.class.getName());
        clickOn(EN.getString("settings.tab.settings"));
        clickOn("#loggerEnabled");
        assertFalse(prefs.getBoolean("ENABLE_PREFS", true));
        assertFalse(InternalLoggerImpl.getImpl().isEnable());
        clickOn("#loggerEnabled");
        assertTrue(prefs.getBoolean("ENABLE_PREFS", false));
        clickOn(EN.getString("settings.tab.accounts"));
    }

    /**
     * The settings window is hidden and exactly one tray icon must exist. The click is sent
     * straight to that icon's listeners instead of through the desktop tray.
     */
    @Test
    @Order(11)
    void trayClickOpensTheSettings() throws Exception {
        Stage settings = SC.getScreen(ScreensController.SETTING_SCREEN);
        interact(settings::hide);
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        // Arguments: a dummy source, a click at x 1 and y 1, one click, no modifiers, not a pop-up
        // trigger, left button.
        MouseEvent click = new MouseEvent(new java.awt.Label(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1);
        for (MouseListener listener : icons[0].getMouseListeners()) {
            listener.mouseClicked(click);
        }
        waitUntil(settings::isShowing);
    }

    /**
     * An unreachable domain in the wizard must show the unknown-host warning. Cancelling
     * afterwards must leave the account count at one.
     */
    @Test
    @Order(12)
    void wizardWithAnUnknownServerSaysSo() throws Exception {
        // the settings window that the tray step showed again
        waitUntil(() -> lookup(EN.getString("settings.btn.add")).match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        clickOn(EN.getString("settings.btn.add"));
        waitUntil(() -> lookup("#password").tryQuery().isPresent());
        fill("Nowhere", "http://nohost.invalid", "alice");
        clickOn(EN.getString("btn.next"));
        waitUntil(() -> lookup(EN.getString("confirm.unknownHost")).tryQuery().isPresent());
        clickOk();
        clickOn(EN.getString("btn.cancel"));
        assertEquals(1, DB.getAccounts().size());
    }

    /**
     * A sync of an account on an unreachable host shows the same warning. Confirming it
     * disconnects the account, and its panel then shows the connect image.
     */
    @Test
    @Order(13)
    void runningSyncDialogDisconnectsAndTheButtonShowsConnect() throws Exception {
        EGardenexAccount ghost = account("Ghost", "ghost", "secret", "http://nohost.invalid");
        add(ghost);
        try {
            SC.sync();
            waitUntil(() -> lookup(EN.getString("confirm.unknownHost")).tryQuery().isPresent());
            clickOk();
            waitUntil(() -> !DB.getAccountById(ghost.getId()).getSyncEnabled());
            Object panel = settings().getControllerAcc(ghost.getId());
            assertTrue(((Node) field(panel, "connectionImgCon2")).isVisible(), "the button offers to connect");
        } finally {
            delete(ghost);
        }
    }

    /**
     * Opening the log folder and then switching tabs must finish within 60 seconds. The selected
     * tab is read on the FX thread, so that read only returns once the FX thread has handled the
     * clicks.
     */
    @Test
    @Order(14)
    @Timeout(60)
    void openLogFolderLeavesTheWindowAnswering() throws Exception {
        clickOn(EN.getString("settings.tab.settings"));
        clickOn(EN.getString("settings.btn.openLogFolder"));
        clickOn(EN.getString("settings.tab.accounts"));
        TabPane tabs = lookup(".tab-pane").queryAs(TabPane.class);
        assertEquals(EN.getString("settings.tab.accounts"), fx(() -> tabs.getSelectionModel().getSelectedItem().getText()));
    }

    /**
     * The password is always "secret", so a wrong password can only come from account(), as in
     * step 7.
     */
    private void fill(String title, String server, String login) {
        interact(() -> {
            // the account panels have labels of the same ids
            lookup("#title").match(n -> n instanceof TextField).queryAs(TextField.class).setText(title);
            lookup("#domain").match(n -> n instanceof TextField).queryAs(TextField.class).setText(server);
            lookup("#login").queryAs(TextField.class).setText(login);
            lookup("#password").queryAs(PasswordField.class).setText("secret");
        });
    }

    /**
     * shown must match the window's current language, because both buttons are found by their
     * text.
     */
    private void chooseLanguage(ResourceBundle shown, String tag) throws Exception {
        clickOn(shown.getString("settings.tab.settings"));
        // picked through the box's own selection: a click into its pop-up list is lost under Xvfb
        interact(() -> lookup("#language").queryComboBox().setValue(Locale.forLanguageTag(tag)));
        clickOn(shown.getString("settings.btn.saveLang"));
        // Waits for the FX events that follow the save to be processed.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The OK button of the open warning. */
    private void clickOk() throws TimeoutException {
        // the warning's text can show before its button is in the scene
        waitUntil(() -> lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(ButtonType.OK).getScene() != null);
        clickOn(lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(ButtonType.OK));
    }

    /**
     * Creates the account and then redraws the settings screen, so the new account's panel exists
     * once this returns.
     */
    private static void add(EGardenexAccount account) throws Exception {
        fx(() -> {
            DB.createAccount(account);
            SC.redrawScreen(ScreensController.SETTING_SCREEN);
            return null;
        });
    }

    private static void delete(EGardenexAccount account) throws Exception {
        fx(() -> {
            DB.deleteAccount(account);
            SC.redrawScreen(ScreensController.SETTING_SCREEN);
            return null;
        });
    }

    /**
     * Builds an account with sync enabled and invalid certificates not trusted. Its storage folder
     * is dir/login, so accounts with different logins never share a folder.
     */
    private static EGardenexAccount account(String title, String login, String password, String server) {
        EGardenexAccount a = new EGardenexAccount();
        a.setName(title);
        a.setLogin(login);
        a.setPassword(password);
        a.setDomain(server);
        a.setSyncEnabled(Boolean.TRUE);
        a.setTrustInvalidCertificates(Boolean.FALSE);
        a.setStorageDirectoryPath(dir.resolve(login).toString());
        return a;
    }

    private static FXMLSettings settings() {
        return (FXMLSettings) SC.getController(ScreensController.SETTING_SCREEN);
    }

    /**
     * The root node of the account's panel controller, used to scope button lookups to that one
     * panel.
     */
    private static Node panel(EGardenexAccount account) throws Exception {
        return field(settings().getControllerAcc(account.getId()), "root");
    }

    /**
     * Resolves the storage folder the way the client does, through LocalFileSystemImpl, rather
     * than reading the stored path as it is.
     */
    private static Path storage(EGardenexAccount account) {
        return Path.of(LocalFileSystemImpl.getStorageDirectoryPath(account));
    }

    /**
     * Reads a private field by name. Only fields declared on the owner's own runtime class are
     * found; getDeclaredField throws for inherited or unknown names.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * Runs call on the FX thread and waits up to 30 seconds. An exception thrown by call comes
     * back as an ExecutionException from get.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        return WaitForAsyncUtils.asyncFx(call).get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls the condition until it returns true, or throws TimeoutException after 30 seconds.
     */
    private static void waitUntil(Callable<Boolean> condition) throws TimeoutException {
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, condition);
    }
}
