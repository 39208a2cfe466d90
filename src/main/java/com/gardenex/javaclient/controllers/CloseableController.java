package com.gardenex.javaclient.controllers;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Base of the controllers whose buttons close their own window.
 */
public class CloseableController {

    /**
     * Closes the window that holds the source of the event.
     */
    protected void closeStage(ActionEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }
}
