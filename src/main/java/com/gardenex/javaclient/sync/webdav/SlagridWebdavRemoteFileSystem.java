/*
 * Implements the remote side of sync over WebDAV with Apache HttpClient. Every request passes
 * through execute, which first calls signIn, then adds Basic credentials and turns 401 and 507
 * into coded exceptions. executeForStatus and multistatus build on execute for bodiless answers
 * and for XML listings. Listings and change queries are parsed into WebdavFileMetaData and then
 * filtered against the excludes kept in the database. Downloads and uploads are inner classes that
 * reuse the same client and sign-in. Each one feeds its progress listeners, and withProgressRow
 * registers it with the settings screen.
 */
package com.gardenex.javaclient.sync.webdav;

import com.gardenex.javaclient.controllers.FXMLSettings;
import com.gardenex.javaclient.controllers.MainScreen;
import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.db.DatabaseManagerImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.dto.sync.ESyncExclude;
import com.gardenex.sync.GardenexConstants;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.ModificationsResult;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.dto.FileVersionMetaData;
import com.gardenex.sync.dto.LoginData;
import com.gardenex.sync.dto.MultipleShare;
import com.gardenex.sync.dto.MultipleShareResult;
import com.gardenex.sync.dto.Participant;
import com.gardenex.sync.dto.Share;
import com.gardenex.sync.filesystem.Downloader;
import com.gardenex.sync.filesystem.FileCompleteInfo;
import com.gardenex.sync.filesystem.FileCompleteListener;
import com.gardenex.sync.filesystem.FileCompleteStatus;
import com.gardenex.sync.filesystem.FileProgressInfo;
import com.gardenex.sync.filesystem.FileProgressListener;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.filesystem.LocalFileSystem;
import com.gardenex.sync.filesystem.RemoteFileOperation;
import com.gardenex.sync.filesystem.RemoteFileSystem;
import com.gardenex.sync.filesystem.Uploader;
import com.gardenex.sync.webdav.AuthResult;
import com.gardenex.sync.webdav.Feature;
import com.gardenex.sync.webdav.FeatureSet;
import com.gardenex.sync.webdav.SlagridAuthState;
import com.gardenex.sync.webdav.SlagridWebdavPropertySet;
import com.gardenex.sync.webdav.WebdavException;
import com.gardenex.sync.webdav.WebdavFileMetaData;
import com.gardenex.sync.webdav.WebdavMethod;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The account's server, reached over WebDAV under {@code <base>/webdav}, where the base is the
 * account's domain when it holds "://" and https://domain otherwise. It signs in on its first call;
 * a refusal comes as a FileSystemException with the code of the answer.
 * <p>
 * A server that can't be reached (connection, name lookup, certificate) is a FileSystemException
 * whose cause is the IOException. The whole-tree scan, treeFiltered, lets it go wrapped in an
 * unchecked exception, so that the scan gives up at once and SyncronizationManager can tell an
 * unreachable server from a refusal; list wraps that once more in a FileSystemException, the form
 * in which FXMLConfigurationNode looks for an untrusted certificate, except for an unknown host,
 * which it hands to Dialog as the direct cause of a FileSystemException.
 */
public class SlagridWebdavRemoteFileSystem implements RemoteFileSystem {

    public static final String TAG = "SlagridWebdavRemoteFileSystem";

    /**
     * Header of the sign-in answer whose integer value is stored with the features; a value that
     * is not a number makes sign-in fail.
     */
    private static final String API_VERSION_HEADER = "X-Api-Version";
    /**
     * Set on a GETMODI request only when the caller holds a token from an earlier call.
     */
    private static final String SYNC_TOKEN_HEADER = "Sync-Token";
    /**
     * Size of the download copy buffer, 8 KiB (8192 bytes); progress listeners are called once per
     * read, and a read fills up to this many bytes.
     */
    private static final int BUF_SIZE = 8 * 1024;

    private final EGardenexAccount account;
    private final LoginData loginData;
    private final LocalFileSystem localFileSystem;
    private final InternalLogger logger;
    private final DatabaseManagerImpl databaseManager;
    private final HttpClient httpClient;
    private final URI base;
    /**
     * Becomes true only after a sign-in has fully succeeded, so a failed attempt is retried by the
     * next request.
     */
    private volatile boolean signedIn = false;

    /**
     * Picks the HTTP client from the account's certificate setting and builds the base URI; a
     * security setup failure or a domain that can't form a URI surfaces as WebdavException.
     */
    public SlagridWebdavRemoteFileSystem(EGardenexAccount account, LoginData loginData, LocalFileSystem localFileSystem,
            InternalLogger logger, DatabaseManagerImpl databaseManager) throws WebdavException {
        this.account = account;
        this.loginData = loginData;
        this.localFileSystem = localFileSystem;
        this.logger = logger;
        this.databaseManager = databaseManager;
        try {
            // A null setting counts as false, so an account without one gets the client from
            // getTrustedHttpClient.
            this.httpClient = Boolean.TRUE.equals(account.getTrustInvalidCertificates())
                    ? HttpClientFactory.getInstance().getUntrustedHttpClient()
                    : HttpClientFactory.getInstance().getTrustedHttpClient();
            // Trailing slashes are stripped so the paths appended later don't double them, e.g.
            // "dav.example.com//" becomes "dav.example.com".
            String domain = account.getDomain().trim();
            while (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            this.base = new URI(domain.contains("://") ? domain : "https://" + domain);
        } catch (GeneralSecurityException | URISyntaxException ex) {
            throw new WebdavException(ex);
        }
    }

    /**
     * Carries a FileSystemException out of the whole-tree scan when the server can't be reached.
     */
    private static class UnreachableException extends RuntimeException {
        UnreachableException(FileSystemException cause) {
            super(cause);
        }
    }

    /**
     * Joins the base's scheme, raw authority and path with the WebDAV context and the normalized
     * path. The multi-argument URI constructor quotes illegal characters such as spaces, so
     * callers pass plain paths. A path that still can't form a URI throws an unchecked
     * IllegalArgumentException.
     */
    private URI uri(String path) {
        try {
            return new URI(base.getScheme(), base.getRawAuthority(),
                    base.getPath() + WebdavMethod.WEBDAV_CONTEXT + WebdavFileMetaData.normalizePath(path), null, null);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Every transport failure becomes a FileSystemException whose cause is the IOException;
     * listing uses that cause to tell an unreachable server from a refusal.
     */
    private HttpResponse send(HttpUriRequest request) throws FileSystemException {
        try {
            return httpClient.execute(request);
        } catch (IOException ex) {
            throw new FileSystemException(ex);
        }
    }

    /**
     * Signs in once. The features and the API version of the answer are stored for the account, and
     * its keys are handed to the account and to ScreensController, where the decrypter finds them.
     */
    private synchronized void signIn() throws FileSystemException {
        // The check runs inside the synchronized method, so concurrent first calls send a single
        // login and later calls return at once.
        if (signedIn) {
            return;
        }
        Gson gson = new Gson();
        HttpPost post = new HttpPost(base.resolve(base.getPath() + "/login"));
        // The login data goes as a JSON body, not in the Basic header that the WebDAV requests
        // carry.
        post.setEntity(new StringEntity(gson.toJson(loginData), ContentType.APPLICATION_JSON));
        HttpResponse response = send(post);
        SlagridAuthState authState;
        Integer apiVersion = null;
        try {
            // Any status other than 200 fails before the body is read.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new FileSystemException(FileSystemExceptionCode.OTHER, "Sign-in failed: " + response.getStatusLine());
            }
            // A body Gson can't parse throws a RuntimeException, which is wrapped below; an empty
            // body yields null, which is checked after the finally.
            authState = gson.fromJson(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), SlagridAuthState.class);
            Header version = response.getFirstHeader(API_VERSION_HEADER);
            if (version != null) {
                apiVersion = Integer.valueOf(version.getValue());
            }
        } catch (IOException | RuntimeException ex) {
            throw new FileSystemException(ex);
        } finally {
            // Consumed on every path so the connection can be reused for the next request.
            EntityUtils.consumeQuietly(response.getEntity());
        }
        if (authState == null) {
            throw new FileSystemException(FileSystemExceptionCode.OTHER, "Empty sign-in answer");
        }
        // A status other than OK throws before any keys or features are stored, and signedIn stays
        // false.
        if (authState.getStatus() != AuthResult.OK) {
            throw new FileSystemException(authState);
        }
        // Without a database manager the features are simply not stored; sign-in still succeeds.
        if (databaseManager != null) {
            try {
                // A null supported list is stored as an empty feature set.
                databaseManager.updateFeaturesSet(new FeatureSet(authState.getSupported() == null
                        ? new Feature[0] : authState.getSupported()), apiVersion);
            } catch (SQLException ex) {
                throw new FileSystemException(ex);
            }
        }
        account.setDomainMemberKeys(authState.getDomainMemberKeys());
        account.setSharingAttributeKeys(authState.getSharingAttributeKeys());
        ScreensController.putDomainMemberKeys(account.getId(), authState.getDomainMemberKeys());
        ScreensController.putSharingAttributeKeys(account.getId(), authState.getSharingAttributeKeys());
        // Set last, so a failure at any earlier step leaves it false and the next request signs in
        // again.
        signedIn = true;
        logger.d(TAG, "Signed in " + loginData.getUsername() + " at " + base + ", API version " + apiVersion);
    }

    /**
     * Sends a WebDAV request as the signed-in user. The caller consumes the answer's entity.
     */
    private HttpResponse execute(HttpUriRequest request) throws FileSystemException {
        // Sign-in runs before each request is sent; once it has succeeded the call returns at
        // once.
        signIn();
        String credentials = loginData.getUsername() + ":" + loginData.getPassword();
        // HTTP Basic: "user:pw" is encoded as UTF-8 bytes, then Base64, and is sent on every
        // WebDAV request.
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        HttpResponse response = send(request);
        int code = response.getStatusLine().getStatusCode();
        // Only 401 and 507 are judged here, and their entity is released because the caller never
        // sees the response; every other status goes back to the caller.
        if (code == 401 || code == 507) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw code == 401
                    ? new FileSystemException(FileSystemExceptionCode.INVALID_CREDENTIALS, "Invalid credentials")
                    : new FileSystemException(FileSystemExceptionCode.INSUFFICIENT_STORAGE, "Insufficient storage on the server");
        }
        return response;
    }

    /**
     * Sends a request whose answer has no body, and fails unless the status is one of the expected.
     */
    private void executeForStatus(HttpUriRequest request, int... expected) throws FileSystemException {
        HttpResponse response = execute(request);
        // The body is consumed before the status is checked, so the connection is released whether
        // the call succeeds or fails.
        EntityUtils.consumeQuietly(response.getEntity());
        int code = response.getStatusLine().getStatusCode();
        // With no expected codes given, every status fails.
        for (int ok : expected) {
            if (code == ok) {
                return;
            }
        }
        throw new FileSystemException(FileSystemExceptionCode.OTHER,
                request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine());
    }

    /**
     * Parses a multistatus answer; the tags carry the literal prefixes D: and S:.
     */
    private Document multistatus(HttpUriRequest request) throws FileSystemException {
        HttpResponse response = execute(request);
        try {
            // 404 means the path is missing and gives null rather than an error; propfind and
            // getModi each decide what null means.
            if (response.getStatusLine().getStatusCode() == 404) {
                return null;
            }
            // Only 207 Multi-Status is parsed; any other status fails with the method, URI and
            // status line.
            if (response.getStatusLine().getStatusCode() != 207) {
                throw new FileSystemException(FileSystemExceptionCode.OTHER,
                        request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine());
            }
            try (InputStream in = response.getEntity().getContent()) {
                // The default factory is not namespace aware, so elements keep their qualified
                // names; entries finds them as "D:response", and an answer that uses other
                // prefixes yields no entries.
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (FileSystemException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new FileSystemException(ex);
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * Turns each D:response element into one WebdavFileMetaData, in document order.
     */
    private static List<WebdavFileMetaData> entries(Document document) {
        List<WebdavFileMetaData> entries = new ArrayList<>();
        NodeList responses = document.getDocumentElement().getElementsByTagName("D:response");
        // The date formats that WebdavFileMetaData parses with are shared and not thread safe.
        synchronized (WebdavFileMetaData.LAST_MOD_DATEFORMAT) {
            for (int i = 0; i < responses.getLength(); i++) {
                entries.add(new WebdavFileMetaData(SlagridWebdavPropertySet.parse((Element) responses.item(i))));
            }
        }
        return entries;
    }

    /**
     * @return the entries found, or null when the path doesn't exist
     */
    private List<WebdavFileMetaData> propfind(String path, int depth) throws FileSystemException {
        // Depth 0 gives only the entry itself; depth 1 adds its direct children.
        Document document = multistatus(new PropfindMethod(uri(path), depth));
        return document == null ? null : entries(document);
    }

    /**
     * A PROPFIND for a listing, where a server that can't be reached comes as UnreachableException.
     */
    private List<WebdavFileMetaData> listing(String path, int depth) throws FileSystemException {
        // Only failures whose cause is an IOException become unchecked. These come from send, or
        // from reading the body inside multistatus. Refusals and unexpected statuses stay checked.
        try {
            return propfind(path, depth);
        } catch (FileSystemException ex) {
            if (ex.getCause() instanceof IOException) {
                throw new UnreachableException(ex);
            }
            throw ex;
        }
    }

    private List<ESyncExclude> excludes() throws FileSystemException {
        try {
            // Without a database manager nothing is excluded.
            return databaseManager == null ? Collections.emptyList() : databaseManager.getExcludes();
        } catch (SQLException ex) {
            throw new FileSystemException(ex);
        }
    }

    /**
     * The same rule as the local side, so both sides leave out the same paths: the excluded entry
     * and whatever lies below it.
     */
    private static boolean isExcluded(String fullPath, List<ESyncExclude> excludes) {
        for (ESyncExclude exclude : excludes) {
            // The "/" added before startsWith keeps siblings apart: exclude "/a" covers "/a" and
            // "/a/b" but not "/ab".
            if (fullPath.equals(exclude.getFullPath()) || fullPath.startsWith(exclude.getFullPath() + "/")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<FileMetaData> list(FileMetaData folder) throws FileSystemException {
        List<FileMetaData> children = new ArrayList<>();
        List<WebdavFileMetaData> entries;
        try {
            // Depth 1 returns the folder itself and its direct children.
            entries = listing(folder.getFullPath(), 1);
        } catch (UnreachableException ex) {
            // Unwraps UnreachableException, then the FileSystemException inside it, to reach the
            // IOException raised by send.
            Throwable io = ex.getCause().getCause();
            throw io instanceof UnknownHostException ? new FileSystemException((UnknownHostException) io) : new FileSystemException(ex);
        }
        // The listing also contains the folder itself; it is recognized by its normalized path and
        // left out.
        String folderPath = WebdavFileMetaData.normalizePath(folder.getFullPath());
        // A missing folder gives an empty list, not an error.
        if (entries != null) {
            for (WebdavFileMetaData entry : entries) {
                if (!entry.getFullPath().equals(folderPath)) {
                    children.add(entry);
                }
            }
        }
        return children;
    }

    @Override
    public FileMetaData getFileMeta(FileMetaData file) throws FileSystemException {
        return getFileMeta(file.getFullPath());
    }

    @Override
    public FileMetaData getFileMeta(String path) throws FileSystemException {
        List<WebdavFileMetaData> entries = propfind(path, 0);
        // A missing path (404) or a multistatus with no entries gives null.
        return entries == null || entries.isEmpty() ? null : entries.get(0);
    }

    @Override
    public FileMetaData getFileMetaFiltered(FileMetaData file) throws FileSystemException {
        return getFileMetaFiltered(file.getFullPath());
    }

    @Override
    public FileMetaData getFileMetaFiltered(String filePath) throws FileSystemException {
        // An excluded path returns null without sending any request, just as a missing path would.
        return isExcluded(WebdavFileMetaData.normalizePath(filePath), excludes()) ? null : getFileMeta(filePath);
    }

    @Override
    public Map<String, FileMetaData> treeFiltered() throws FileSystemException {
        // Null stands for the root, so the whole account is scanned.
        return treeFiltered(null);
    }

    @Override
    public Map<String, FileMetaData> treeFiltered(FileMetaData folder) throws FileSystemException {
        Map<String, FileMetaData> tree = new HashMap<>();
        // Infinite depth fetches the whole subtree in one PROPFIND. If the server can't be
        // reached, the scan ends with the unchecked UnreachableException, outside this method's
        // throws clause.
        List<WebdavFileMetaData> entries = listing(folder == null ? "/" : folder.getFullPath(), WebdavMethod.DEPTH_INFINITE);
        if (entries != null) {
            // The excludes are read once for the whole scan.
            List<ESyncExclude> excludes = excludes();
            for (WebdavFileMetaData entry : entries) {
                // The root entry is left out. Keys are the entries' full paths, so a path that
                // appears twice keeps the later entry.
                if (!entry.getFullPath().equals(WebdavFileMetaData.SEPARATOR) && !isExcluded(entry.getFullPath(), excludes)) {
                    tree.put(entry.getFullPath(), entry);
                }
            }
        }
        return tree;
    }

    @Override
    public void deleteFile(FileMetaData file) throws FileSystemException {
        // 404 counts as success because the file is already gone.
        executeForStatus(new WebdavDelete(uri(file.getFullPath())), 200, 204, 404);
    }

    @Override
    public void moveFile(FileMetaData src, FileMetaData target, boolean overrideExisting) throws FileSystemException {
        // overrideExisting is passed to MoveMethod. Per WebDAV, 201 is a move to a new path and
        // 204 one that replaced an existing resource.
        executeForStatus(new MoveMethod(uri(src.getFullPath()), uri(target.getFullPath()), overrideExisting), 200, 201, 204);
    }

    @Override
    public void createDir(FileMetaData fileMetaData) throws FileSystemException {
        // 405: the folder exists already
        executeForStatus(new MakeCollectionMethod(uri(fileMetaData.getFullPath())), 200, 201, 405);
    }

    /**
     * @param token token of the last call, or null to get the first one, which comes without entries
     * @return the new token and one entry per path changed since the token, with its status: OK
     * (changed or new), GONE (deleted) or NOT_FOUND (rescan the subtree). Excluded paths are left out.
     */
    @Override
    public ModificationsResult getModi(String token) throws FileSystemException {
        // Asked at the root, so changes anywhere in the account come back.
        GetModiMethod method = new GetModiMethod(uri(WebdavFileMetaData.SEPARATOR));
        if (token != null) {
            method.setHeader(SYNC_TOKEN_HEADER, token);
        }
        Document document = multistatus(method);
        // Here 404 means the server doesn't serve GETMODI, unlike propfind, where 404 means a
        // missing path.
        if (document == null) {
            throw new FileSystemException(FileSystemExceptionCode.OTHER, "GETMODI is not served");
        }
        NodeList tokens = document.getElementsByTagName("S:sync-token");
        // Only the first S:sync-token element is used, trimmed; with none the result carries null,
        // and passing that back asks for a first token again.
        String newToken = tokens.getLength() == 0 ? null : tokens.item(0).getTextContent().trim();
        List<ESyncExclude> excludes = excludes();
        List<WebdavFileMetaData> modified = new ArrayList<>();
        // Excludes apply to changes as they do to listings, so excluded paths never reach the
        // sync.
        for (WebdavFileMetaData entry : entries(document)) {
            if (!isExcluded(entry.getFullPath(), excludes)) {
                modified.add(entry);
            }
        }
        return new ModificationsResult(newToken, modified);
    }

    /**
     * A remote file marked encrypted is saved as the target's name plus the encrypted extension.
     */
    @Override
    public Downloader getDownloader(FileMetaData fileMetaData, File destinationFile) {
        // For a destination report.pdf the file is saved as report.pdf followed by
        // ENCRYPTED_EXTENSION, and the progress row shows that name.
        File target = fileMetaData.isFileEncrypted()
                ? new File(destinationFile.getPath() + GardenexConstants.ENCRYPTED_EXTENSION)
                : destinationFile;
        return withProgressRow(new WebdavDownloader(fileMetaData.getFullPath(), target), target.getName());
    }

    /**
     * @param versionName the path of the remote folder to upload into, as OperationUploadFile
     *                    passes it
     */
    @Override
    public Uploader getUploader(String localFilesPath, String versionName) {
        File file = new File(localFilesPath);
        // The remote path is the folder given as versionName joined with the local file's name:
        // "/docs" and local "/home/u/a.txt" give "/docs/a.txt".
        return withProgressRow(new WebdavUploader(file, childPath(versionName, file.getName())), file.getName());
    }

    /**
     * @param remoteFileMeta the remote folder to upload into, as OperationUploadEncryptedFile
     *                       passes it
     * @param versionName    the name of the remote file
     */
    @Override
    public Uploader getUploader(String localFilesPath, FileMetaData remoteFileMeta, String versionName) {
        File file = new File(localFilesPath);
        // Here the remote name is versionName rather than the local name: folder "/docs" and
        // versionName "a.enc" give "/docs/a.enc".
        return withProgressRow(new WebdavUploader(file, childPath(remoteFileMeta.getFullPath(), versionName)), file.getName());
    }

    /**
     * Hands the transfer to the settings screen, once it is loaded and shows the account's progress
     * panel, so that the transfer has a progress row while it runs.
     */
    private <T extends RemoteFileOperation> T withProgressRow(T operation, String filename) {
        // When the settings screen is not an FXMLSettings or has no progress panel for this
        // account, the transfer runs without a row.
        MainScreen settings = ScreensController.getScreensController().getController(ScreensController.SETTING_SCREEN);
        if (settings instanceof FXMLSettings && ((FXMLSettings) settings).getControllerProg(account.getId()) != null) {
            ((FXMLSettings) settings).addUploaderListener(operation, account, filename);
        }
        return operation;
    }

    /**
     * Joins with a single separator; the root, SEPARATOR itself, is turned into an empty prefix so
     * the separator is not doubled.
     */
    private static String childPath(String folder, String name) {
        String parent = WebdavFileMetaData.normalizePath(folder);
        return (parent.equals(WebdavFileMetaData.SEPARATOR) ? "" : parent) + WebdavFileMetaData.SEPARATOR + name;
    }

    /**
     * Records how a transfer that did not complete ended: canceled, or failed with the exception.
     */
    private void ended(FileCompleteInfo completeInfo, boolean canceled, String what, Exception ex) {
        // A cancel takes precedence over the exception: aborting the request makes the transfer
        // throw, and that is recorded as CANCELED instead of being logged.
        if (canceled) {
            completeInfo.setStatus(FileCompleteStatus.CANCELED);
        } else {
            logger.e(TAG, what, ex);
            completeInfo.setException(ex);
        }
    }

    /**
     * GETs the file into a temporary file, which becomes the target once complete.
     */
    private final class WebdavDownloader extends Downloader {
        private final String path;
        private final File target;
        private volatile HttpUriRequest request;

        WebdavDownloader(String path, File target) {
            this.path = path;
            this.target = target;
        }

        @Override
        public File call() {
            // The complete listeners are told on every path: success, cancel or failure.
            FileCompleteInfo completeInfo = new FileCompleteInfo();
            File tmp = null;
            try {
                tmp = localFileSystem.getPublicTempFile();
                WebdavGet get = new WebdavGet(uri(path));
                // Stored before sending, so cancel on another thread can abort a request that is
                // in flight.
                request = get;
                HttpResponse response = execute(get);
                try {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new FileSystemException(FileSystemExceptionCode.OTHER, "GET " + path + ": " + response.getStatusLine());
                    }
                    FileProgressInfo progressInfo = new FileProgressInfo();
                    // HttpEntity reports a negative length when the server sends none, so
                    // listeners may see an unknown total.
                    progressInfo.setContentLengthBytes(response.getEntity().getContentLength());
                    try (InputStream in = response.getEntity().getContent(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[BUF_SIZE];
                        int n;
                        // The flag is checked before each read, so a cancel stops the copy at the
                        // next chunk even if abort has not broken the stream.
                        while (!canceled && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            progressInfo.setProcessedBytes(progressInfo.getProcessedBytes() + n);
                            for (FileProgressListener listener : progressListenerList) {
                                listener.onProgress(this, progressInfo);
                            }
                        }
                    }
                } finally {
                    EntityUtils.consumeQuietly(response.getEntity());
                }
                // A cancel that ends the loop without an exception reaches this point, and the
                // temp file and target go to cancelDownload.
                if (canceled) {
                    completeInfo.setStatus(FileCompleteStatus.CANCELED);
                    localFileSystem.cancelDownload(tmp, target);
                } else {
                    localFileSystem.finalizeDownload(tmp, target);
                }
            } catch (Exception ex) {
                // On failure the partial temp file is deleted.
                if (tmp != null) {
                    tmp.delete();
                }
                ended(completeInfo, canceled, "download " + path, ex);
            }
            for (FileCompleteListener listener : completeListenerList) {
                listener.onComplete(this, completeInfo);
            }
            // The target is returned even after a cancel or failure; the complete listeners carry
            // the outcome.
            return target;
        }

        @Override
        public boolean cancel() {
            // Sets the flag before aborting, and returns true whether or not a request has
            // started.
            canceled = true;
            if (request != null) {
                request.abort();
            }
            return true;
        }
    }

    /**
     * PUTs the file to its remote path.
     */
    private final class WebdavUploader extends Uploader {
        private final File file;
        private final String path;
        private volatile HttpUriRequest request;

        WebdavUploader(File file, String path) {
            this.file = file;
            this.path = path;
        }

        @Override
        public FileMetaData call() {
            FileCompleteInfo completeInfo = new FileCompleteInfo();
            FileMetaData uploaded = null;
            try {
                FileProgressInfo progressInfo = new FileProgressInfo();
                // The total is the local file's size, read before the upload starts.
                progressInfo.setContentLengthBytes(file.length());
                WebdavPut put = new WebdavPut(uri(path));
                // The entity reports the bytes sent through this callback. Its cancel listener
                // reads and sets the same canceled flag that the uploader's cancel uses.
                put.setEntity(new FileProgressRequestEntity(file, "application/octet-stream", transferred -> {
                    progressInfo.setProcessedBytes(transferred);
                    for (FileProgressListener listener : progressListenerList) {
                        listener.onProgress(this, progressInfo);
                    }
                }, new FileProgressRequestEntity.CancelListener() {
                    @Override
                    public boolean isCanceled() {
                        return canceled;
                    }

                    @Override
                    public void cancel() {
                        canceled = true;
                    }
                }));
                // Stored before sending so cancel can abort the upload midway.
                request = put;
                // Per HTTP PUT, 201 means a new file, and 200 or 204 a replaced one.
                executeForStatus(put, 200, 201, 204);
                // The returned metadata is built from the path alone, not from any answer of the
                // server.
                uploaded = WebdavFileMetaData.buildMetaFile(path);
            } catch (Exception ex) {
                ended(completeInfo, canceled, "upload " + path, ex);
            }
            for (FileCompleteListener listener : completeListenerList) {
                listener.onComplete(this, completeInfo);
            }
            // Stays null unless the PUT succeeded.
            return uploaded;
        }

        @Override
        public boolean cancel() {
            canceled = true;
            if (request != null) {
                request.abort();
            }
            return true;
        }
    }

    @Override
    public Downloader getDownloader(FileMetaData fileMetaData, String versionName, File destinationFile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Uploader getUploader(String localFilesPath, FileMetaData remoteFileMeta) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<FileMetaData> search(FileMetaData folder, String term) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, FileMetaData> tree(FileMetaData folder) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<FileVersionMetaData> getVersions(FileMetaData file) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateToVersion(FileMetaData remoteFileMeta, String version) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteVersion(FileMetaData remoteFileMeta, String version) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyFile(FileMetaData source, FileMetaData target, boolean overrideExisting) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public FileMetaData getTempFile(FileMetaData target) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void finalizeUpload(FileMetaData tmpFile, FileMetaData remoteFile) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void cancelUpload(FileMetaData tmpFile, FileMetaData finalFile) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateFileMeta(FileMetaData fileMetaData) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getFileViewHref(FileMetaData fileMeta) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Share getShare(FileMetaData remoteFileMeta) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateShare(Share share) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MultipleShareResult setMultipleShare(MultipleShare multipleShare) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Participant[] getSuggestions(String query) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Participant[] getExternalSuggestions(String query) throws FileSystemException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
