/*
 * Lets the user pick the local folder an account syncs into and check or uncheck remote folders
 * and files to leave out of the sync. setAccount must run first: it builds the database manager
 * and the local and remote file systems, then fills a checkbox tree from the remote listing.
 * Folders are listed lazily when expanded, except along paths that lead to a stored exclude, which
 * are listed up front so those entries show unchecked. apply later replaces every stored exclude
 * with the unchecked paths in the tree and stores the chosen folder on the account.
 */
package com.gardenex.javaclient.controllers.node;

import com.gardenex.javaclient.controllers.Dialog;
import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.db.DatabaseUtils;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.ESyncExclude;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.javaclient.sync.filesystem.LocalFileSystemImpl;
import com.gardenex.javaclient.sync.webdav.SlagridWebdavRemoteFileSystem;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.db.DatabaseManager;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.filesystem.LocalFileSystem;
import com.gardenex.sync.filesystem.RemoteFileSystem;
import com.gardenex.sync.webdav.WebdavException;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.net.ssl.SSLHandshakeException;

/**
 * FXML controller; the fields below are null until setAccount assigns them, so apply and the tree
 * code depend on it having run.
 */
public class FXMLConfigurationNode implements Initializable {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    private final ScreensController screensController = ScreensController.getScreensController();

    /**
     * Resource bundle kept from initialize, used for the chooser title and the
     * untrusted-certificate prompt.
     */
    private ResourceBundle rb;

    private EGardenexAccount account;

    /**
     * Remote file system used to list folders for the tree; it is rebuilt on each setAccount call.
     */
    private RemoteFileSystem rfs;

    private LocalFileSystem localFileSystem;

    /**
     * Held through the shared interface but cast to DatabaseManagerImpl wherever excludes are read
     * or written.
     */
    private DatabaseManager dbm;

    @FXML
    Label path;

    @FXML
    TreeView<FileMetaData> tree;

    /**
     * Rewrites the exclude set from the current tree state. Errors are logged only, and the
     * account still receives the new path, because that assignment sits after the catch.
     */
    public void apply() {
        try {
            TreeItem root = tree.getRoot();
            // Every stored exclude is deleted before the walk, so the saved set holds only what is
            // unchecked right now.
            List<ESyncExclude> excludes = ((DatabaseManagerImpl) dbm).getExcludes();
            for (ESyncExclude object : excludes) {
                ((DatabaseManagerImpl) dbm).deleteExclude(object);
            }
            // The walk starts with an empty path, so the hidden root, whose value is null, adds no
            // name of its own.
            addExcludes(root, "");
            // Delete local data if the directory was changed
            if (account.getId() != null && !path.getText().equals(LocalFileSystemImpl.getStorageDirectoryPath(account))) {
                // A new storage folder makes the old local file records useless, so they are
                // dropped. An account with no id yet has none to drop.
                DatabaseUtils.deleteFileRecordsByRootId(account.getId());
            }
        } catch (SQLException | FileSystemException ex) {
            logger.e(this.getClass().getSimpleName(), this.getClass().getName(), ex);
        }
        // Set new path to the account
        account.setStorageDirectoryPath(path.getText());
    }

    /**
     * Recursively saves the relative path of each unchecked item and skips its subtree, since
     * excluding a folder covers everything inside it. Checked or partly checked items are
     * descended into.
     */
    private void addExcludes(TreeItem<FileMetaData> treeItem, String path) throws SQLException, FileSystemException {
        FileMetaData value = treeItem.getValue();
        // Names are joined with "/" and no leading separator: root gives "", its child "docs"
        // gives "docs", and a grandchild "a.txt" gives "docs/a.txt".
        String itemPath = path
                + (path.length() == 0 ? "" : "/")
                + (value == null ? "" : value.getName());

        if (treeItem instanceof CheckBoxTreeItem) {
            CheckBoxTreeItem<FileMetaData> checkBox = (CheckBoxTreeItem<FileMetaData>) treeItem;
            // Indeterminate means some descendants are unchecked, so the walk must continue down
            // to find them.
            if (checkBox.isSelected() || checkBox.isIndeterminate()) {
                ObservableList<TreeItem<FileMetaData>> children = checkBox.getChildren();
                for (TreeItem<FileMetaData> treeChild : children) {
                    addExcludes(treeChild, itemPath);
                }
            } else {
                ((DatabaseManagerImpl) dbm).saveExclude(itemPath);
            }
        }
    }

    /**
     * Lets the user choose the storage folder. Only the label changes here; the account is updated
     * in apply.
     */
    @FXML
    private void browse(ActionEvent event) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(rb.getString("caption.browsePath"));

        // Opens in the current storage folder, but only if it exists on disk.
        File defaultDirectory = new File(LocalFileSystemImpl.getStorageDirectoryPath(account));
        if (defaultDirectory.exists()) {
            chooser.setInitialDirectory(defaultDirectory);
        }
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        File selectedDirectory = chooser.showDialog(stage);

        // A cancelled dialog returns null, which leaves the label as it was.
        if (selectedDirectory != null) {
            path.setText(selectedDirectory.getAbsolutePath());
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Order matters: the local file system and the remote file system both take the database
     * manager, and initTree needs rfs and dbm to be set. Also called again after the user agrees
     * to trust an invalid certificate.
     */
    public void setAccount(EGardenexAccount account, Window window)
            throws WebdavException, SQLException, FileSystemException {

        this.account = account;
        path.setText(LocalFileSystemImpl.getStorageDirectoryPath(account));

        DatabaseManagerImpl databaseManagerImpl = new DatabaseManagerImpl(account);
        localFileSystem = new LocalFileSystemImpl(account, databaseManagerImpl);
        dbm = databaseManagerImpl;

        // Built from the account's login data, so any account change, such as the trust flag,
        // takes effect only through a new call here.
        rfs = new SlagridWebdavRemoteFileSystem(account, account.getLoginData(),
                localFileSystem, logger, databaseManagerImpl);
        initTree(window);
    }

    /**
     * Replaces any previous tree with a fresh hidden root and loads the top level.
     */
    private void initTree(Window window) throws SQLException, FileSystemException {
        CheckBoxTreeItem root = new CheckBoxTreeItem(null);
        tree.setRoot(root);
        root.setExpanded(true);
        // The root starts checked, so top-level entries with no stored exclude are checked as
        // well.
        root.setSelected(true);
        tree.setShowRoot(false);

        // Each cell shows the entry name with its checkbox and any shared-resource overlay.
        tree.setCellFactory(treeView -> {
            return new TextFieldTreeCellImpl();
        });

        // Stored excludes are passed in so that folders on the way to them are opened right away.
        tryLoadFiles("/", root, ((DatabaseManagerImpl) dbm).getExcludes(), window);
    }

    /**
     * Lists one remote folder into treeItem. toBeLoaded holds the excludes that lie below this
     * folder; null or empty means no child is opened up front. A certificate handshake failure
     * prompts the user and then rethrows; other file system errors end in an error dialog.
     */
    private void tryLoadFiles(String filestr, CheckBoxTreeItem treeItem, List<ESyncExclude> toBeLoaded, Window window) throws FileSystemException {
        try {
            List<FileMetaData> list = rfs.list(new WebdavFileMetaData(filestr));

            for (FileMetaData fileMetaData : list) {
                // The listing includes the listed folder itself, which has an empty name.
                if (fileMetaData.getName().isEmpty()) {
                    // Skip the root folder "/"
                    continue;
                }
                // Add tree nodes
                CheckBoxTreeItem<FileMetaData> treeLeaf = new CheckBoxTreeItem(fileMetaData);

                // With null or empty input the same value is passed on, so lazy loads, which pass
                // null, never open children up front.
                List<ESyncExclude> toBeLoadedNext = toBeLoaded;

                if (toBeLoaded != null && !toBeLoaded.isEmpty()) {
                    toBeLoadedNext = new ArrayList(toBeLoaded.size());
                }
                // Cut unused paths
                if (toBeLoaded != null && toBeLoadedNext != null) {
                    for (ESyncExclude exclude : toBeLoaded) {
                        // Keeps only excludes strictly below this entry. With exclude "/a/b/c",
                        // entry "/a" keeps it and "/a/b" keeps it, "/a/bc" does not. At "/a/b/c"
                        // it is dropped, and that leaf is unchecked by the lookup below.
                        if (exclude.getFullPath().startsWith(fileMetaData.getFullPath() + "/")
                                && !exclude.getFullPath().equals(fileMetaData.getFullPath())) {
                            // Add excude to the next layer
                            toBeLoadedNext.add(exclude);
                        }
                    }
                }

                // A stored exclude for this exact path unchecks the entry; otherwise it copies the
                // parent's checked state.
                if (((DatabaseManagerImpl) dbm).getExclude(fileMetaData.getFullPath()) != null) {
                    treeLeaf.setSelected(false);
                } else if (treeItem.isSelected()) {
                    treeLeaf.setSelected(true);
                }

                treeItem.getChildren().add(treeLeaf);

                // If folder, add some fake child
                if (fileMetaData.isDirectory()) {
                    final FileMetaData dirMetaData = fileMetaData;
                    // Initialize tree with fake folders
                    final CheckBoxTreeItem<FileMetaData> internalFolderElement = new CheckBoxTreeItem(null);
                    // The placeholder gives a folder its expand arrow before its contents are
                    // fetched; it is checked so it agrees with a checked parent.
                    internalFolderElement.setSelected(true);
                    treeLeaf.getChildren().add(internalFolderElement);
                    // Add the listner that expands the real files
                    treeLeaf.addEventHandler(TreeItem.<FileMetaData>branchExpandedEvent(), new EventHandler<TreeItem.TreeModificationEvent<FileMetaData>>() {
                        // On expand the placeholder comes out. If nothing else is left, the folder
                        // was never listed, so it is listed now. Later expands find real children
                        // and do not list it again.
                        @Override
                        public void handle(TreeItem.TreeModificationEvent<FileMetaData> e) {
                            // TreeItem events bubble up to ancestors, which hold handlers of the
                            // same type; consuming the event keeps them from running too.
                            e.consume();
                            // Remove "hack" item
                            ObservableList<TreeItem<FileMetaData>> children = treeLeaf.getChildren();
                            children.remove(internalFolderElement);
                            if (children.isEmpty()) {
                                try {
                                    tryLoadFiles(dirMetaData.getFullPath() + "/", treeLeaf, null, window);
                                } catch (FileSystemException ex) {
                                    logger.e(this.getClass().getSimpleName(), FXMLConfigurationNode.class.getName(), ex);
                                }
                            }
                        }
                    });
                    // Putting the placeholder back on collapse keeps the next expand from seeing
                    // an empty child list and listing the folder a second time.
                    treeLeaf.addEventHandler(TreeItem.<FileMetaData>branchCollapsedEvent(), new EventHandler<TreeItem.TreeModificationEvent<FileMetaData>>() {
                        @Override
                        public void handle(TreeItem.TreeModificationEvent<FileMetaData> e) {
                            e.consume();
                            // Add "hack" item back
                            ObservableList<TreeItem<FileMetaData>> children = treeLeaf.getChildren();
                            children.add(internalFolderElement);
                        }
                    });
                }

                // Some excludes lie deeper, so this folder is listed now, and expanding it only
                // removes the placeholder because real children are already present.
                if (toBeLoadedNext != null && !toBeLoadedNext.isEmpty()) {
                    // Second iteration [exclusions]
                    tryLoadFiles(fileMetaData.getFullPath() + "/", treeLeaf, toBeLoadedNext, window);
                    treeLeaf.setExpanded(true);
                }
            }

            // Debug trace naming the account once a folder has been listed.
            logger.d(FXMLConfigurationNode.class.getSimpleName(),
                    String.format("Account %s@%s", account.getLogin(), account.getDomain()));

        } catch (FileSystemException e) {
            // Only OTHER codes are checked for a certificate problem. Any other OTHER cause goes
            // to the error dialog without being logged, while different codes are logged first.
            if (e.getCode() == FileSystemExceptionCode.OTHER) {
                // The handshake failure is expected three causes deep in the chain.
                if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getCause() instanceof SSLHandshakeException) {
                    Dialog.showConformation(window,
                            MessageFormat.format(rb.getString("confirm.untrastedSSL"), account.getDomain()),
                            new Dialog.ConformationCallback() {

                        @Override
                        public void onCancel() {
                            // Declining trust exits the application when there is no tray icon;
                            // otherwise it only hides this window.
                            ScreensController screensController = ScreensController.getScreensController();
                            if (!screensController.isSystemTrayAdded()) {
                                screensController.systemExit();
                            } else {
                                window.hide();
                            }
                        }

                        @Override
                        public void onConfirm() {
                            try {
                                // Accepting stores the trust flag, saves the account, redraws the
                                // "setting" screen and rebuilds everything through setAccount, so
                                // the remote file system picks up the flag.
                                FXMLConfigurationNode.this.account.setTrustInvalidCertificates(Boolean.TRUE);
                                DatabaseFacadeImpl.getInst().updateAccount(account);
                                screensController.redrawScreen("setting");
                                try {
                                    FXMLConfigurationNode.this.setAccount(account, window);
                                } catch (WebdavException | SQLException | FileSystemException ex) {
                                    logger.e(this.getClass().getSimpleName(), new RuntimeException(ex));
                                }
                            } catch (Exception ex) {
                                logger.e(this.getClass().getSimpleName(), FXMLConfigurationNode.class.getName(), ex);
                            }
                        }
                    });
                    // Rethrown after the prompt is set up, so the general error dialog below is
                    // not shown for this case.
                    throw e;
                }
            }  else {
                logger.e(this.getClass().getSimpleName(), FXMLConfigurationNode.class.getName(), e);
            }
            Dialog.showFileSystemException(e, account, window);
        } catch (SQLException e) {
            // Database errors from the exclude lookup are logged only; entries added before the
            // failure stay in the tree.
            logger.e(this.getClass().getSimpleName(), FXMLConfigurationNode.class.getName(), e);
        }
    }

    /**
     * Checkbox cell that shows the entry name and overlays a share icon on the checkbox.
     */
    private final class TextFieldTreeCellImpl extends CheckBoxTreeCell<FileMetaData> {

        /**
         * Default constructor
         */
        public TextFieldTreeCellImpl() {
            // The converter supplies the label text from the item's name.
            super.setConverter(new StringConverter<TreeItem<FileMetaData>>() {
                @Override
                public String toString(TreeItem<FileMetaData> t) {
                    return t.getValue().getName();
                }

                @Override
                public TreeItem<FileMetaData> fromString(String string) {
                    // Cells are never edited, so converting text back is not supported.
                    throw new UnsupportedOperationException("Unsupported");
                }
            });
        }

        @Override
        public void updateItem(FileMetaData item, boolean empty) {
            // The parent sets the checkbox graphic first; the overlay below wraps it.
            super.updateItem(item, empty);
            Node graphic = getGraphic();
            if (graphic != null && item != null) {
                ImageView imageView = null;
                // A null share state leaves the plain checkbox.
                if (item.getSharedResource() != null) {
                    switch (item.getSharedResource()) {
                        case IN:
                            imageView = new ImageView(new Image("/images/icon_overlay_sharein_10.png"));
                            break;

                        case OUT:
                            imageView = new ImageView(new Image("/images/icon_overlay_shareout_10.png"));
                            break;

                        case PARTLY:
                            imageView = new ImageView(new Image("/images/icon_overlay_shared_10.png"));
                            break;

                        // Share states other than the three listed get no overlay.
                        default:
                            break;
                    }
                }

                // A fresh Pane is built on each update, holding the checkbox and the icon.
                if (imageView != null) {
                    Pane pane = new Pane();
                    pane.getChildren().add(graphic);
                    graphic.layoutXProperty().set(0);
                    graphic.layoutYProperty().set(0);
                    // The icon sits 15 px right and 10 px down from the checkbox's top-left
                    // corner, over its lower-right corner.
                    imageView.layoutXProperty().set(15);
                    imageView.layoutYProperty().set(10);
                    pane.getChildren().add(imageView);
                    setGraphic(pane);
                }
            }
        }
    }

}
