package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.annotation.NotThreadSafe;

/**
 * Retrieval of the content of the resource identified by the hierarchical Uri.
 */
@NotThreadSafe
public class WebdavGet extends WebdavRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "GET";

    public WebdavGet() {
    }

    public WebdavGet(final URI uri) {
        super();
        setURI(uri);
    }

    public WebdavGet(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
