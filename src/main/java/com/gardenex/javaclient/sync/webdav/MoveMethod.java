package com.gardenex.javaclient.sync.webdav;

import com.gardenex.sync.webdav.WebdavMethod;

import java.net.URI;

/**
 * Implements the WebDAV MOVE method
 * 
 */
public class MoveMethod extends WebdavEntityEnclosingRequestBase {

    /* the name of this method */
    public static final String METHOD_NAME = "MOVE";

    /**
     * Creates MoveMethod with specified URIs and depth 0
     * 
     * @param fromURI
     *            - source URI
     * @param toURI
     *            - destination URI
     * @param overwrite
     *            {@code true} overwrite destination, {@code false} do not
     *            overwrite destination
     */
    public MoveMethod(URI fromURI, URI toURI, boolean overwrite) {
        super();
        setURI(fromURI);
        addHeader("Depth", String.valueOf(0));
        addHeader("Destination", URI2RFC3986String(toURI));
        addHeader("Overwrite", overwrite ? "T" : "F");

    }

    /**
     * Creates MoveMethod with specified URIs and depth
     * 
     * @param fromURI
     *            - source URI
     * @param toURI
     *            - destination URI
     * @param overwrite
     *            {@code true} overwrite destination, {@code false} do not
     *            overwrite destination
     * @param depth
     *            - the depth for this MOVE, use integer value >= 0 or
     *            {@link WebdavMethod#DEPTH_INFINITE} - unlimited depth
     */
    public MoveMethod(URI fromURI, URI toURI, boolean overwrite, int depth) {
        super();
        setURI(fromURI);
        addHeader("Depth", depth == WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth));
        addHeader("Destination", URI2RFC3986String(toURI));
        addHeader("Overwrite", overwrite ? "T" : "F");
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
