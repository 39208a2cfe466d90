/*
 * Account settings that sync code reads and updates: login, domain, password, validity date, sync
 * switch, feature set and API version. It also holds key arrays for domain members and sharing
 * attributes. supports and isValidAtDate answer feature and date queries. setValidTill,
 * setFeatureSet and setApiVersion change the related state.
 */
package com.gardenex.sync.dto;

import com.gardenex.sync.webdav.DomainMemberKey;
import com.gardenex.sync.webdav.Feature;
import com.gardenex.sync.webdav.FeatureSet;
import com.gardenex.sync.webdav.SharingAttributeKey;

import java.util.Date;

public interface SyncAccount {
    String getLogin();

    String getDomain();

    String getPassword();

    Date getValidTill();

    Boolean getSyncEnabled();

    FeatureSet getFeatureSet();

    String getName();

    Boolean getTrustInvalidCertificates();

    void setValidTill(Date validTill);

    void setFeatureSet(FeatureSet featureSet);

    void setDomainMemberKeys(DomainMemberKey[] domainMemberKeys);

    void setSharingAttributeKeys(SharingAttributeKey[] sharingAttributeKeys);

    DomainMemberKey[] getDomainMemberKeys();

    SharingAttributeKey[] getSharingAttributeKeys();

    Integer getApiVersion();

    void setApiVersion(Integer apiVersion);

    boolean supports(Feature feature);

    boolean isValidAtDate(Date date);
}
