/*
 * Shows short pop-up notices near the top-right corner of the primary screen. Each of the two
 * showWarning overloads loads its own FXML, fills the controller's label (and, for the extended
 * one, the text area) and hands the node to initDialogStage. initDialogStage opens an undecorated,
 * non-modal stage that fades out and closes itself after about five seconds. The ok handler closes
 * it earlier through CloseableController.closeStage. Because they create a Stage, the entry points
 * must run on the JavaFX application thread.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class Notification extends CloseableController implements Initializable {
    private static final InternalLogger logger = InternalLoggerImpl.getImpl();
    private String message;
    @FXML
    Label label;
    @FXML
    TextArea text;

    /**
     * A failure to load the FXML is only logged, and no window appears.
     */
    public static void showWarning(final String message) {
        try {
            FXMLLoader myLoader = new FXMLLoader(Notification.class.getResource("/fxml/notification/SimpleNotification.fxml"));
            myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
            Parent loadScreen = myLoader.load();
            // setMessage writes to the injected label, and that injection happens during load(),
            // so this call must come after it.
            final Notification myScreenControler = myLoader.getController();
            myScreenControler.setMessage(message);
            initDialogStage(loadScreen);
        } catch (IOException ex) {
            logger.e(Dialog.class.getSimpleName(), ex);
        }
    }

    /**
     * Uses the extended layout, which also shows the second string in its text area.
     */
    public static void showWarning(final String message, final String text) {
        try {
            FXMLLoader myLoader = new FXMLLoader(Notification.class.getResource("/fxml/notification/ExtendedNotification.fxml"));
            myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
            Parent loadScreen = myLoader.load();
            final Notification myScreenControler = myLoader.getController();
            myScreenControler.setMessage(message);
            myScreenControler.setText(text);
            initDialogStage(loadScreen);
        } catch (IOException ex) {
            logger.e(Dialog.class.getSimpleName(), ex);
        }
    }

    private static void initDialogStage(final Parent loadScreen) throws IOException {
        final Stage stage = new Stage();
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        // The window sits 325 px left of the right edge of the visual bounds, which leave out
        // taskbars, and 5 px below the top. For example, bounds starting at x 0 with width 1920
        // give x = 1595.
        stage.setX(primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - 325);
        stage.setY(primaryScreenBounds.getMinY() + 5);
        stage.setScene(new Scene(loadScreen));
        stage.setResizable(false);
        // initStyle and initModality must be called before the first show, or the Stage throws.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.NONE);
        stage.show();
        stage.toFront();

        // The notification stays for 4500 ms, fades for 500 ms, and then a second task closes it,
        // about 5 s in total. The timer's daemon thread ends after that task.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer thread, so the fade and the later close are
                // both moved to the JavaFX thread with runLater.
                Platform.runLater(() -> {
                    FadeTransition ft = new FadeTransition(Duration.millis(500), loadScreen);
                    ft.setFromValue(1.0);
                    ft.setToValue(0.0);
                    ft.play();
                    // The second delay equals the 500 ms fade, so the stage closes once it is
                    // fully transparent.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Platform.runLater(() -> {
                                stage.close();
                            });
                        }
                    },500);
                });
            }
        }, 4500);
    }


    @FXML
    private void ok(ActionEvent event) {
        // Closes the stage that holds the clicked button, before the timer does.
        closeStage(event);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public String getMessage() {
        return message;
    }

    /**
     * The label must already be injected, which is true only after the FXML has loaded.
     */
    public void setMessage(String message) {
        this.message = message;
        label.setText(message);
    }

    public void setText(String text) {
        // Only the extended layout has a text area, so this needs the ExtendedNotification.fxml
        // controller.
        this.text.setText(text);
    }

}
