/*
 * JPA entity stored in the accounts table that holds one sync account's login, password, server
 * domain, local storage directory and server capability data, exposed to sync code through the
 * SyncAccount interface. The feature set is kept as a text column and converted through
 * FeatureSetUtil on each get and set, and supports() checks a feature against it together with the
 * stored API version. getLoginData() packs the credentials with this client's application name and
 * build number for a login request. Domain member and sharing attribute keys live only in memory
 * and are not stored with the row.
 */
package com.gardenex.javaclient.dto;

import com.gardenex.javaclient.AppVersion;
import com.gardenex.javaclient.sync.webdav.FeatureSetUtil;
import com.gardenex.sync.dto.LoginData;
import com.gardenex.sync.dto.SyncAccount;
import com.gardenex.sync.webdav.DomainMemberKey;
import com.gardenex.sync.webdav.Feature;
import com.gardenex.sync.webdav.FeatureSet;
import com.gardenex.sync.webdav.SharingAttributeKey;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "accounts")
public class EGardenexAccount implements SyncAccount, Serializable
{
	/**
	 * Application name sent in every LoginData built by getLoginData().
	 */
	private static final String APPLICATION = "java";

	public static int EMPTY = -1;
	/**
	 * Assigned by the persistence provider when the row is first saved, so it is null on a new
	 * account.
	 */
	@Id
    @GeneratedValue
    private Integer id;
	@Column(nullable = false)
	private String name;
	@Column(nullable = false)
    private String login;
	@Column(nullable = false)
    private String domain;
	@Column
    private String password;
	/**
	 * The column is non-null but the field has no default, so it must be set before the account is
	 * persisted.
	 */
	@Column(nullable = false)
	private Boolean syncEnabled;
	@Column
	private String storageDirectoryPath;
	/**
	 * Defaults to false so a new account meets the non-null column constraint without an explicit
	 * call.
	 */
	@Column(nullable = false)
	private Boolean trustInvalidCertificates = false;

	/**
	 * May be null; supports() then checks features as API version 0.
	 */
	@Column
	private Integer apiVersion;

	/**
	 * Serialized form of the FeatureSet; only getFeatureSet and setFeatureSet convert it, so read
	 * it through them rather than directly.
	 */
	@Column
	private String featureSet;

	/**
	 * Not mapped to a column, so the keys are lost whenever the account is reloaded from the
	 * database and must be set again.
	 */
	@Transient
	private DomainMemberKey[] domainMemberKeys;
	@Transient
	private SharingAttributeKey[] sharingAttributeKeys;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Boolean getSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(Boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean getTrustInvalidCertificates() {
		return trustInvalidCertificates;
	}

	public void setTrustInvalidCertificates(Boolean trustInvalidCertificates) {
		this.trustInvalidCertificates = trustInvalidCertificates;
	}

	/**
	 * Builds a new LoginData on each call from the current login and password, the fixed
	 * application name and the build number from AppVersion.
	 */
	public LoginData getLoginData() {
		LoginData loginData = new LoginData();

		loginData.setUsername(login);
		loginData.setPassword(password);
		loginData.setApplication(APPLICATION);
		loginData.setApplicationVersion(AppVersion.getBuildNo());

		return loginData;
	}

	public String getStorageDirectoryPath() {
		return storageDirectoryPath;
	}

	public void setStorageDirectoryPath(String storageDirectoryPath) {
		this.storageDirectoryPath = storageDirectoryPath;
	}

	@Override
	public Date getValidTill() {
		throw new UnsupportedOperationException("Not supported.");
	}

	@Override
	public void setValidTill(Date validTill) {
	}

	/**
	 * Every date is accepted, so the account never expires on the client side.
	 */
	@Override
	public boolean isValidAtDate(Date date) {
		return true;
	}

	/**
	 * Parses the stored string on every call, so each call returns a freshly built FeatureSet; a
	 * null column gives null.
	 */
	@Override
	public FeatureSet getFeatureSet() {
		return featureSet == null ? null : FeatureSetUtil.fromString(featureSet);
	}

	@Override
	public void setFeatureSet(FeatureSet featureSet) {
		this.featureSet = FeatureSetUtil.toString(featureSet);
	}

	@Override
	public String toString() {
		// Lists only id, name, login, domain and syncEnabled.
		return "EGardenexAccount{" + "id=" + id + ", name=" + name + ", login=" + login + ", domain=" + domain + ", syncEnabled=" + syncEnabled + '}';
	}

	@Override
	public Integer getApiVersion()
	{
		return apiVersion;
	}

	@Override
	public void setApiVersion(Integer apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	/**
	 * False when no feature set is stored; otherwise the feature is checked with apiVersion, using
	 * 0 when none is stored.
	 */
	@Override
	public boolean supports(Feature feature)
	{
		Integer apiVersion = getApiVersion();
		return getFeatureSet() != null && getFeatureSet().supports(feature, apiVersion == null ? 0 : apiVersion);
	}

	@Override
	public void setDomainMemberKeys(DomainMemberKey[] domainMemberKeys)
	{
		this.domainMemberKeys = domainMemberKeys;
	}

	@Override
	public void setSharingAttributeKeys(SharingAttributeKey[] sharingAttributeKeys)
	{
		this.sharingAttributeKeys = sharingAttributeKeys;
	}

	@Override
	public DomainMemberKey[] getDomainMemberKeys()
	{
		return domainMemberKeys;
	}

	@Override
	public SharingAttributeKey[] getSharingAttributeKeys()
	{
		return sharingAttributeKeys;
	}
}
