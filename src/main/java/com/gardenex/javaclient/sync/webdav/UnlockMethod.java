package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

/**
 * Implements WebDAV UNLOCK method
 */
@Deprecated
public class UnlockMethod extends WebdavRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "UNLOCK";

    public UnlockMethod(URI uri, String lockToken) {
        super();
        setURI(uri);
        addHeader("Lock-Token", lockToken);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
