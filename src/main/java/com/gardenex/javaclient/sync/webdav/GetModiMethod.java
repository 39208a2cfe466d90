package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

/**
 * Implements the WebDAV GETMODI method
 *
 */
public class GetModiMethod  extends WebdavEntityEnclosingRequestBase {

    /** the name of this method */
    public static final String METHOD_NAME = "GETMODI";

    /**
     * Creates GetModiMethod with specified URI
     * @param uri - destination URI
     */
    public GetModiMethod(URI uri) {
        super();
        setURI(uri);

    }

    /* (non-Javadoc)
     * @see org.apache.http.client.methods.HttpRequestBase#getMethod()
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
