/*
 * Mutable bean that links a sharing code and a domain member code to a key string. The
 * three-argument constructor takes the sharing code first, then the domain member code, then the
 * key, which differs from the field order.
 */
package com.gardenex.sync.webdav;

public class SharingAttributeKey {
    private String domainMemberCode;
    private String sharingCode;
    private String key;

    public SharingAttributeKey() {
    }

    public SharingAttributeKey(String sharingCode, String domainMemberCode, String key) {
        this.sharingCode = sharingCode;
        this.domainMemberCode = domainMemberCode;
        this.key = key;
    }

    public String getDomainMemberCode() {
        return domainMemberCode;
    }

    public void setDomainMemberCode(String domainMemberCode) {
        this.domainMemberCode = domainMemberCode;
    }

    public String getSharingCode() {
        return sharingCode;
    }

    public void setSharingCode(String sharingCode) {
        this.sharingCode = sharingCode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
