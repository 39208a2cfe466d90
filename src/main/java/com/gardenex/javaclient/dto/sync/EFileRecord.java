/*
 * JPA entity for the local database's record of one synced file or directory, owned by an account,
 * keeping both the remote and the local sizes and modification times so sync code can compare the
 * two sides. Locations are stored split into a parent path and a final name: setFullPath splits
 * one string and getFullPath joins them again, both with "/" and with one trailing separator
 * removed by normalizePath. cloneMetaFile copies any FileMetaData into a new, unsaved record. The
 * encryption fields are linked, because the encryption code is only returned once an encrypted
 * modification date is set.
 */
package com.gardenex.javaclient.dto.sync;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.sync.dto.AccessType;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.SharedResource;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 * Local database record of one synced entry. Rows are unique by account, name and path together.
 */
@Entity
@Table(name = "syncEntry", uniqueConstraints = @UniqueConstraint (columnNames = {"accountId", "name", "path"}))
public class EFileRecord implements FileMetaData, Serializable
{
	public static final String SEPARATOR = "/";

	@Id
    @GeneratedValue
    private Integer id;
    // Owning account, stored as the accountId foreign key that also forms part of the unique
    // constraint.
    @ManyToOne
    @JoinColumn(name = "accountId")
    private EGardenexAccount account;
	@Column(nullable = true)
	private String name;
	@Column(nullable = true)
	private String path;
	// TemporalType.DATE: SQLite stores the date as its milliseconds, so the time of day is kept
	// after a reload.
	@Column(nullable = true)
	@Temporal(TemporalType.DATE)
	private Date remoteLastModifiedDate;
	@Column(nullable = true)
	@Temporal(TemporalType.DATE)
	private Date localLastModifiedDate;
	@Column(nullable = true)
	private Long remoteContentLength;
	@Column(nullable=true)
	private Long localContentLength;
	@Column(nullable = false)
	private boolean directory;
	@Column(nullable = false)
	private boolean locked = false;
	@Column(nullable = true)
	@Enumerated(EnumType.STRING)
	private AccessType access;
	@Column(nullable=true)
	@Enumerated(EnumType.STRING)
	private SharedResource sharedResource;
	@Column(nullable = true)
	private Long fileId;
	// Read back only through getEncryptionCode, which hides it while
	// encryptedLocalLastModifiedDate is null.
	@Column(nullable = true)
	String encryptionCode;
	@Column(nullable = true)
	Long encryptedLocalContentLength;
	@Column(nullable = true)
	@Temporal(TemporalType.DATE)
	Date encryptedLocalLastModifiedDate;

	public int getId()
	{
		return id;
	}	

	public void setId(int id)
	{
		this.id = id;
	}	

	public EGardenexAccount getAccount()
	{
		return account;
	}

	public void setAccount(EGardenexAccount account)
	{
		this.account = account;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}	

	@Override
	public String getPath()
	{
		return path;
	}	

	// Joins path and name with "/"; path "docs" and name "a.txt" give "docs/a.txt", while an empty
	// or null name gives the path alone, as for a root entry.
	@Override
	public String getFullPath()
	{
		if (getName() != null && !getName().isEmpty())
		{
			return getPath() + SEPARATOR + getName();
		}
		else
		{
			return getPath();
		}
	}	

	// Drops one trailing "/", so "docs/" is stored as "docs".
	public void setPath(String path)
	{
		this.path = normalizePath(path);
	}

	@Override
	public Date getRemoteLastModifiedDate() {
		return remoteLastModifiedDate;
	}

	@Override
	public void setRemoteLastModifiedDate(Date remoteLastModifiedDate) {
		this.remoteLastModifiedDate = remoteLastModifiedDate;
	}

	public void setSharedResource(SharedResource sharedResource)
	{
		this.sharedResource = sharedResource;
	}

	@Override
	public SharedResource getSharedResource()
	{
		return sharedResource;
	}

	// These three flags mark the object as the database copy of an entry: isDbFile is true and the
	// local and remote flags are false.
	@Override
	public boolean isLocalFile() {
		return false;
	}

	@Override
	public boolean isDbFile() {
		return true;
	}

	@Override
	public boolean isRemoteFile() {
		return false;
	}

	@Override
	public Date getLocalLastModifiedDate() {
		return localLastModifiedDate;
	}

	@Override
	public void setLocalLastModifiedDate(Date localLastModifiedDate) {
		this.localLastModifiedDate = localLastModifiedDate;
	}

	@Override
	public Long getRemoteContentLength() {
		return remoteContentLength;
	}

	public void setRemoteContentLength(Long remoteContentLength) {
		this.remoteContentLength = remoteContentLength;
	}

	@Override
	public Long getLocalContentLength() {
		return localContentLength;
	}

	public void setLocalContentLength(Long localContentLength) {
		this.localContentLength = localContentLength;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void lock() {
		this.locked = true;
	}

	@Override
	public void unlock() {
		this.locked = false;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public AccessType getAccess() {
		return access;
	}

	public void setAccess(AccessType access)
	{
		this.access = access;
	}

	@Override
	public Long getFileId()
	{
		return this.fileId;
	}

	@Override
	public void setFileId(Long fId)
	{
		this.fileId = fId;
	}

	// Removes exactly one trailing separator: "a/b/" becomes "a/b" and "a/b//" becomes "a/b/". The
	// argument must not be null, since endsWith is called on it.
	public static String normalizePath(String fullPath)
	{
		if (fullPath.endsWith(SEPARATOR))
		{
			return fullPath.substring(0, fullPath.lastIndexOf(SEPARATOR));
		} else
		{
			return fullPath;
		}
	}

	// Splits at the last "/": "docs/notes/a.txt" gives name "a.txt" and path "docs/notes", "a.txt"
	// gives name "a.txt" and an empty path, and "/" first becomes "" and gives both empty.
	public void setFullPath(String fullPath)
	{
		fullPath = normalizePath(fullPath);

		if (!fullPath.isEmpty())
		{
			setName(fullPath.substring(fullPath.lastIndexOf(SEPARATOR) + 1));
		}
		else
		{
			setName("");
		}

		if (fullPath.contains(SEPARATOR))
		{
			setPath(fullPath.substring(0, fullPath.lastIndexOf(SEPARATOR)));
		}
		else
		{
			setPath("");
		}
	}

	@Override
	public String getHref()
	{
		return null;
	}

	@Override
	public void setHref(String href)
	{

	}

	// The copy keeps the location, sizes, dates, lock, access, file id and encryption data, but
	// not the id, account or shared resource. The caller must set the account before saving it.
	public static EFileRecord cloneMetaFile(FileMetaData file)
	{
		EFileRecord res = new EFileRecord();

		// Setting the full path first fills both name and path, and the two-argument overload then
		// overrides only the path.
		res.setFullPath(file.getFullPath());
		res.setDirectory(file.isDirectory());
		res.setLocked(file.isLocked());
		res.setLocalContentLength(file.getLocalContentLength());
		// Copied through setEncryptedContentLength, which stores the value in the encrypted local
		// length.
		res.setEncryptedContentLength(file.getEncryptedLocalContentLength());
		res.setEncryptedLocalLastModifiedDate(file.getEncryptedLocalLastModifiedDate());
		// The source's getter is used, so for a source EFileRecord without an encrypted date the
		// copy gets no encryption code.
		res.setEncryptionCode(file.getEncryptionCode());
		res.setRemoteContentLength(file.getRemoteContentLength());
		res.setLocalLastModifiedDate(file.getLocalLastModifiedDate());
		res.setRemoteLastModifiedDate(file.getRemoteLastModifiedDate());
		res.setAccess(file.getAccess());
		res.setFileId(file.getFileId());

		return res;
	}

	// Keeps the source's name but places it under newPath; newPath is normalized like any other
	// path.
	public static EFileRecord cloneMetaFile(FileMetaData file, String newPath)
	{
		EFileRecord res = cloneMetaFile(file);
		res.setPath(newPath);

		return res;
	}

	@Override
	public String toString()
	{
		return "EFileRecord{ id=" + id + " name=" + name + ", path=" + path + '}';
	}

	@Override
	public boolean isFileDeleted() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Long getEncryptedLocalContentLength() {
		return encryptedLocalContentLength;
	}

	@Override
	public Date getEncryptedLocalLastModifiedDate() {
		return encryptedLocalLastModifiedDate;
	}

	@Override
	public String getEncryptionCode() {

		// The code counts only when an encrypted modification date exists; without one, callers
		// see no code.
		if(encryptedLocalLastModifiedDate == null ) {
			return null;
		}
		return encryptionCode;
	}

	@Override
	public void setEncryptedLocalLastModifiedDate(Date lastModifiedDate) {
		this.encryptedLocalLastModifiedDate = lastModifiedDate;
	}

	@Override
	public void setEncryptionCode(String encryptionCode) {
		this.encryptionCode = encryptionCode;
	}

	public void setEncryptedLocalContentLength(Long encryptedLocalContentLength)
	{
		this.encryptedLocalContentLength = encryptedLocalContentLength;
	}

	// True only when getEncryptionCode yields a non-empty string, so both the code and the
	// encrypted date must be set.
	@Override
	public boolean isFileEncrypted()
	{
		return getEncryptionCode() != null && !getEncryptionCode().isEmpty();
	}

	// Both the interface's encrypted content length and the local one are stored in the same
	// field.
	@Override
	public void setEncryptedContentLength(Long encryptedContentLength)
	{
		//same as encrypted local
		setEncryptedLocalContentLength(encryptedContentLength);
	}

}
