/*
 * Builds a LOCK request for a URI; it sets no headers or body itself, so any lock details must be
 * added by the caller.
 */
package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Implements WebDAV LOCK method
 */
@Deprecated
public class LockMethod extends HttpEntityEnclosingRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "LOCK";

    public LockMethod(URI uri) {
        super();
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
