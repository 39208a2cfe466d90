package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Implements the WebDAV MKCOL method
 * 
 */
public class MakeCollectionMethod extends HttpEntityEnclosingRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "MKCOL";

    public MakeCollectionMethod(URI uri) {
        super();
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
