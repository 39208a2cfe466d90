/*
 * Checked exception carrying a FileSystemExceptionCode and its own message, which getMessage
 * returns instead of Throwable's. It can wrap another exception as OTHER, or take a code and
 * message directly. It can also be built from an authentication state, whose status picks the code
 * and a fixed message.
 */
package com.gardenex.sync.filesystem;

import com.gardenex.sync.webdav.AuthResult;
import com.gardenex.sync.webdav.SlagridAuthState;

public class FileSystemException extends Exception {

    private FileSystemExceptionCode code;
    private String message;

    /**
     * Copies the cause's message, which may be null. A null e throws NullPointerException at
     * getMessage.
     */
    public FileSystemException(Exception e) {
        super(e);
        setCode(FileSystemExceptionCode.OTHER);
        setMessage(e.getMessage());
    }


    /**
     * Accepts any code. No cause is attached.
     */
    public FileSystemException(FileSystemExceptionCode code, String message) {
        this.setCode(code);
        this.setMessage(message);
    }

    /**
     * Each status is tested in turn, and a status matched by none of the checks leaves code and
     * message null. Several statuses share INVALID_CREDENTIALS and differ only in message.
     */
    public FileSystemException(SlagridAuthState authState) {
        if(authState.getStatus() == AuthResult.AUTHENTICATION_FAILURE) {
            // A failure summary containing error_change_password_required maps to
            // CHANGE_PASSWORD_REQUIRED, and any other failure maps to INVALID_CREDENTIALS.
            if (authState.getSummary().contains("error_change_password_required")) {
                this.setCode(FileSystemExceptionCode.CHANGE_PASSWORD_REQUIRED);
                this.setMessage("Change password required");
            } else {
                this.setCode(FileSystemExceptionCode.INVALID_CREDENTIALS);
                this.setMessage("Invalid credentials");
            }
        }
        if(authState.getStatus() == AuthResult.PIN_FORCED) {
            this.setCode(FileSystemExceptionCode.PIN_FORCED);
            this.setMessage("PIN using required");
        }
        if(authState.getStatus() == AuthResult.BAD_REQUEST) {
            this.setCode(FileSystemExceptionCode.INVALID_CREDENTIALS);
            this.setMessage("Unknown auth failure");
        }
        if(authState.getStatus() == AuthResult.BLOCKED_DEVICE) {
            this.setCode(FileSystemExceptionCode.INVALID_CREDENTIALS);
            this.setMessage("Device is blocked");
        }
        if(authState.getStatus() == AuthResult.OBSOLETE_APPLICATION_VERSION) {
            this.setCode(FileSystemExceptionCode.INVALID_CREDENTIALS);
            this.setMessage("Application needs to be updated");
        }
        if(authState.getStatus() == AuthResult.PERMISSION_DENIED) {
            this.setCode(FileSystemExceptionCode.PERMISSION_DENIED);
            this.setMessage("Permission denied for this type of client");
        }
        if(authState.getStatus() == AuthResult.MAINTENANCE_MODE) {
            this.setCode(FileSystemExceptionCode.MAINTENANCE_MODE);
            this.setMessage("Domain is in maintenance mode");
        }
    }

    public FileSystemExceptionCode getCode() {
        return code;
    }

    public void setCode(FileSystemExceptionCode code) {
        this.code = code;
    }

    /**
     * Returns the stored field, so setMessage changes both what getMessage and Throwable's
     * toString report.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
