package com.gardenex.javaclient.sync.webdav;

import java.net.URI;

import org.apache.http.HttpRequest;

/**
 * Extended version of the HTTP request that is capable of producing HTTP
 * request with URI.
 */
public interface WebdavUriRequest extends HttpRequest {

    /**
     * Returns the method name of this request.
     * 
     * @return the method name.
     */
    String getMethod();

    /**
     * Returns the target URI of this request.
     * 
     * @return the target URI.
     */
    URI getURI();

    /**
     * Returns {@code true} if the request was aborted, {@code false} otherwise.
     * 
     * @return {@code true} if the request was aborted, {@code false} otherwise.
     */
    boolean isAborted();

    /**
     * Aborts execution of the request.
     * 
     * @throws UnsupportedOperationException
     *             if the abort operation is not supported / cannot be
     *             implemented.
     */
    void abort() throws UnsupportedOperationException;

}
