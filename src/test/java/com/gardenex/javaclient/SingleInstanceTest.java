package com.gardenex.javaclient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 1: one instance per user. The client is started as its own program, twice, on the display
 * the tests run on.
 */
class SingleInstanceTest {

    @TempDir
    Path home;

    private Process start(Path output) throws Exception {
        // the JavaFX runtime goes on the module path, as the launcher wants for an Application
        String modulePath = Stream.of(javafx.scene.control.Button.class, javafx.fxml.FXMLLoader.class,
                        javafx.scene.web.WebView.class, javafx.scene.Node.class, javafx.beans.Observable.class,
                        javafx.scene.media.Media.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath())
                .distinct().collect(Collectors.joining(File.pathSeparator));
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "--module-path", modulePath, "--add-modules", "javafx.controls,javafx.fxml,javafx.web",
                "-cp", System.getProperty("java.class.path"), GardenexApplication.class.getName())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    @Test
    void secondStartSaysAlreadyRunningAndExits() throws Exception {
        Process first = start(home.resolve("first.log"));
        try {
            Path lock = home.resolve(".gardenex/lock");
            long end = System.currentTimeMillis() + 30_000;
            while (!Files.exists(lock) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            Thread.sleep(2000);
            Process second = start(home.resolve("second.log"));

            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start exits");
            List<String> said = Files.readAllLines(home.resolve("second.log"));
            assertTrue(said.contains("Already Running..."), String.join("\n", said));
            assertTrue(first.isAlive(), "the first one goes on");
        } finally {
            first.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
