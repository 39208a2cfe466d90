package com.gardenex.javaclient.controllers.node;

import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.filesystem.FileProgressInfo;
import com.gardenex.sync.filesystem.RemoteFileOperation;
import com.gardenex.sync.filesystem.Uploader;
import com.gardenex.sync.queue.SyncQueue;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Account panel with the state icon, the queue counts, and one progress row per file name.
 */
public class FXMLProgressPanelNode implements Initializable {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();

    /**
     * Progress rows keyed by file name. Entries are added and removed on the FX thread but read on
     * the caller's thread.
     */
    private final Map<String, FXMLProgressRowNode> addedRows = new ConcurrentHashMap<>();

    @FXML
    private AnchorPane root;

    @FXML
    private ImageView imgInProg;

    @FXML
    private ImageView imgUpToDate;

    @FXML
    private ImageView imgNotResp;

    @FXML
    private ImageView imgDisc;

    @FXML
    private Label name;

    @FXML
    private HBox updates;

    @FXML
    private VBox table;

    @FXML
    private VBox rows;

    @FXML
    private Label uploads;

    @FXML
    private Label downloads;

    @FXML
    private Label deletions;

    // <editor-fold desc="public methods">
    public void redraw(EGardenexAccount account) {
        name.setText(account.getName());
    }

    public void redrawNumbers(SyncQueue queue) {
        // The counts are hidden when nothing is queued and nothing is in progress.
        if (queue.size() + queue.calledSize() > 0) {
            updates.setVisible(true);
            uploads.setText(String.valueOf(queue.getUploads()));
            downloads.setText(String.valueOf(queue.getDownloads()));
            deletions.setText(String.valueOf(queue.getDeletions()));
        } else {
            updates.setVisible(false);
        }
    }

    public void redrawRows(SyncQueue queue) {
        // With no calls in flight, all rows are dropped. The table is shown only while rows exist.
        if (queue.calledSize() == 0) {
            rows.getChildren().clear();
            addedRows.clear();
            table.setVisible(false);
        } else if (!addedRows.isEmpty()) {
            table.setVisible(true);
        }
    }

    public void setSyncingState() {
        hideImages();
        imgInProg.setVisible(true);
    }

    public void setSyncedState() {
        hideImages();
        imgUpToDate.setVisible(true);
    }

    public void setDisabledState() {
        hideImages();
        imgNotResp.setVisible(true);
    }

    /**
     * Disconnecting drops every row and hides both the counts and the table.
     */
    public void setDisconnectedState() {
        hideImages();
        imgDisc.setVisible(true);
        addedRows.clear();
        table.setVisible(false);
        updates.setVisible(false);
        addedRows.clear();
        rows.getChildren().clear();
    }

    private void hideImages() {
        imgInProg.setVisible(false);
        imgUpToDate.setVisible(false);
        imgNotResp.setVisible(false);
        imgDisc.setVisible(false);
    }

    /**
     * Add progress row. This method sends update to GUI with runLater
     *
     * @param remoteFileOperation File operation
     * @param filename Filename
     */
    public void addProgressRow(RemoteFileOperation remoteFileOperation, String filename) {
        // A name that already has a row is ignored. The row is created later on the FX thread, so
        // until then this check does not see it; the check there does.
        if (addedRows.containsKey(filename)) {
            return;
        }

        Platform.runLater(() -> {
            if (addedRows.containsKey(filename)) {
                return;
            }
            try {
                FXMLLoader myLoader = ScreensController.getScreensController().getLoader("/fxml/node/ProgressRowNode.fxml");
                myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex"));
                Parent loadScreen = myLoader.load();
                FXMLProgressRowNode controller = myLoader.getController();
                controller.setParent(loadScreen);
                // The row starts with size 0 and progress 0 until the first update brings the real
                // values.
                controller.initRow(remoteFileOperation instanceof Uploader, filename, 0, 0.0);
                rows.getChildren().add(loadScreen);
                addedRows.put(filename, controller);
                table.setVisible(true);
            } catch (IOException ex) {
                logger.e(ex);
            }
        });
    }

    /**
     * Update progress row. This method sends update to GUI with runLater
     *
     * @param remoteFileOperation File operation
     * @param filename Filename
     * @param progressInfo Progress information
     */
    public void updateProgressRow(RemoteFileOperation remoteFileOperation, String filename, FileProgressInfo progressInfo) {
        // Updates for a name that has no row yet are dropped.
        FXMLProgressRowNode controller = addedRows.get(filename);
        if (controller != null) {
            // Progress is processed / length, for example 512 of 2048 → 0.25. An empty file is
            // complete.
            double progress = progressInfo.getContentLengthBytes() == 0 ? 1.0
                    : progressInfo.getProcessedBytes() / (double) progressInfo.getContentLengthBytes();
            if (!controller.isInitialized()) {
                // The flag is set before runLater, so later updates go to redrawProgress even
                // before this init runs.
                controller.setInitialized(true);
                Platform.runLater(()
                        -> controller.initRow(
                                remoteFileOperation instanceof Uploader,
                                filename,
                                progressInfo.getContentLengthBytes(),
                                progress
                        ));
            } else {
                Platform.runLater(()
                        -> controller.redrawProgress(progress
                        ));
            }
        }
    }

    /**
     * Remove progress row.
     *
     * @param remoteFileOperation File operation
     * @param filename Filename
     */
    public void removeProgressRow(RemoteFileOperation remoteFileOperation, String filename) {
        // The entry and its view leave on the FX thread, after a row still queued to be added. The
        // table is hidden once the last row goes.
        Platform.runLater(() -> {
            FXMLProgressRowNode controller = addedRows.remove(filename);
            if (controller != null) {
                ObservableList<Node> children = rows.getChildren();
                children.remove(controller.getParent());
                if (children.isEmpty()) {
                    table.setVisible(false);
                }
            }
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        updates.setVisible(false);
        table.setVisible(false);
    }

    public void removeFromParent() {
        // Any failure while removing is ignored.
        Pane parent = (Pane) root.getParent();
        if (parent != null) {
            try {
                parent.getChildren().remove(root);
            } catch (Exception e) {

            }
        }
    }
// </editor-fold>
}
