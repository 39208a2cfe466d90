/*
 * Mutable bean that pairs a domain member code with a key string. The no-argument constructor
 * leaves both fields null. The other constructor sets them in the order given.
 */
package com.gardenex.sync.webdav;

public class DomainMemberKey {
    private String domainMemberCode;
    private String key;

    public DomainMemberKey() {
    }

    public DomainMemberKey(String domainMemberCode, String key) {
        this.domainMemberCode = domainMemberCode;
        this.key = key;
    }

    public String getDomainMemberCode() {
        return domainMemberCode;
    }

    public void setDomainMemberCode(String domainMemberCode) {
        this.domainMemberCode = domainMemberCode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
