/*
 * String constants for WebDAV requests: the DAV and application XML namespaces with their
 * prefixes, the context path, the infinite depth value, and the XML content type with its charset.
 */
package com.gardenex.sync.webdav;

/**
 * A class containing literals for WebDAV methods.
 */
public class WebdavMethod {

	public static final String DAV_NAMESPACE = "DAV:";
	public static final String SLAGRID_NAMESPACE = "http://gardenex.com/";
	
	public static final String WEBDAV_CONTEXT = "/webdav";
	
	public static final String INFINITE = "infinity";

	public static final String CONTENT_TYPE = "application/xml";
	public static final String CHARSET = "utf-8";

	public static final String DAV_NAMESPACE_PREFIX = "D:";
	public static final String SLAGRID_NAMESPACE_PREFIX = "S:";

	public static int DEPTH_INFINITE = -1;
}
