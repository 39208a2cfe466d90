/*
 * Builds the metadata of one file version from a WebDAV property set, reading creation date,
 * version name, comment, creator display name and content length, each only when its property is
 * present, so absent ones stay null. Dates go through the formats shared with WebdavFileMetaData.
 */
package com.gardenex.sync.webdav;

import com.gardenex.sync.dto.FileVersionMetaData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebdavFileVersionMetaData implements FileVersionMetaData {

	private String versionName;
	private Long contentLength;
	private Date creationDate;
	private String comment;
	private String creatorDisplayName;

	public WebdavFileVersionMetaData(SlagridWebdavPropertySet set) {
		if (set.getDavProperty("creationdate") != null) {
			// The RFC 1123 format is tried first, then ISO 8601; text matching neither leaves the
			// creation date null.
			setCreationDate(parseDate(set.getDavProperty("creationdate").getTextContent(), WebdavFileMetaData.LAST_MOD_DATEFORMAT));
		}

		if (set.getDavProperty("version-name") != null) {
			setVersionName(set.getDavProperty("version-name").getTextContent());
		}

		if (set.getDavProperty("comment") != null) {
			setComment(set.getDavProperty("comment").getTextContent());
		}

		if (set.getDavProperty("creator-displayname") != null) {
			setCreatorDisplayName(set.getDavProperty("creator-displayname").getTextContent());
		}

		// An empty length is skipped and white space around it is ignored; a non-numeric value
		// throws NumberFormatException.
		if (set.getDavProperty("getcontentlength") != null && !set.getDavProperty("getcontentlength").getTextContent().trim().isEmpty()) {
			// Radix 10 matches what the one-argument Long.parseLong uses.
			setContentLength(Long.parseLong(set.getDavProperty("getcontentlength").getTextContent().trim(), 10));
		}

	}

	/**
	 * Tries firstFormatToTry, then ISO, then RFC 1123, and returns null if all fail; only
	 * ParseException is caught, so any other exception from parse reaches the caller.
	 */
	private Date parseDate(String dateText, SimpleDateFormat firstFormatToTry) {
		Date result = null;

		try {
			result = firstFormatToTry.parse(dateText);
		} catch (ParseException e) {
			// not really an error
		}

		if (result == null) {
			try {
				result = WebdavFileMetaData.CREATION_DATEFORMAT.parse(dateText);
			} catch (ParseException e) {
				// not really an error
			}
		}

		if (result == null) {
			try {
				result = WebdavFileMetaData.LAST_MOD_DATEFORMAT.parse(dateText);
			} catch (ParseException e) {
				// not really an error
			}
		}

		return result;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public Long getContentLength() {
		return contentLength;
	}

	public void setContentLength(Long contentLength) {
		this.contentLength = contentLength;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String getCreatorDisplayName() {
		return creatorDisplayName;
	}

	public void setCreatorDisplayName(String creatorDisplayName) {
		this.creatorDisplayName = creatorDisplayName;
	}

}
