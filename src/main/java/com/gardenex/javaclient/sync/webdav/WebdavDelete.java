package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.annotation.NotThreadSafe;

/**
 * Deletion of the target resource identified by hierarchical URI.
 */
@NotThreadSafe
public class WebdavDelete extends WebdavRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "DELETE";

    public WebdavDelete() {
    }

    public WebdavDelete(final URI uri) {
        super();
        setURI(uri);
    }

    public WebdavDelete(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
