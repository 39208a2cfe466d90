/*
 * Maps one row of the syncExclude table: a generated id, the owning account joined through
 * accountId, and a full path that may not be null. The remote file system drops that path and
 * every path below it.
 */
package com.gardenex.javaclient.dto.sync;

import com.gardenex.javaclient.dto.EGardenexAccount;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A path of an account that is kept out of sync, with everything below it.
 */
@Entity
@Table(name = "syncExclude")
public class ESyncExclude implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "accountId")
    private EGardenexAccount account;

    /**
     * Compared exactly as stored, and the check adds its own "/": an exclude stored as "/a/"
     * matches neither "/a" nor "/a/b".
     */
    @Column(nullable = false)
    private String fullPath;

    public ESyncExclude() {
    }

    public ESyncExclude(EGardenexAccount account, String fullPath) {
        this.account = account;
        this.fullPath = fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }
}
