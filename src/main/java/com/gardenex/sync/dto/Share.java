/*
 * Settings of a single share: id, name, version, server storage path, availability window, email
 * note, external password, size quota, one-time access and encryption flags, and participants. The
 * file constructor copies the file's name and builds storagePath by prefixing the full path with
 * /webdav, as MultipleShare does for its URIs. It then starts an empty participant list. The two
 * flags are primitive booleans exposed through Boolean accessors.
 */
package com.gardenex.sync.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Share {
    private Long id;
    private String name;
    private String version;
    private String storagePath;
    /**
     * Bounds of the availability window, each null until set.
     */
    private Date availableSinceDate;
    private Date availableTillDate;
    private String emailNote;
    private String externalPassword;
    /**
     * Boxed Long that stays null unless set.
     */
    private Long quotaMaxSize;
    /**
     * Primitive defaults of false mean the Boolean getters box a value and never return null.
     */
    private boolean oneTimeAccess = false;
    private boolean enforceEncryption = false;
    private List<Participant> participants;

    /**
     * Leaves participants null, unlike the file constructor.
     */
    public Share() {
    }

    public Share(FileMetaData file) {
        this.name = file.getName();
        // Example: full path /docs/plan.odt gives /webdav/docs/plan.odt.
        this.storagePath = "/webdav" + file.getFullPath();
        this.participants = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getAvailableSinceDate() {
        return availableSinceDate;
    }

    public void setAvailableSinceDate(Date availableSinceDate) {
        this.availableSinceDate = availableSinceDate;
    }

    public Date getAvailableTillDate() {
        return availableTillDate;
    }

    public void setAvailableTillDate(Date availableTillDate) {
        this.availableTillDate = availableTillDate;
    }

    public String getEmailNote() {
        return emailNote;
    }

    public void setEmailNote(String emailNote) {
        this.emailNote = emailNote;
    }

    public String getExternalPassword() {
        return externalPassword;
    }

    public void setExternalPassword(String externalPassword) {
        this.externalPassword = externalPassword;
    }

    public Boolean getOneTimeAccess() {
        return oneTimeAccess;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setOneTimeAccess(Boolean oneTimeAccess) {
        this.oneTimeAccess = oneTimeAccess;
    }


    public List<Participant> getParticipants() {
        return participants;
    }

    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public Long getQuotaMaxSize() {
        return quotaMaxSize;
    }

    public void setQuotaMaxSize(Long quotaMaxSize) {
        this.quotaMaxSize = quotaMaxSize;
    }

    public Boolean getEnforceEncryption() {
        return enforceEncryption;
    }

    /**
     * As with setOneTimeAccess, a null argument throws NullPointerException on unboxing.
     */
    public void setEnforceEncryption(Boolean enforceEncryption) {
        this.enforceEncryption = enforceEncryption;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
