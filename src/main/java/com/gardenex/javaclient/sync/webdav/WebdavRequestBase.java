package com.gardenex.javaclient.sync.webdav;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base of the WebDAV requests that carry no body.
 */
public abstract class WebdavRequestBase extends HttpRequestBase implements WebdavUriRequest {
}
