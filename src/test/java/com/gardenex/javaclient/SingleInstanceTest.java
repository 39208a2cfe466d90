/*
 * Starts the client as a separate Java process whose user.home is a fresh temporary folder, so its
 * lock and database stay apart from the real home and from the other test. One test launches a
 * second instance against the same home and expects it to print "Already Running..." and exit
 * while the first keeps running. The other places a database and journal copied in the middle of a
 * transaction, then checks that launching the client restores the rows. Both tests use start to
 * build the command line and kill their processes in a finally block.
 */
package com.gardenex.javaclient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 1: one instance per user, and a start after a crash. The client is started as its own
 * program on the display the tests run on.
 */
class SingleInstanceTest {

    /**
     * JUnit creates a new folder for each test. It is passed as user.home, so the lock and
     * database paths below resolve inside it.
     */
    @TempDir
    Path home;

    /**
     * The process's stdout and stderr go to one file, which the tests read after it exits. Each
     * listed class comes from a JavaFX jar; distinct keeps a location only once if two classes
     * share it.
     */
    private Process start(Path output) throws Exception {
        // the JavaFX runtime goes on the module path, as the launcher wants for an Application
        String modulePath = Stream.of(javafx.scene.control.Button.class, javafx.fxml.FXMLLoader.class,
                        javafx.scene.web.WebView.class, javafx.scene.Node.class, javafx.beans.Observable.class,
                        javafx.scene.media.Media.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath())
                .distinct().collect(Collectors.joining(File.pathSeparator));
        // Uses the same java binary and classpath as the test JVM, so the client's classes and
        // libraries resolve in the child process.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "--module-path", modulePath, "--add-modules", "javafx.controls,javafx.fxml,javafx.web",
                "-cp", System.getProperty("java.class.path"), GardenexApplication.class.getName())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    @Test
    void secondStartSaysAlreadyRunningAndExits() throws Exception {
        Process first = start(home.resolve("first.log"));
        try {
            // Waiting for the lock file to appear is the only sign that the first instance is
            // running. The wait stops after 30 seconds, and the test carries on even if the file
            // never shows up.
            Path lock = home.resolve(".gardenex/lock");
            long end = System.currentTimeMillis() + 30_000;
            while (!Files.exists(lock) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            Thread.sleep(2000);
            Process second = start(home.resolve("second.log"));

            // waitFor returns false if the process is still alive after 60 seconds, and that fails
            // the assertion.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start exits");
            List<String> said = Files.readAllLines(home.resolve("second.log"));
            // The second instance's whole log is the failure message, so a failed run shows what
            // it printed.
            assertTrue(said.contains("Already Running..."), String.join("\n", said));
            assertTrue(first.isAlive(), "the first one goes on");
        } finally {
            // Waits up to ten seconds for the killed process to end, before JUnit deletes the
            // temporary home.
            first.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void startAfterACrashRollsTheUnfinishedTransactionBack(@TempDir Path before) throws Exception {
        Path db = Files.createDirectories(home.resolve(".gardenex")).resolve("gardenex.db");
        Path journal = db.resolveSibling("gardenex.db-journal");
        // The transaction runs on a copy in a separate folder, so the client's location gets only
        // the files as they were copied mid-transaction.
        Path running = before.resolve("gardenex.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + running)) {
            c.createStatement().execute("create table t (v text)");
            // 200 rows of 2000 characters each is about 400 KB, far more pages than a one-page
            // cache holds. The update below therefore spills changed pages into the database file.
            for (int i = 0; i < 200; i++) {
                c.createStatement().execute("insert into t values ('" + "x".repeat(2000) + "')");
            }
            // a change too big for the cache is written into the database file before its commit;
            // the files are copied as a crash would leave them
            c.createStatement().execute("pragma cache_size = 1");
            c.setAutoCommit(false);
            // Every value keeps its length but now starts with 'y'. If the client kept this
            // change, fewer than 200 rows would match 'x%'.
            c.createStatement().execute("update t set v = 'y' || substr(v, 2)");
            // Copied while the transaction is open: the database file holds some updated pages,
            // and the journal holds their original contents.
            Files.copy(running, db);
            Files.copy(running.resolveSibling("gardenex.db-journal"), journal);
            // Rolls back only the copy in before; the copied files under home stay as they were.
            c.rollback();
        }

        Process client = start(home.resolve("client.log"));
        try {
            long end = System.currentTimeMillis() + 30_000;
            // Waits up to 30 seconds for the journal to go away after the client opens the
            // database.
            while (Files.exists(journal) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            Thread.sleep(3000);
        } finally {
            client.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            ResultSet rows = c.createStatement().executeQuery("select count(*) from t where v like 'x%'");
            rows.next();
            // A count of 200 means every page the update wrote was put back from the journal.
            assertEquals(200, rows.getInt(1));
        }
    }
}
