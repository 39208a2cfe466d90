/*
 * Static helpers that show styled JavaFX alerts and turn sync errors into localized messages from
 * the bundle.Gardenex bundle for the current AppLocale. showFileSystemException walks an
 * exception's cause chain for a FileSystemException code. For most codes it then disables sync for
 * the account, saves it when it has a database id, redraws the settings screen and shows the
 * matching warning. An SSL handshake failure instead asks, through showConformation and a
 * ConformationCallback, whether to trust the server's certificate.
 */
package com.gardenex.javaclient.controllers;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.impl.execchain.RequestAbortedException;

/**
 * The static class for exceptions displaying .
 */
public class Dialog {

    private static final InternalLogger logger = InternalLoggerImpl.getImpl();



    /**
     * Blocks until the user answers, then calls exactly one callback method: onConfirm for Yes,
     * onCancel otherwise.
     */
    public static void showConformation(Window owner, String text, final ConformationCallback callback) {
        final ResourceBundle rb = ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale());
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType buttonTypeYes = new ButtonType(rb.getString("btn.yes"));
        ButtonType buttonTypeCancel = new ButtonType(rb.getString("btn.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeCancel);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(420, 120);
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(Dialog.class.getResource("/styles/Styles.css").toExternalForm());

        Optional<ButtonType> result = alert.showAndWait();

        // Closing the alert yields the CANCEL_CLOSE button, so the result is present and is
        // treated as cancel.
        if (result.get() == buttonTypeYes) {
            callback.onConfirm();
        } else {
            callback.onCancel();
        }
    }

    /**
     * Blocking warning with the app stylesheet and no header; its title is fixed English text, not
     * taken from the bundle.
     */
    public static void showWarning(Window owner, String text) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(Dialog.class.getResource("/styles/Styles.css").toExternalForm());
        alert.setTitle("Warning Dialog");
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.showAndWait();
    }

    /**
     * Shows current account exception message and disable synchronization for current profile .
     */
    public static void showFileSystemException(Exception exception, final EGardenexAccount account, final Window owner) {
        final ResourceBundle rb = ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale());
        // code stays null unless a FileSystemException appears in the chain; fseMessage is only
        // set for codes other than OTHER.
        FileSystemExceptionCode code = null;
        String fseMessage = null;
        boolean unknownHost = false;

        // Get information on an error
        Throwable cause = exception;
        // Walks the whole chain, so a later specific code replaces an earlier one; OTHER is taken
        // only while no code has been found yet.
        while (cause != null) {
            if (cause instanceof FileSystemException) {
                if (((FileSystemException) cause).getCode() != FileSystemExceptionCode.OTHER) {
                    code = ((FileSystemException) cause).getCode();
                    fseMessage = ((FileSystemException) cause).getMessage();
                }
                if (code == null) {
                    code = FileSystemExceptionCode.OTHER;
                    // Only the direct cause of the OTHER-coded exception is checked for an unknown
                    // host or an SSL handshake failure.
                    if (cause.getCause() instanceof UnknownHostException) {
                        unknownHost = true;
                    }
                    if (cause.getCause() instanceof SSLHandshakeException) {
                        // Sync is switched off and saved before asking, so the account stays
                        // disabled if the user cancels.
                        account.setSyncEnabled(Boolean.FALSE);
                        if (account.getId() != null) {
                            try {
                                DatabaseFacadeImpl.getInst().updateAccount(account);
                                ScreensController.getScreensController().redrawScreen("setting");
                            } catch (Exception ex) {
                                logger.e(Dialog.class.getSimpleName(), Dialog.class.getName(), ex);
                            }
                        }
                        // Redrawn even for an account without an id, which was only changed in
                        // memory.
                        ScreensController.getScreensController().redrawScreen("setting");
                        // MessageFormat fills the account's domain into the localized question.
                        showConformation(owner, MessageFormat.format(rb.getString("confirm.untrastedSSL"), account.getDomain()), new ConformationCallback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                // On Yes the account trusts invalid certificates and is
                                // re-enabled. Only an account with an id is saved, redrawn and
                                // passed to removeFromSync.
                                try {
                                    account.setTrustInvalidCertificates(Boolean.TRUE);
                                    account.setSyncEnabled(Boolean.TRUE);
                                    if (account.getId() != null) {
                                        DatabaseFacadeImpl.getInst().updateAccount(account);
                                        ScreensController.getScreensController().redrawScreen("setting");
                                        ScreensController.getScreensController().getService().removeFromSync(account.getId());
                                    }
                                } catch (Exception ex) {
                                    logger.e(this.getClass().getSimpleName(), Dialog.class.getName(), ex);
                                }
                            }
                        });
                        // The SSL case ends here, skipping the rest of the chain and the code
                        // switch.
                        return;
                    }
                }
            }
            cause = cause.getCause();
        }

        if (code != null) {
            try {
                DatabaseFacade dbf = DatabaseFacadeImpl.getInst();

                // Each case except OTHER without an unknown host disables sync, saves an account
                // that has an id and redraws the settings screen. Any failure in these steps is
                // logged below.
                switch (code) {
                    case PERMISSION_DENIED: {

                        Dialog.showWarning(owner, rb.getString("confirm.permissiondenied"));
                        account.setSyncEnabled(Boolean.FALSE);
                        if (account.getId() != null) {
                            dbf.updateAccount(account);
                        }
                        ScreensController.getScreensController().redrawScreen("setting");
                        break;
                    }
                    case CHANGE_PASSWORD_REQUIRED: {

                        Dialog.showWarning(owner, rb.getString("confirm.changepass"));
                        account.setSyncEnabled(Boolean.FALSE);
                        if (account.getId() != null) {
                            dbf.updateAccount(account);
                        }
                        ScreensController.getScreensController().redrawScreen("setting");
                        break;
                    }
                    case INVALID_CREDENTIALS: {
                        // A message containing "updated" picks the needs-update warning instead of
                        // the bad-credentials one.
                        if (fseMessage.contains("updated")) {
                            Dialog.showWarning(owner, rb.getString("confirm.needupdate"));
                        } else {
                            Dialog.showWarning(owner, rb.getString("confirm.credentials"));
                        }
                        account.setSyncEnabled(Boolean.FALSE);
                        if (account.getId() != null) {
                            dbf.updateAccount(account);
                        }
                        ScreensController.getScreensController().redrawScreen("setting");
                        break;
                    }
                    case OTHER: {
                        if (unknownHost) {

                            Dialog.showWarning(owner, rb.getString("confirm.unknownHost"));
                            account.setSyncEnabled(Boolean.FALSE);
                            if (account.getId() != null) {
                                dbf.updateAccount(account);
                            }
                            ScreensController.getScreensController().redrawScreen("setting");
                        } else {
                            // Sync stays on here. Only an enabled account's entry in the settings
                            // controller is set to an error state, and nothing is done when that
                            // controller is not loaded.
                            FXMLSettings settingController = (FXMLSettings) ScreensController.getScreensController().getController("setting");
                            if (settingController != null) {
                                if (account.getSyncEnabled()) {
                                    settingController.getControllerAcc(account.getId()).setErrorState();
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ex) {
                logger.e(Dialog.class.getSimpleName(), ex);
            }
        } else if (exception.getCause() instanceof RequestAbortedException) {
            return;
        }
    }

    /**
     * Receives the answer from showConformation once the alert has closed.
     */
    public interface ConformationCallback {
        void onConfirm();

        void onCancel();
    }
}
