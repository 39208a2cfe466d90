package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.annotation.NotThreadSafe;

/**
 * Upload of the content of a resource identified 
 * by hierarchical Uri.
 * 
 */
@NotThreadSafe
public class WebdavPut  extends WebdavEntityEnclosingRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "PUT";

    public WebdavPut() {
        super();
    }

    public WebdavPut(final URI uri) {
        super();
        setURI(uri);
    }

    public WebdavPut(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
