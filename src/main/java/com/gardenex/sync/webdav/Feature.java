/*
 * Features of the server API. Each carries the minimum API version from which the server's support
 * list is consulted, plus a default answer used for older API versions.
 */
package com.gardenex.sync.webdav;

public enum Feature {
    /**
     * THIRD_PARTY is the only feature treated as supported by default below API version 3.
     */
    SHARING(0, false), SHARING_EXTERNAL(0, false), SYNC(0, false), HISTORY(0, false), SEARCH(0, false), SMARTOFFICE(3, false), THIRD_PARTY(3, true), ENCRYPTION(3, false);

    private int apiVersion;
    private boolean defValue;

    private Feature(int apiVersion, boolean defValue) {
        this.apiVersion = apiVersion;
        this.defValue = defValue;
    }

    public int getApiVersion() {
        return apiVersion;
    }
    
    public boolean defValue(){
    	return defValue;
    }

}
