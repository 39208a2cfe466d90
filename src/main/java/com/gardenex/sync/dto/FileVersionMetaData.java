/*
 * Read-only description of one stored version of a file: name, size, creation date, creator and
 * comment.
 */
package com.gardenex.sync.dto;

import java.util.Date;

public interface FileVersionMetaData {
    public String getVersionName();

    public Long getContentLength();

    public Date getCreationDate();

    public String getCreatorDisplayName();

    public String getComment();
}
