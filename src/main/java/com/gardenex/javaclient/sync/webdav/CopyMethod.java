package com.gardenex.javaclient.sync.webdav;

import com.gardenex.sync.webdav.WebdavMethod;

import java.net.URI;

/**
 * Implements the WebDAV COPY method
 *
 */
public class CopyMethod  extends WebdavEntityEnclosingRequestBase {

    /** the name of this method */
    public static final String METHOD_NAME = "COPY";

    /**
     * Creates CopyMethod with specified URIs and depth 0
     * @param sourceURI - source URI
     * @param destURI - destination URI
     * @param overwrite  {@code true} overwrite destination, {@code false} do not overwrite destination
     */
    public CopyMethod(URI sourceURI, URI destURI, boolean overwrite) {
        super();
        setURI(sourceURI);
        addHeader("Depth", String.valueOf(0) );
        addHeader("Destination", URI2RFC3986String(destURI) );
        addHeader("Overwrite", overwrite ? "T" : "F");

    }

    /**
     * Creates CopyMethod with specified URIs and depth
     * @param sourceURI - source URI
     * @param destURI - destination URI
     * @param overwrite  {@code true} overwrite destination, {@code false} do not overwrite destination
     * @param depth - the depth for this COPY, use integer value >= 0 or
     * {@link WebdavMethod#DEPTH_INFINITE} - unlimited depth
     */
    public CopyMethod(URI sourceURI, URI destURI, boolean overwrite,int depth) {
        super();
        setURI(sourceURI);
        addHeader("Depth", depth ==  WebdavMethod.DEPTH_INFINITE ? WebdavMethod.INFINITE : String.valueOf(depth) );
        addHeader("Destination", URI2RFC3986String(destURI) );
        addHeader("Overwrite", overwrite ? "T" : "F");

    }
    /* (non-Javadoc)
     * @see org.apache.http.client.methods.HttpRequestBase#getMethod()
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
