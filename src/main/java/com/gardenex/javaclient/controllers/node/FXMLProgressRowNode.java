/*
 * Controller for one transfer row: it shows an upload or download icon, the file name, a progress
 * bar with a percentage, and a size rounded down to whole binary units. The parent node and the
 * initialized flag are only stored here, for the code that owns the row.
 */
package com.gardenex.javaclient.controllers.node;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class FXMLProgressRowNode implements Initializable {

    /**
     * Binary units: each constant is 1024 times the previous one.
     */
    private static final long KB = 1024;

    private static final long MB = KB * KB;

    private static final long GB = MB * KB;

    private static final long TB = GB * KB;

    private Parent parent;

    private boolean initialized = false;

    @FXML
    ImageView img;

    @FXML
    Label filename;

    @FXML
    Label size;

    @FXML
    ProgressBar progressBar;

    @FXML
    Label progress;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Expects pgs as a fraction from 0 to 1. Sizes use integer division, so 1536 bytes shows "1
     * KB" and 1,572,864 bytes shows "1 MB".
     */
    public void initRow(boolean upload, String filename, long filesize, double pgs) {
        if (upload) {
            img.setImage(new Image("/images/tiny-upload.png"));
        } else {
            img.setImage(new Image("/images/tiny-download.png"));
        }
        this.filename.setText(filename);
        redrawProgress(pgs);

        // Size text
        if (filesize < KB) {
            size.setText(filesize + " B");
        } else if (filesize < MB) {
            size.setText(filesize / KB + " KB");
        } else if (filesize < GB) {
            size.setText(filesize / MB + " MB");
        } else if (filesize < TB) {
            size.setText(filesize / GB + " GB");
        } else {
            size.setText(filesize / TB + " TB");
        }
    }

    /**
     * Math.floor returns a double, so 0.256 shows as "25.0%".
     */
    public void redrawProgress(double progress) {
        progressBar.setProgress(progress);
        this.progress.setText(Math.floor(progress * 100) + "%");
    }

    /**
     * Root node loaded for this row, kept so the row can be found and removed from its container.
     */
    public Parent getParent() {
        return parent;
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

}
