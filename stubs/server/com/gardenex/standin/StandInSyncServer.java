/*
 * Stand-in for the sync server. The real server is not part of this project. This class serves a
 * real folder over WebDAV (plus the JSON sign-in and the GETMODI change feed) so that the client's
 * tests, and anyone trying the client by hand, have something to talk to. Nothing is canned: every
 * answer is computed from the folder's current state on disk.
 *
 * JDK only, so it also runs with the source launcher:
 *   java stubs/server/com/gardenex/standin/StandInSyncServer.java --root DIR --user login:password
 */
package com.gardenex.standin;

import com.sun.net.httpserver.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class StandInSyncServer {
    private static final long ENCRYPTED_LABEL = 6000279324639690754L;
    /** Uploads are written to hidden temp files with this prefix; listings and scans skip them. */
    private static final String TMP_PREFIX = ".standin-put-";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US).withZone(ZoneOffset.UTC);
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<D:multistatus xmlns:D=\"DAV:\" xmlns:S=\"http://gardenex.com/\">\n";

    private record Meta(boolean dir, long size, FileTime mtime) {}
    private record Change(long seq, String path) {}

    private final Path root;
    private final Map<String, String> users;
    private final Long quota;
    private final Path keysFile;
    private final Object lock = new Object();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // change log, guarded by lock
    private Map<String, Meta> snapshot;
    private final List<Change> log = new ArrayList<>();
    // tokens count on from this run's start time, so a token of an earlier run is unknown here
    private final long start = System.currentTimeMillis();
    private long seq = start;

    private StandInSyncServer(Path root, Map<String, String> users, Long quota, Path keysFile) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.users = Map.copyOf(users);
        this.quota = quota;
        this.keysFile = keysFile;
        Files.createDirectories(this.root);
        this.snapshot = scan();
    }

    public static StandInSyncServer start(int port, Path root, Map<String, String> users, Long quota, Path keysFile)
            throws IOException {
        StandInSyncServer s = new StandInSyncServer(root, users, quota, keysFile);
        s.listen(HttpServer.create(new InetSocketAddress(port), 0));
        return s;
    }

    public static StandInSyncServer startHttps(int port, Path root, Map<String, String> users, Long quota,
            Path keysFile, Path keystore, char[] storePassword) throws IOException, GeneralSecurityException {
        StandInSyncServer s = new StandInSyncServer(root, users, quota, keysFile);
        s.listenHttps(port, keystore, storePassword);
        return s;
    }

    private void listenHttps(int port, Path keystore, char[] storePassword) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, storePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        listen(https);
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    /** Port of the first (or only) listener. */
    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/login")) {
                if (ex.getRequestMethod().equals("POST")) login(ex); else send(ex, 405);
            } else if (path.equals("/webdav") || path.startsWith("/webdav/")) {
                if (!authorized(ex)) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sync\"");
                    send(ex, 401);
                    return;
                }
                String rel = relPath(path);
                if (rel == null) send(ex, 403); else dav(ex, rel, root.resolve(rel));
            } else {
                send(ex, 404);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try { send(ex, 500); } catch (IOException | RuntimeException ignored) { /* headers already sent */ }
        } finally {
            ex.close();
        }
    }

    private void dav(HttpExchange ex, String rel, Path file) throws IOException {
        switch (ex.getRequestMethod()) {
            case "PROPFIND" -> propfind(ex, rel, file);
            case "GET" -> get(ex, file);
            case "PUT" -> put(ex, file);
            case "DELETE" -> delete(ex, rel, file);
            case "MKCOL" -> mkcol(ex, file);
            case "MOVE" -> move(ex, rel, file);
            case "GETMODI" -> getmodi(ex);
            default -> send(ex, 405);
        }
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String creds;
        try {
            creds = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = creds.indexOf(':');
        return colon >= 0 && creds.substring(colon + 1).equals(users.get(creds.substring(0, colon)));
    }

    // ---------------------------------------------------------------- sign-in

    private void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = jsonString(body, "username"), pass = jsonString(body, "password");
        String json;
        if (user != null && pass != null && pass.equals(users.get(user))) {
            StringJoiner members = new StringJoiner(",", "[", "]"), sharings = new StringJoiner(",", "[", "]");
            for (String[] f : readKeys()) {
                if (f[0].equals("member") && f.length == 3) {
                    members.add("{\"domainMemberCode\":" + q(f[1]) + ",\"key\":" + q(f[2]) + "}");
                } else if (f[0].equals("sharing") && f.length == 4) {
                    sharings.add("{\"sharingCode\":" + q(f[1]) + ",\"domainMemberCode\":" + q(f[2])
                            + ",\"key\":" + q(f[3]) + "}");
                }
            }
            json = "{\"status\":\"OK\",\"summary\":\"ok\","
                    + "\"supported\":[\"SHARING\",\"SYNC\",\"HISTORY\",\"SEARCH\",\"ENCRYPTION\"],"
                    + "\"domainMemberKeys\":" + members + ",\"sharingAttributeKeys\":" + sharings + "}";
        } else {
            json = "{\"status\":\"AUTHENTICATION_FAILURE\",\"summary\":\"error_invalid_credentials\"}";
        }
        ex.getResponseHeaders().set("X-Api-Version", "3");
        send(ex, 200, "application/json", json);
    }

    /** The keys file is read on every sign-in, so edits show up without a restart. */
    private List<String[]> readKeys() throws IOException {
        List<String[]> out = new ArrayList<>();
        if (keysFile == null || !Files.isRegularFile(keysFile)) return out;
        for (String line : Files.readAllLines(keysFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\\s+"));
        }
        return out;
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher u = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        return u.replaceAll(r -> Matcher.quoteReplacement(r.group(1).length() == 5
                ? String.valueOf((char) Integer.parseInt(r.group(1).substring(1), 16))
                : switch (r.group(1)) { case "n" -> "\n"; case "t" -> "\t"; case "r" -> "\r"; default -> r.group(1); }));
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---------------------------------------------------------------- WebDAV methods

    private void propfind(HttpExchange ex, String rel, Path file) throws IOException {
        // A request without a Depth header is answered as Depth 1 here, whereas the WebDAV
        // standard has a server treat a missing Depth as infinity.
        String depth = Optional.ofNullable(ex.getRequestHeaders().getFirst("Depth")).orElse("1").trim();
        // RFC 4918: Depth is "0", "1" or "infinity"; anything else is a bad request
        if (!depth.equals("0") && !depth.equals("1") && !depth.equalsIgnoreCase("infinity")) { send(ex, 400); return; }
        StringBuilder xml = new StringBuilder(XML_HEAD);
        synchronized (lock) {
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) { send(ex, 404); return; }
            Long used = quota == null ? null : usedBytes();
            List<String> entries = new ArrayList<>();
            entries.add(rel);
            if (Files.isDirectory(file) && !depth.equals("0")) {
                boolean all = depth.equalsIgnoreCase("infinity");
                try (Stream<Path> s = all ? Files.walk(file) : Files.list(file)) {
                    s.filter(p -> !p.equals(file) && visible(p))
                            .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                            .sorted().forEach(entries::add);
                }
            }
            for (String e : entries) appendResponse(xml, e, used);
        }
        sendXml(ex, xml.append("</D:multistatus>\n"));
    }

    private void get(HttpExchange ex, Path file) throws IOException {
        if (Files.isDirectory(file)) { send(ex, 405); return; }
        FileChannel ch;
        try {
            ch = FileChannel.open(file); // an open file keeps its content even if replaced meanwhile
        } catch (NoSuchFileException e) {
            send(ex, 404);
            return;
        }
        try (ch; OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            long size = ch.size();
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            Channels.newInputStream(ch).transferTo(out);
        }
    }

    private void put(HttpExchange ex, Path file) throws IOException {
        Path parent = file.getParent();
        if (file.equals(root) || Files.isDirectory(file)) { send(ex, 405); return; }
        if (!Files.isDirectory(parent)) { send(ex, 409); return; }
        // stream the body outside the lock so slow uploads do not block other clients
        Path tmp = parent.resolve(TMP_PREFIX + UUID.randomUUID() + ".tmp");
        try {
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, tmp);
            }
            int code;
            synchronized (lock) {
                if (Files.isDirectory(file)) { send(ex, 405); return; }
                if (!Files.isDirectory(parent)) { send(ex, 409); return; }
                boolean exists = Files.exists(file);
                long oldSize = exists ? Files.size(file) : 0, newSize = Files.size(tmp);
                if (quota != null && usedBytes() - oldSize + newSize > quota) { send(ex, 507); return; }
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                code = exists ? 204 : 201;
            }
            send(ex, code);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private void delete(HttpExchange ex, String rel, Path file) throws IOException {
        if (rel.isEmpty()) { send(ex, 403); return; }
        synchronized (lock) {
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) { send(ex, 404); return; }
            deleteTree(file);
        }
        send(ex, 204);
    }

    private void mkcol(HttpExchange ex, Path file) throws IOException {
        int code;
        synchronized (lock) {
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) code = 405;
            else if (!Files.isDirectory(file.getParent())) code = 409;
            else { Files.createDirectory(file); code = 201; }
        }
        send(ex, code);
    }

    private void move(HttpExchange ex, String rel, Path file) throws IOException {
        String dest = ex.getRequestHeaders().getFirst("Destination");
        String destPath;
        try {
            destPath = dest == null ? null : new URI(dest.trim()).getPath();
        } catch (java.net.URISyntaxException e) {
            destPath = null;
        }
        if (destPath == null || !(destPath.equals("/webdav") || destPath.startsWith("/webdav/"))) {
            send(ex, 400);
            return;
        }
        String destRel = relPath(destPath);
        if (destRel == null) { send(ex, 403); return; }
        Path target = root.resolve(destRel);
        boolean overwrite = !"F".equalsIgnoreCase(
                Optional.ofNullable(ex.getRequestHeaders().getFirst("Overwrite")).orElse("T").trim());
        int code;
        synchronized (lock) {
            boolean targetExists = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) code = 404;
            else if (rel.isEmpty() || destRel.isEmpty() || target.equals(file)) code = 403;
            else if (target.startsWith(file)) code = 409; // into itself
            else if (targetExists && !overwrite) code = 412;
            else if (!Files.isDirectory(target.getParent())) code = 409;
            else {
                if (targetExists) deleteTree(target);
                Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
                code = targetExists ? 204 : 201;
            }
        }
        send(ex, code);
    }

    // ---------------------------------------------------------------- change feed

    private void getmodi(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Sync-Token");
        StringBuilder xml = new StringBuilder(XML_HEAD);
        synchronized (lock) {
            Map<String, Meta> now = scan();
            SortedSet<String> all = new TreeSet<>(snapshot.keySet());
            all.addAll(now.keySet());
            for (String p : all) {
                if (!Objects.equals(snapshot.get(p), now.get(p))) log.add(new Change(++seq, p));
            }
            snapshot = now;
            xml.append("<S:sync-token>").append(seq).append("</S:sync-token>\n");
            if (token != null) {
                long since;
                try {
                    since = Long.parseLong(token.trim());
                } catch (NumberFormatException e) {
                    since = -1;
                }
                if (since < start || since > seq) {
                    xml.append("<D:response><D:href>/webdav/</D:href>"
                            + "<D:status>HTTP/1.1 404 Not Found</D:status></D:response>\n");
                } else {
                    changesSince(xml, since, now);
                }
            }
        }
        sendXml(ex, xml.append("</D:multistatus>\n"));
    }

    private void changesSince(StringBuilder xml, long since, Map<String, Meta> now) throws IOException {
        SortedSet<String> paths = new TreeSet<>();
        for (Change c : log) if (c.seq() > since) paths.add(c.path());
        Set<String> gone = new HashSet<>();
        for (String p : paths) if (!now.containsKey(p)) gone.add(p);
        Long used = quota == null ? null : usedBytes();
        for (String p : paths) {
            if (!gone.contains(p)) {
                appendResponse(xml, p, used);
            } else if (!ancestorIn(p, gone)) {
                xml.append("<D:response><D:href>").append(href(p, false))
                        .append("</D:href><D:status>HTTP/1.1 410 Gone</D:status></D:response>\n");
            }
        }
    }

    private static boolean ancestorIn(String path, Set<String> set) {
        for (int i = path.lastIndexOf('/'); i > 0; i = path.lastIndexOf('/', i - 1)) {
            if (set.contains(path.substring(0, i))) return true;
        }
        return false;
    }

    /**
     * Every visible path below the root (the root itself is not part of the snapshot). Folders go
     * without their modification time: a folder is changed when it appears, goes or turns from
     * file to folder or back, not when a child is added or removed (the child is listed itself).
     */
    private Map<String, Meta> scan() throws IOException {
        Map<String, Meta> out = new HashMap<>();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                if (dir.equals(root)) return FileVisitResult.CONTINUE;
                if (!visible(dir)) return FileVisitResult.SKIP_SUBTREE;
                out.put(relOf(dir), new Meta(true, 0, null));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                if (visible(f)) out.put(relOf(f), new Meta(a.isDirectory(), a.isDirectory() ? 0 : a.size(), a.lastModifiedTime()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path f, IOException e) {
                return FileVisitResult.CONTINUE; // vanished while scanning: the next scan sees it gone
            }
        });
        return out;
    }

    // ---------------------------------------------------------------- helpers

    /** "/webdav/a/b/" -> "a/b" (root: ""), or null if the path tries to climb out with "..". */
    private String relPath(String davPath) {
        StringJoiner rel = new StringJoiner("/");
        for (String seg : davPath.substring("/webdav".length()).split("/")) {
            if (seg.equals("..") || seg.indexOf(0) >= 0) return null;
            if (!seg.isEmpty() && !seg.equals(".")) rel.add(seg);
        }
        return root.resolve(rel.toString()).normalize().startsWith(root) ? rel.toString() : null;
    }

    private String relOf(Path p) {
        return root.relativize(p).toString().replace(File.separatorChar, '/');
    }

    private static boolean visible(Path p) {
        return !p.getFileName().toString().startsWith(TMP_PREFIX);
    }

    private long usedBytes() throws IOException {
        return scan().values().stream().mapToLong(Meta::size).sum(); // folders count as 0
    }

    private static void deleteTree(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) { // deepest first
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(x);
        }
    }

    /** One complete D:response (a single propstat with a single D:status) for an existing entry. */
    private void appendResponse(StringBuilder xml, String rel, Long used) throws IOException {
        Path p = root.resolve(rel);
        BasicFileAttributes a;
        try {
            a = Files.readAttributes(p, BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            return; // vanished meanwhile, or a dangling link
        }
        boolean dir = a.isDirectory();
        xml.append("<D:response><D:href>").append(href(rel, dir)).append("</D:href><D:propstat><D:prop>");
        if (!rel.isEmpty()) xml.append("<D:displayname>").append(esc(p.getFileName().toString())).append("</D:displayname>");
        if (!dir) xml.append("<D:getcontentlength>").append(a.size()).append("</D:getcontentlength>");
        xml.append("<D:getlastmodified>").append(HTTP_DATE.format(a.lastModifiedTime().toInstant()))
                .append("</D:getlastmodified>");
        xml.append(dir ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
        if (dir && used != null) {
            xml.append("<D:quota-available-bytes>").append(Math.max(0, quota - used))
                    .append("</D:quota-available-bytes><D:quota-used-bytes>").append(used).append("</D:quota-used-bytes>");
        }
        Long sharingId = dir ? null : encryptionCode(p, a.size());
        if (sharingId != null) {
            xml.append("<S:encrypted/><S:encryption-code>").append(sharingId).append("</S:encryption-code>");
        }
        xml.append("<S:accesslevel>own</S:accesslevel><S:shared-resource>none</S:shared-resource>")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    /** The sharing id from a valid 36-byte encryption header, or null for any other content. */
    private static Long encryptionCode(Path p, long size) {
        if (size < 36) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p), 36))) {
            long label = in.readLong(), sharingId = in.readLong(), originalLength = in.readLong(), checksum = in.readLong();
            in.readInt(); // encrypted length, not needed here
            boolean valid = label == ENCRYPTED_LABEL && (checksum ^ label ^ sharingId ^ originalLength) == 0;
            return valid ? sharingId : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String href(String rel, boolean dir) {
        if (rel.isEmpty()) return "/webdav/";
        StringBuilder sb = new StringBuilder("/webdav");
        for (String seg : rel.split("/")) {
            // '+' may stand unescaped in a path, and is sent so, as many servers do
            sb.append('/').append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20").replace("%2B", "+"));
        }
        return esc(dir ? sb.append('/').toString() : sb.toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
    }

    private static void send(HttpExchange ex, int code, String type, CharSequence body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendXml(HttpExchange ex, CharSequence xml) throws IOException {
        send(ex, 207, "application/xml; charset=utf-8", xml);
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        int port = 8080;
        Integer httpsPort = null;
        Path root = null, keys = null, keystore = null;
        String storepass = null;
        Long quota = null;
        Map<String, String> users = new LinkedHashMap<>();
        try {
            for (int i = 0; i < args.length; i++) {
                String opt = args[i];
                if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + opt);
                String v = args[++i];
                switch (opt) {
                    case "--port" -> port = Integer.parseInt(v);
                    case "--root" -> root = Path.of(v);
                    case "--user" -> {
                        int c = v.indexOf(':');
                        if (c <= 0) throw new IllegalArgumentException("--user wants login:password");
                        users.put(v.substring(0, c), v.substring(c + 1));
                    }
                    case "--quota" -> quota = Long.parseLong(v);
                    case "--keys" -> keys = Path.of(v);
                    case "--https-port" -> httpsPort = Integer.parseInt(v);
                    case "--keystore" -> keystore = Path.of(v);
                    case "--storepass" -> storepass = v;
                    default -> throw new IllegalArgumentException("unknown option " + opt);
                }
            }
            if (root == null || users.isEmpty()) throw new IllegalArgumentException("--root and --user are required");
            if (httpsPort != null && (keystore == null || storepass == null)) {
                throw new IllegalArgumentException("--https-port needs --keystore and --storepass");
            }
        } catch (IllegalArgumentException e) {
            System.err.println("error: " + e.getMessage());
            System.err.println("usage: StandInSyncServer --root DIR --user login:password [--user ...] [--port N]"
                    + " [--quota BYTES] [--keys FILE] [--https-port N --keystore FILE.p12 --storepass PASS]");
            System.exit(2);
            return;
        }
        StandInSyncServer server = start(port, root, users, quota, keys);
        System.out.println("Listening on http://localhost:" + server.port());
        if (httpsPort != null) {
            // same instance, so both listeners share one folder and one change log
            server.listenHttps(httpsPort, keystore, storepass.toCharArray());
            System.out.println("Listening on https://localhost:" + server.servers.get(1).getAddress().getPort());
        }
    }
}
