/*
 * Starts WebServerLauncher, and WebServerPreferencesStore's main, in separate JVMs and checks
 * their output, exit codes and HTTP answers. Child builds a java command line from the test's own
 * classpath with a fresh preferences root under the temp directory. It merges stderr into stdout
 * and collects the output on a daemon thread: waitFor polls that output for a text, exitCode waits
 * for the end, and close destroys the process. Where a child must see settings the test stored
 * itself, the test JVM's userRoot is passed as a later -D option; the later value is the one the
 * child JVM uses. Each test uses its own ports.
 */
package com.lanrarix.webserver.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.webserver.launch.logging.TornadoLogFormatter;
import com.lanrarix.webserver.server.VersionWebServerDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's jobs, each run as the README starts it: WebServerLauncher.main in its own JVM
 * (ports 18150-18199), with the stored settings kept in a temporary preferences root.
 */
class WebServerLauncherTest {

    /**
     * Given after the JVM options, so arguments that follow it go to main.
     */
    private static final String LAUNCHER = WebServerLauncher.class.getName();
    /**
     * Printed by the launcher when it has started; tests wait for it before calling the server.
     */
    private static final String STARTED = "Tornado started.";

    @TempDir
    Path dir;

    @Test
    void startsHttpsOnlyAndRefusesBusyPortAndBadContext() throws Exception {
        Path keystore = dir.resolve("ks.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keystore", keystore.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());

        try (Child https = new Child(Map.of(), "-Dhttp.disable=true", "-Dssl.port=18150", "-Daddress.listen=127.0.0.1",
                "-DhttpContext=/tornado", "-Djavax.net.ssl.keyStore=" + keystore, "-Djavax.net.ssl.keyStorePassword=changeit",
                LAUNCHER)) {
            assertTrue(https.waitFor(STARTED), https.out.toString());
            assertTrue(https.out.toString().contains("Listening on 18150 (https) on interface:127.0.0.1"), https.out.toString());

            // The client trusts the same keystore the server presents, so the self-signed
            // certificate passes the handshake.
            KeyStore trusted = KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
            HttpResponse<String> page = client.send(
                    HttpRequest.newBuilder(URI.create("https://127.0.0.1:18150/tornado/no/such/page")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // An unknown path under the context gets the server's own 404 page.
            assertEquals(404, page.statusCode());
            assertTrue(page.body().contains("Ouch, 404"), page.body());
            // A response that is no error keeps its own body.
            HttpResponse<String> options = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:18150/tornado/"))
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, options.statusCode());
            assertFalse(options.body().contains("Ouch"), options.body());

            // A second launcher on the port already held by the running one must exit with code 1
            // and say so.
            try (Child busy = new Child(Map.of(), "-Dport=18150", LAUNCHER)) {
                assertEquals(1, busy.exitCode());
                assertTrue(busy.out.toString().contains("Unable to start on port 18150"), busy.out.toString());
            }
        }
        // A context path containing a dot is refused at start with exit code 1.
        try (Child badContext = new Child(Map.of(), "-Dport=18151", "-DhttpContext=/a.b", LAUNCHER)) {
            assertEquals(1, badContext.exitCode());
            assertTrue(badContext.out.toString().contains("Invalid http context path [/a.b]"), badContext.out.toString());
        }
    }

    @Test
    void storedWorkingAreaIsPurgedAndLockedUnlessLockFileSkipped() throws Exception {
        // The test JVM's own preferences; its userRoot is handed to the children through
        // sameStore, so they read this working area.
        WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        prefs.setWorkingArea(dir.resolve("working").toString());
        prefs.flush();
        // A leftover file under the stored working area's templateStore; starting the server must
        // remove it.
        File oldCopy = new File(dir.toFile(), "working/templateStore/old.docx");
        assertTrue(oldCopy.getParentFile().mkdirs() && oldCopy.createNewFile());
        String sameStore = "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot");
        try (Child first = new Child(Map.of(), sameStore, "-Dport=18155", LAUNCHER)) {
            assertTrue(first.waitFor(STARTED), first.out.toString());
            // The first instance takes a lock file inside the working area.
            assertTrue(new File(dir.toFile(), "working/temp/tomcat/.dmLockFile").isFile());
            assertFalse(oldCopy.exists());
            // A second instance on the same working area finds the lock held and exits with code
            // 1.
            try (Child second = new Child(Map.of(), sameStore, "-Dport=18156", LAUNCHER)) {
                assertEquals(1, second.exitCode());
                assertTrue(second.out.toString().contains("Tornado lock file can't be created or already in use"));
            }
            // With lockfile.skip, a second instance starts on the same working area despite the
            // lock.
            try (Child skipping = new Child(Map.of(), sameStore, "-Dport=18156", "-Dlockfile.skip=true", LAUNCHER)) {
                assertTrue(skipping.waitFor(STARTED), skipping.out.toString());
            }
        } finally {
            // Clears the stored working area so later launches from this JVM's preferences don't
            // pick it up.
            prefs.setWorkingArea("");
            prefs.flush();
        }
    }

    @Test
    void helpVersionClearConfigAndStoredSettingsDump() throws Exception {
        String version = VersionWebServerDownload.getInstance().getFullVersionString();
        assertFalse(version.contains("null"), version);
        // -version comes after the class name, so it reaches main, which prints the version and
        // exits with code 1.
        try (Child child = new Child(Map.of(), LAUNCHER, "-version")) {
            assertEquals(1, child.exitCode());
            assertEquals(version, child.out.toString().trim());
        }
        try (Child child = new Child(Map.of(), LAUNCHER, "--help")) {
            assertEquals(1, child.exitCode());
            assertTrue(child.out.toString().contains("usage: java <options> -jar lanrarixTornado.war <args>"));
            assertTrue(child.out.toString().contains("eg. -Dssl.port=443"));
        }

        // A secret is stored in its encrypted form and read back as it went in.
        WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        prefs.setAccessKey("s3cret-key");
        prefs.flush();
        // Reading the key back returns the plain value that was set.
        assertEquals("s3cret-key", prefs.getAccessKey());
        String sameStore = "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot");
        String dumpClass = WebServerPreferencesStore.class.getName();
        // WebServerPreferencesStore's main, on the same root, prints the stored entries as XML:
        // the accessKey entry is listed, but the plain value set above is not.
        try (Child dump = new Child(Map.of(), sameStore, dumpClass)) {
            assertEquals(0, dump.exitCode());
            assertTrue(dump.out.toString().contains("<entry key=\"accessKey\""), dump.out.toString());
            assertFalse(dump.out.toString().contains("s3cret-key"));
        }
        // The prompt's default is n; the answer y is written only after the prompt shows, then the
        // child reports the settings cleared and exits with code 0.
        try (Child clear = new Child(Map.of(), sameStore, LAUNCHER, "-clearConfig")) {
            assertTrue(clear.waitFor("y|n [n]?"));
            // The child's stdin is buffered, so the answer reaches it only once flushed.
            clear.process.getOutputStream().write("y\n".getBytes());
            clear.process.getOutputStream().flush();
            assertEquals(0, clear.exitCode());
            assertTrue(clear.out.toString().contains("cleared"));
        }
        // After clearing, the dump no longer holds an accessKey entry.
        try (Child dump = new Child(Map.of(), sameStore, dumpClass)) {
            assertEquals(0, dump.exitCode());
            assertFalse(dump.out.toString().contains("accessKey"), dump.out.toString());
        }
    }

    @Test
    void portComesFromTheEnvironment() throws Exception {
        // No -Dport is given; the port 18160 comes only from the LANRARIX_PORT environment
        // variable.
        try (Child child = new Child(Map.of("LANRARIX_PORT", "18160"), LAUNCHER)) {
            assertTrue(child.waitFor(STARTED), child.out.toString());
            assertTrue(get("http://127.0.0.1:18160/x").contains("Ouch, 404"));
        }
    }

    @Test
    void consoleLoggingAtStartAndLevelOverride() throws Exception {
        try (Child child = new Child(Map.of(), "-Dport=18165", LAUNCHER)) {
            assertTrue(child.waitFor(STARTED), child.out.toString());
            // Expected start line: time with milliseconds, the thread in brackets, the level
            // padded to five characters, then the logger name and message.
            assertTrue(child.out.toString().matches("(?s).*\\d\\d:\\d\\d:\\d\\d,\\d{3} \\[main\\] INFO  "
                    + "com\\.lanrarix\\.webserver\\.launch\\.WebServerLauncher - Starting Tornado Server.*"), child.out.toString());
        }
        // With log.level=WARN no INFO line appears, so the port is polled instead of waiting for
        // the start text: up to 100 tries, 200 ms apart.
        try (Child child = new Child(Map.of(), "-Dport=18166", "-Dlog.level=WARN", LAUNCHER)) {
            String page = null;
            for (int i = 0; i < 100 && page == null; i++) {
                try {
                    page = get("http://127.0.0.1:18166/x");
                } catch (IOException notYet) {
                    Thread.sleep(200);
                }
            }
            assertTrue(page.contains("Ouch, 404"));
            assertFalse(child.out.toString().contains("INFO"), child.out.toString());
        }
        // The formatter fills {0}-style parameters, so "Listening on {0}" with 18167 reads
        // "Listening on 18167".
        LogRecord record = new LogRecord(Level.INFO, "Listening on {0}");
        record.setParameters(new Object[] { "18167" });
        assertTrue(new TornadoLogFormatter().format(record).contains("Listening on 18167"));
    }

    /**
     * Throws IOException while nothing listens on the port, which lets the polling loop retry.
     */
    private static String get(String url) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** A JVM running the given main class; the stored settings go to a fresh root unless one is given. */
    private class Child implements AutoCloseable {
        final Process process;
        /**
         * A StringBuffer because the reader thread appends while the test thread reads; its
         * methods are synchronized.
         */
        final StringBuffer out = new StringBuffer();
        final Thread reader;

        Child(Map<String, String> env, String... args) throws IOException {
            // The fresh userRoot comes before args, so a userRoot option in args overrides it.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "-Djava.util.prefs.userRoot=" + dir.resolve("prefs-" + System.nanoTime())));
            command.addAll(List.of(args));
            // Merging stderr lets one buffer hold everything the child prints; the working
            // directory is the test's temp directory.
            ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
            builder.environment().putAll(env);
            process = builder.start();
            // Reads one char at a time, so text that has no line end, such as the "y|n [n]?"
            // prompt, shows up at once.
            reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    int c;
                    while ((c = r.read()) != -1) {
                        out.append((char) c);
                    }
                } catch (IOException e) {
                    // process gone
                }
            });
            // Daemon, so a reader still blocked on a running child doesn't keep the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** True once the output holds the text; false when the JVM ends or 30 s pass first. */
        boolean waitFor(String text) throws InterruptedException {
            // 300 checks 100 ms apart, about 30 seconds in all.
            for (int i = 0; i < 300; i++) {
                if (out.indexOf(text) != -1) {
                    return true;
                }
                // Once the child has ended, a last look catches output the reader appended
                // meanwhile; i > 0 gives a child found dead on the first check at least one 100 ms
                // pause first.
                if (!process.isAlive() && i > 0) {
                    return out.indexOf(text) != -1;
                }
                Thread.sleep(100);
            }
            return false;
        }

        int exitCode() throws InterruptedException {
            // Fails with the collected output if the child runs longer than 30 seconds.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), out.toString());
            // Lets the reader drain the child's last output before callers inspect out.
            reader.join(5000);
            return process.exitValue();
        }

        @Override
        public void close() throws InterruptedException {
            // Stops the child and waits up to 10 seconds; this has no effect on a child that has
            // already exited.
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
