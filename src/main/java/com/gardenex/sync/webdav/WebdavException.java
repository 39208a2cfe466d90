/*
 * Wraps another exception as its cause. It extends Throwable directly, so catch blocks for
 * Exception do not catch it.
 */
package com.gardenex.sync.webdav;

public class WebdavException extends Throwable{

	public WebdavException(Exception e) {
		super(e);
	}

}
