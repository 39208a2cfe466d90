package com.gardenex.javaclient.sync.webdav;

import com.gardenex.sync.webdav.WebdavMethod;

import java.net.URI;

/**
 * Implements the WebDAV PROPPATCH method
 * 
 */
public class ProppatchMethod extends WebdavEntityEnclosingRequestBase {

    /* default depth 1 */
    private int depth = 1;

    /* the name of this method */
    public static final String METHOD_NAME = "PROPPATCH";

    public ProppatchMethod() {
        super();
        addHeader("Depth", depth == WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth));

    }

    /**
     * Creates ProppatchMethod with specified URI
     * 
     * @param uri
     *            - destination URI
     */
    public ProppatchMethod(URI uri) {
        super();
        setURI(uri);
        addHeader("Depth", depth == WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth));
    }

    /**
     * Creates ProppatchMethod with specified URI and depth
     * 
     * @param uri
     *            - destination URI
     * @param depth
     *            - the depth for this PROPPATCH, sent as its integer value
     */
    public ProppatchMethod(URI uri, int depth) {
        super();
        setURI(uri);
        addHeader("Depth", String.valueOf(depth));

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.http.client.methods.HttpRequestBase#getMethod()
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
