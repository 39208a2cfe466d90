package com.gardenex.javaclient.sync.webdav;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.standin.StandInSyncServer;
import com.gardenex.sync.dto.FileMetaData;
import com.gardenex.sync.filesystem.FileSystemException;
import com.gardenex.sync.filesystem.FileSystemExceptionCode;
import com.gardenex.sync.webdav.WebdavFileMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTTPS stand-in, whose self-signed certificate the client meets as it would in use.
 */
class HttpsStandInTest {

    /**
     * A relative path, resolved against the working directory, so both tests need a working
     * directory that contains stubs/server with the keystore, trust store and hosts file.
     */
    private static final Path STUBS = Path.of("stubs", "server");

    @TempDir
    Path root;

    private static StandInSyncServer https(Path root, int port, String login, String password) throws Exception {
        // The two nulls mean no quota and no keys file, so listings carry no quota properties and
        // a sign-in reply has empty key lists.
        return StandInSyncServer.startHttps(port, root, Map.of(login, password), null, null,
                STUBS.resolve("standin.p12"), "standin".toCharArray());
    }

    @Test
    void treeLoadMeetsTheUntrustedCertificateAndLoadsOnceTrusted() throws Throwable {
        Files.createDirectories(root.resolve("docs"));
        // Port 0 lets the system pick a free port, which server.port() reads back for the
        // account's address.
        StandInSyncServer server = https(root, 0, "demo", "secret");
        try {
            EGardenexAccount account = new EGardenexAccount();
            account.setDomain("https://localhost:" + server.port());
            account.setLogin("demo");
            account.setPassword("secret");
            account.setTrustInvalidCertificates(Boolean.FALSE);
            FileMetaData rootFolder = new WebdavFileMetaData("/");

            // the shape FXMLConfigurationNode.tryLoadFiles asks about trusting the certificate for
            FileSystemException ex = assertThrows(FileSystemException.class, () ->
                    new SlagridWebdavRemoteFileSystem(account, account.getLoginData(), null, InternalLoggerImpl.getImpl(), null).list(rootFolder));
            assertEquals(FileSystemExceptionCode.OTHER, ex.getCode());
            // The handshake failure sits exactly three causes below the FileSystemException, so
            // any change in how the client wraps errors breaks this line.
            assertInstanceOf(SSLHandshakeException.class, ex.getCause().getCause().getCause());

            account.setTrustInvalidCertificates(Boolean.TRUE);
            List<FileMetaData> list = new SlagridWebdavRemoteFileSystem(account, account.getLoginData(), null, InternalLoggerImpl.getImpl(), null).list(rootFolder);
            assertEquals("/docs", list.get(0).getFullPath());
        } finally {
            server.stop();
        }
    }

    /** The README's command: sync.example is this machine by the hosts file, and the certificate is trusted by settings. */
    @Test
    void loadToolCallsSucceedAgainstTheHttpsStandIn() throws Exception {
        StandInSyncServer server = https(root, 443, "demo_user", "PASSWORD_PLACEHOLDER");
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djdk.net.hosts.file=" + STUBS.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + STUBS.resolve("standin-trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=standin",
                "-cp", System.getProperty("java.class.path"), "com.gardenex.other.MultiThreadPropfind")
                .redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            long finished = 0;
            String line;
            // 10 threads of 10 calls; the tool keeps running once they are done
            while (finished < 100 && (line = out.readLine()) != null) {
                lines.add(line);
                finished += line.startsWith("Finish ") ? 1 : 0;
            }
            assertEquals(100, finished, String.join("\n", lines));
        } finally {
            // The child is killed even after a failed assertion, with the wait bounded to 10
            // seconds, before the server goes down.
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            server.stop();
        }
        // Checked after cleanup over every collected line, including error output merged in by
        // redirectErrorStream.
        assertTrue(lines.stream().noneMatch(l -> l.contains("Exception")), String.join("\n", lines));
    }
}
