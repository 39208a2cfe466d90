/*
 * ScreensController calls redraw whenever a registered screen is shown or refreshed.
 */
package com.gardenex.javaclient.controllers;

public interface MainScreen {
    void redraw();
}
