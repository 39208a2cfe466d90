package com.gardenex.javaclient.sync.webdav;

import com.gardenex.sync.webdav.WebdavMethod;

import java.net.URI;

/**
 * Implements the WebDAV PROPFIND method
 * 
 */
public class PropfindMethod extends WebdavEntityEnclosingRequestBase {

    /* default depth 1 */
    private int depth = 1;

    /* the name of this method */
    public static final String METHOD_NAME = "PROPFIND";

    public PropfindMethod() {
        super();
        addHeader("Depth", depth == WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth));

    }

    /**
     * Creates PropfindMethod with specified URI
     * 
     * @param uri
     *            - destination URI
     */
    public PropfindMethod(URI uri) {
        super();
        setURI(uri);
        addHeader("Depth", depth == WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth));
    }

    /**
     * Creates PropfindMethod with specified URI and depth
     * 
     * @param uri
     *            - destination URI
     * @param depth
     *            - the depth for this PROPFIND, use integer value >= 0 or
     *            {@link WebdavMethod#DEPTH_INFINITE} - unlimited depth
     */
    public PropfindMethod(URI uri, int depth) {
        super();
        setURI(uri);
        addHeader("Depth", depth == WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth));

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
