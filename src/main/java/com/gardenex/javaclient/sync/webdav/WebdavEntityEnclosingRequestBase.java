package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Base of the WebDAV requests that may carry a body.
 */
public abstract class WebdavEntityEnclosingRequestBase extends HttpEntityEnclosingRequestBase implements WebdavUriRequest {

    /**
     * The URI as an RFC 3986 string, non-ASCII characters percent-encoded, as the Destination
     * header wants it.
     */
    protected static String URI2RFC3986String(URI uri) {
        return uri.toASCIIString();
    }
}
