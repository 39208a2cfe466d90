/*
 * Holds the metadata of one remote WebDAV resource, built either from a parsed server response or
 * from a bare path. The property-set constructor maps the status text to a ModificationStatus and
 * an error flag, and reads dates, lengths, flags and quota when they are present. It then decodes
 * the href, strips the /webdav/ prefix and splits the result into path and name through
 * setFullPath. Name and path are kept apart, the path normalized to one leading '/' and no
 * trailing '/', and getFullPath joins them again. Static helpers normalize paths and build or copy
 * instances, and the two date formats are shared with WebdavFileVersionMetaData.
 */
package com.gardenex.sync.webdav;

import com.gardenex.sync.dto.AccessType;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SharedResource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WebdavFileMetaData implements FileMetaData {

	private String name;
	private String path;
	private String href;
	private String versionName;

	private Date creationDate;
	private Date lastRemoteModifiedDate;
	private Date encryptedLocalModifiedDate;
	private Date lastLocalModifiedDate;

	private Long contentLength;
	private Long enctyptedContentLength;

	private boolean directory;
	private boolean deleted = false;
	private boolean encrypted = false;

	private boolean locked = false;

	private AccessType access = null;
	private SharedResource sharedResource;

	/* <File> database object Identifier */
	private Long fileId;

	/* <FolderStats> attributes */
	private Long quotaAvailable;
	private Long quotaUsed;

	/* Error state saved in the last operation with this object. */
	private boolean error = false;

	/* Access the response status obtained with the operation where this object was created */
	private String status;

	/* Object modification status across operations (local vs remote) */
	private ModificationStatus modiStatus;

	private String encryptionCode;


	/** The dateformat that is used by WebDAV servers possibly (RFC 1123). Is not thread safe. */
	public static final SimpleDateFormat LAST_MOD_DATEFORMAT = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	static {
		// A non-lenient parser rejects text that does not fit, such as a day of 32, instead of
		// rolling it over, so parseDate moves on to the next format.
		LAST_MOD_DATEFORMAT.setLenient(false);
	}
	/** The dateformat that is used by WebDAV servers possibly (ISO8601). Is not thread safe. */
	public static final SimpleDateFormat CREATION_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		CREATION_DATEFORMAT.setLenient(false);
		// The literal Z means UTC.
		CREATION_DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static final String SEPARATOR = "/";
	/**
	 * Removed from the front of the decoded href; because of the trailing slash, a bare "/webdav"
	 * is not stripped.
	 */
	public static final String WEBDAV_PATH = "/webdav/";

	/**
	 * Leaves name and path null, so a setter or setFullPath must run before getFullPath, which
	 * calls isEmpty on both.
	 */
	public WebdavFileMetaData() {
	}

	/**
	 * For example "a/b/" normalizes to "/a/b" and is split into path "/a" and name "b".
	 */
	public WebdavFileMetaData(String directoryPath) {
		setDirectory(true);
		setFullPath(directoryPath);
	}

	/**
	 * Every property except href is read only when present, so absent ones keep the field
	 * defaults; href is read without a check and must be in the set.
	 */
	public WebdavFileMetaData(SlagridWebdavPropertySet set) {

		// Statuses are matched by substring, so a full status line such as "HTTP/1.1 404 Not
		// Found" maps to NOT_FOUND; only a 500 or an unrecognized status, such as a 403, sets
		// error.
		if (set.getDavProperty("status") != null) {
			status = set.getDavProperty("status").getTextContent();

			/* Handle 'status' */
			if (status.contains("200 OK")) {
				modiStatus = ModificationStatus.OK;
			} else if (status.contains("404 Not Found")) {
				modiStatus = ModificationStatus.NOT_FOUND;
			} else if (status.contains("410 Gone")) {
				modiStatus = ModificationStatus.GONE;
			} else if(status.contains("500 Internal Server Error")) {
				modiStatus = ModificationStatus.INTERNAL_SERVER_ERROR;
				error = true;
			} else {
				modiStatus = ModificationStatus.OTHER;
				error = true;
			}
		}

		if (set.getDavProperty("getlastmodified") != null) {
			// parseDate tries RFC 1123 first, then ISO 8601; text matching neither leaves the date
			// null.
			setRemoteLastModifiedDate(parseDate(set.getDavProperty("getlastmodified").getTextContent(), LAST_MOD_DATEFORMAT));
		}

		if (set.getSlargidProperty("encryption-code") != null) {
			setEncryptionCode(set.getSlargidProperty("encryption-code").getTextContent());
		}

		if (set.getDavProperty("version-name") != null) {
			setVersionName(set.getDavProperty("version-name").getTextContent());
		}

		// An empty length is skipped and contentLength stays null, and white space around it is
		// ignored; a non-numeric value throws NumberFormatException.
		if (set.getDavProperty("getcontentlength") != null && ! set.getDavProperty("getcontentlength").getTextContent().trim().isEmpty()) {
			setContentLength(Long.parseLong(set.getDavProperty("getcontentlength").getTextContent().trim()));
		}

		if (set.getSlargidProperty("accesslevel") != null) {
			setAccess(set.getAccessTypeProp());
		}

		if (set.getSlargidProperty("shared-resource") != null) {
			setSharedResource(set.getSharedResourceProp());
		}

		if (set.getSlargidProperty("file-deleted") != null) {
			// Only the presence of the property counts, here and for encrypted below; its text is
			// not read, so even an empty element sets the flag.
			deleted = true;
		}

		if (set.getSlargidProperty("encrypted") != null) {
			encrypted = true;
		}

		/* Avoid trying to get "resourcetype" tag when there is an server error as it not returned. */
		if (!error) {
			// A null result leaves directory at its false default, so the entry is treated as a
			// file.
			Boolean resourceTypeACollection = set.isResourceTypeACollection();

			if( resourceTypeACollection != null) {
				directory = resourceTypeACollection;
			}
		}

		/* Add the full path */
		String hrefPath = set.getDavProperty("href").getTextContent();
		// The raw href, still URL-encoded and with its /webdav/ prefix, is kept for getHref before
		// the local copy is decoded.
		href=hrefPath;
		try {
			// URLDecoder would turn a literal '+' into a space, so it is escaped first. Every JVM
			// must support UTF-8, so the catch is not reached.
			hrefPath = URLDecoder.decode(hrefPath.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// For example "/webdav/docs/a%20b.txt" decodes to "/webdav/docs/a b.txt", loses the prefix
		// to "docs/a b.txt" and normalizes to "/docs/a b.txt", giving path "/docs" and name "a
		// b.txt".
		if (hrefPath.startsWith(WEBDAV_PATH)) {
			hrefPath = hrefPath.substring(WEBDAV_PATH.length());
		}

		hrefPath = normalizePath(hrefPath);
		setFullPath(hrefPath);

		/* Set name. Default is being the last item on the hrefPath, then this is overridden with the <displayname> if one exists and the path is not the root. */
		setName(hrefPath.substring(hrefPath.lastIndexOf(SEPARATOR)+1));
		// For the root href "/webdav/", hrefPath becomes "/", so the name is empty, the path is
		// "/" and getFullPath returns "/"; the displayname is then skipped and the root keeps an
		// empty name.
		if (set.getDavProperty("displayname") != null && ! getFullPath().equals(SEPARATOR)) {
			setName(set.getDavProperty("displayname").getTextContent());
		}


		/* Quota */
		if (set.getDavProperty("quota-available-bytes") != null) {
			// Unlike the content length, quota text is neither trimmed nor checked for empty, so
			// blank or non-numeric text throws NumberFormatException.
			quotaAvailable = Long.parseLong(set.getDavProperty("quota-available-bytes").getTextContent());
		}
		if (set.getDavProperty("quota-used-bytes") != null) {
			quotaUsed = Long.parseLong(set.getDavProperty("quota-used-bytes").getTextContent());
		}
	}

	/**
	 * Tries firstFormatToTry, then the ISO format, then the RFC 1123 format, swallowing every
	 * exception, and returns null when all fail; with LAST_MOD_DATEFORMAT passed first, a failing
	 * string is tried against it twice.
	 */
	private Date parseDate(String dateText, SimpleDateFormat firstFormatToTry) {

		Date result = null;

		try {
			result = firstFormatToTry.parse(dateText);
		} catch (Exception e) {
			// not really an error
		}

		if (result == null) {
			try {
				result = CREATION_DATEFORMAT.parse(dateText);
			} catch (Exception e) {
				// not really an error
			}
		}

		if (result == null) {
			try {
				result = LAST_MOD_DATEFORMAT.parse(dateText);
			} catch (Exception e) {
				// not really an error
			}
		}

		return result;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Long getContentLength() {
		return contentLength;
	}

	public void setContentLength(Long contentLength) {
		this.contentLength = contentLength;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void lock() {
		locked = true;
	}

	@Override
	public void unlock() {
		locked = false;
	}

	@Override
	public void setLocalLastModifiedDate(Date localLastModifiedDate) {
		this.lastLocalModifiedDate = localLastModifiedDate;
	}

	@Override
	public void setRemoteLastModifiedDate(Date remoteLastModifiedDate) {
		this.lastRemoteModifiedDate = remoteLastModifiedDate;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// "" becomes "/" and "a/b/" becomes "/a/b", so the stored path starts with '/'.
		this.path = normalizePath(path);
	}

	@Override
	public String getFullPath() {
		// An empty name returns the path alone, as for the root or a back-directory item; path "/"
		// with name "x" gives "/x" rather than "//x", and path "/a" with name "b" gives "/a/b".
		if ( getName().isEmpty()) {
			return getPath();
		} else {
			if (getPath().isEmpty() || getPath().equals(SEPARATOR)) {
				return SEPARATOR + getName();
			} else {
				return getPath() + SEPARATOR + getName();
			}
		}
	}

	@Override
	public AccessType getAccess() {
		return access;
	}

	@Override
	public Long getRemoteContentLength() {
		return getContentLength();
	}

	@Override
	public Long getLocalContentLength() {
		return null;
	}

	@Override
	public Date getRemoteLastModifiedDate() {
		return lastRemoteModifiedDate;
	}

	@Override
	public Date getLocalLastModifiedDate() {
		return lastLocalModifiedDate;
	}

	public boolean isError() {
		return error;
	}

	public String getStatus() {
		return status;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The result stands for the parent of resourcePath through an empty name: "/a/b" gives path
	 * "/a" and full path "/a", while "/a" or "/" gives path "/".
	 */
	public static FileMetaData getBackDirectoryItem(String resourcePath) {
		String path = WebdavFileMetaData.normalizePath(resourcePath);
		WebdavFileMetaData item = new WebdavFileMetaData();
		item.setName("");
		item.setPath(path.contains(WebdavFileMetaData.SEPARATOR) ? path.substring(0, path.lastIndexOf(WebdavFileMetaData.SEPARATOR)) : "");
		item.setDirectory(true);

		return item;
	}

	/**
	 * Normalizes the path so that it starts with a single '/' and has no trailing '/'. The empty root is called "/"
	 */
	public static String normalizePath(String fullPath) {
		// Trailing separators are cut one at a time, then leading ones, and one '/' is put back in
		// front: "//a/b//" becomes "/a/b", and both "" and "/" become "/".
		String path = fullPath;

		while (path.endsWith(SEPARATOR)) {
			path = path.substring(0, path.lastIndexOf(SEPARATOR));
		}

		while (path.startsWith(SEPARATOR)) {
			path = path.substring(1);
		}

		return SEPARATOR + path;
	}

	public static String parentPath(String fullPath) {
		// "/a/b" gives "/a", but a top-level path such as "/a", or "/" itself, gives the empty
		// string rather than "/".
		String result = WebdavFileMetaData.normalizePath(fullPath);
		return result.substring(0, result.lastIndexOf(WebdavFileMetaData.SEPARATOR));
	}

	public static String lastPathPart(String fullPath) {
		String result = WebdavFileMetaData.normalizePath(fullPath);
		// The leading separator is kept: "/a/b" gives "/b" and "/" gives "/".
		return result.substring(result.lastIndexOf(WebdavFileMetaData.SEPARATOR));
	}

	/**
	 * Sets the full path (name and path in one) for this file.
	 */
	public void setFullPath(String fullPath) {
		// The name is whatever follows the last '/', and the part before it is normalized by
		// setPath: "x.txt" gives name "x.txt" and path "/", and "/" gives an empty name and path
		// "/".
		String normalized = normalizePath(fullPath);

		boolean containsSeparator = normalized.contains(WebdavFileMetaData.SEPARATOR);
		this.setName(containsSeparator ? normalized.substring(normalized.lastIndexOf(WebdavFileMetaData.SEPARATOR) + 1) : normalized);
		this.setPath(containsSeparator ? normalized.substring(0, normalized.lastIndexOf(WebdavFileMetaData.SEPARATOR)) : "");
	}

	/**
	 * Only length, directory flag, path, name and the two modification dates are copied; href,
	 * access, status, flags, fileId and encryption fields keep their defaults. The length is read
	 * through getRemoteContentLength.
	 */
	public static WebdavFileMetaData cloneMetaFile(FileMetaData file) {
		WebdavFileMetaData res = new WebdavFileMetaData();
		res.setContentLength(file.getRemoteContentLength());
		res.setDirectory(file.isDirectory());
		res.setPath(file.getPath());
		res.setName(file.getName());
		res.setRemoteLastModifiedDate(file.getRemoteLastModifiedDate());
		res.setLocalLastModifiedDate(file.getLocalLastModifiedDate());
		return res;
	}

	/**
	 * Same fields as the one-argument copy, but the name is placed under newPath, which setPath
	 * normalizes.
	 */
	public static WebdavFileMetaData cloneMetaFile(FileMetaData file, String newPath) {
		WebdavFileMetaData res = new WebdavFileMetaData();
		res.setContentLength(file.getRemoteContentLength());
		res.setDirectory(file.isDirectory());
		res.setName(file.getName());
		res.setPath(newPath);
		res.setRemoteLastModifiedDate(file.getRemoteLastModifiedDate());
		res.setLocalLastModifiedDate(file.getLocalLastModifiedDate());
		return res;
	}

	public static FileMetaData buildMetaDirectoryFromPath(String fullPath) {
		WebdavFileMetaData res = new WebdavFileMetaData();
		res.setDirectory(true);
		res.setFullPath(fullPath);
		return res;
	}

	public static FileMetaData buildMetaFile(String fullPath) {
		WebdavFileMetaData res = new WebdavFileMetaData();
		res.setDirectory(false);
		res.setFullPath(fullPath);
		return res;
	}

	/**
	 * The path is normalized but the name is stored as given, so a name containing '/' is not
	 * split.
	 */
	public static WebdavFileMetaData buildMetaFile(String path, String name) {
		WebdavFileMetaData res = new WebdavFileMetaData();
		res.setDirectory(false);
		res.setPath(path);
		res.setName(name);
		return res;
	}

	public void setAccess(AccessType access) {
		this.access = access;
	}

	public void setSharedResource(SharedResource sharedResource) {
		this.sharedResource = sharedResource;
	}

	@Override
	public SharedResource getSharedResource() {
		return sharedResource;
	}

	@Override
	public boolean isLocalFile() {
		return false;
	}

	@Override
	public boolean isDbFile() {
		return false;
	}

	@Override
	public boolean isRemoteFile() {
		return true;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public Long getFileId() {
		return fileId;
	}

	@Override
	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	@Override
	public String getHref() {
		return href;
	}

	@Override
	public void setHref(String href) {
		this.href = href;
	}

	public Long getQuotaAvailable() {
		return quotaAvailable;
	}

	public Long getQuotaUsed() {
		return quotaUsed;
	}

	@Override
	public boolean isFileDeleted() {
		// Set only by the property-set constructor from the file-deleted property; no setter
		// changes it.
		return deleted;
	}

	public ModificationStatus getModiStatus() {
		return modiStatus;
	}

	public void setModiStatus(ModificationStatus modiStatus) {
		this.modiStatus = modiStatus;
	}

	@Override
	public boolean isFileEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public Long getEncryptedLocalContentLength() {
		return this.enctyptedContentLength;
	}

	@Override
	public Date getEncryptedLocalLastModifiedDate() {
		return this.encryptedLocalModifiedDate;
	}

	@Override
	public String getEncryptionCode() {
		return this.encryptionCode;
	}

	@Override
	public void setEncryptedLocalLastModifiedDate(Date encryptedLocalModifiedDate) {
		this.encryptedLocalModifiedDate = encryptedLocalModifiedDate;
	}

	@Override
	public void setEncryptionCode(String encryptionCode) {
		this.encryptionCode = encryptionCode;
	}

	@Override
	public void setEncryptedContentLength(Long encryptedContentLength) {
		this.enctyptedContentLength =encryptedContentLength;
	}
}
