/*
 * Holds one authentication response: a status, a summary text, a validity date, the features the
 * server supports, and arrays of domain member and sharing keys. It has plain getters and setters
 * that store and return the given objects and arrays as they are.
 */
package com.gardenex.sync.webdav;

import java.util.Date;

/**
 * DTO holding the state of a client, as received from Slagrid.
 */
public class SlagridAuthState {
	private String summary;
	private AuthResult status;
	/**
	 * Date up to which this state applies, as received. Nothing here compares it with the current
	 * time.
	 */
	private Date validTill;

	/**
	 * Feature list in the form the FeatureSet(Feature[]) constructor takes.
	 */
	private Feature[] supported;
	/**
	 * Key arrays stay null until their setters are called.
	 */
	private DomainMemberKey[] domainMemberKeys;
	private SharingAttributeKey[] sharingAttributeKeys;

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	
	public AuthResult getStatus() {
		return status;
	}
	
	public void setStatus(AuthResult status) {
		this.status = status;
	}

	public Date getValidTill() {
		return validTill;
	}

	public void setValidTill(Date validTill) {
		this.validTill = validTill;
	}

	public Feature[] getSupported() {
		return supported;
	}

	public void setSupported(Feature[] supported) {
		this.supported = supported;
	}

    public void setDomainMemberKeys(DomainMemberKey[] domainMemberKeys) {
        this.domainMemberKeys = domainMemberKeys;
    }

    public DomainMemberKey[] getDomainMemberKeys() {
        return domainMemberKeys;
    }

    public void setSharingAttributeKeys(SharingAttributeKey[] sharingAttributeKeys) {
        this.sharingAttributeKeys = sharingAttributeKeys;
    }

    public SharingAttributeKey[] getSharingAttributeKeys() {
        return sharingAttributeKeys;
    }
}
