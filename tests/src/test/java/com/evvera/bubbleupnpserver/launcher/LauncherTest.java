package com.evvera.bubbleupnpserver.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// Runs the built launcher jars as a user does: each in a fresh folder, with the stand-ins of stubs/.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LauncherTest {
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Resolved against the working directory, so the stubs/ and NNN_launcher/ module folders must
     * sit under its parent.
     */
    static final Path ROOT = Path.of("..").toAbsolutePath().normalize();
    static final Path SERVER_JAR = ROOT.resolve("stubs/target/BubbleUPnPServer.jar");
    static final Path STUBS_JAR = ROOT.resolve("stubs/target/BubbleUPnPServer-stubs.jar");
    /**
     * The same file is the proxy's TLS key and each launcher's trust store, both with the password
     * "changeit".
     */
    static final Path KEYSTORE = ROOT.resolve("stubs/download.p12");
    static Process downloadStandIn;
    static final BlockingQueue<String> downloads = new LinkedBlockingQueue<>();
    static int downloadPort;
    static int deadPort; // nothing listens there: the download stand-in is not running

    @TempDir
    Path dir;
    Path mainJar;
    Process process;
    BufferedReader out;
    StringBuilder output;

    @BeforeAll
    static void startDownloadStandIn() throws Exception {
        downloadStandIn = new ProcessBuilder(JAVA, "-cp", STUBS_JAR.toString(), "stubs.DownloadProxy",
                SERVER_JAR.toString(), KEYSTORE.toString(), "changeit", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(downloadStandIn.getInputStream()));
        downloadPort = Integer.parseInt(reader.readLine().replaceAll(".* ", ""));
        new Thread(() -> reader.lines().forEach(downloads::add)).start();
        // A socket bound to port 0 is closed at once, so its free port is left with no listener,
        // and downloads routed there fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
    }

    @AfterAll
    static void stopDownloadStandIn() {
        downloadStandIn.destroy();
    }

    @BeforeEach
    void mainJarInFolder() {
        // The temporary folder is the launcher's working directory, so this is where a launcher
        // looks for or downloads the main jar.
        mainJar = dir.resolve("BubbleUPnPServer.jar");
    }

    @AfterEach
    void stopLauncher() {
        // Forcible, so a launcher left running by a failed assertion does not outlive its test.
        process.destroyForcibly();
    }

    static String launcherJar(String launcher) {
        return ROOT.resolve(launcher + "_launcher/target/" + launcher + "_launcher.jar").toString();
    }

    void start(int port, String... javaArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port,
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port,
                "-Djavax.net.ssl.trustStore=" + KEYSTORE, "-Djavax.net.ssl.trustStorePassword=changeit"));
        command.addAll(List.of(javaArgs));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        output = new StringBuilder();
    }

    void startLauncher(String launcher, int port, String... args) throws Exception {
        List<String> javaArgs = new ArrayList<>(List.of("-jar", launcherJar(launcher)));
        javaArgs.addAll(List.of(args));
        start(port, javaArgs.toArray(new String[0]));
    }

    /**
     * Consumes lines until one contains text and returns that line, keeping all of them in output.
     * Lines read before a match are gone, so successive awaits must follow the order of the
     * output. At end of stream fail throws with everything read.
     */
    String await(String text) throws Exception {
        for (String line; (line = out.readLine()) != null; ) {
            output.append(line).append('\n');
            if (line.contains(text))
                return line;
        }
        return fail("no line with '" + text + "' in:\n" + output);
    }

    void send(String line) {
        // Autoflush sends the line to the child's standard input at once.
        PrintStream in = new PrintStream(process.getOutputStream(), true);
        in.println(line);
    }

    int exit() throws Exception {
        // Reads all remaining output before waiting, so the child cannot block on a full pipe and
        // the later checks on output see everything.
        out.lines().forEach(line -> output.append(line).append('\n'));
        return process.waitFor();
    }

    static String logFile(String launcher) {
        // 002 keeps its log under a different name.
        return launcher.equals("002") ? "update.log" : "BubbleUPnPServerLauncher.log";
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "003"})
    void startAndLogging(String launcher) throws Exception {
        Path data = Files.createDirectory(dir.resolve("data"));
        // With no main jar and no reachable download, the launcher logs and then ends, so exit
        // returns.
        startLauncher(launcher, deadPort, "-dataDir", data.toString());
        String line = await("launcher version: 1.0");
        // Matches NiceFormatter's layout: date, time with milliseconds, level, message.
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO launcher version: 1.0"), line);
        exit();
        assertTrue(Files.readString(data.resolve(logFile(launcher))).contains(line));

        Path quiet = Files.createDirectory(dir.resolve("quiet"));
        startLauncher(launcher, deadPort, "-nologstdout", "-nologfile", "-dataDir", quiet.toString());
        await("logging to stdout disabled");
        await("logging to file disabled");
        exit();
        assertFalse(output.toString().contains("launcher version"), output.toString());
        // Neither flag leaves a log file behind.
        assertEquals(0, quiet.toFile().list().length);

        // A data folder that does not exist only loses the file log; logging to stdout goes on.
        startLauncher(launcher, deadPort, "-dataDir", dir.resolve("missing").toString());
        await("failed to create FileHandler");
        await("launcher version: 1.0");
        exit();
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "003"})
    void firstRunDownload(String launcher) throws Exception {
        startLauncher(launcher, downloadPort);
        await("server stand-in running");
        // The downloaded jar must be byte for byte the served one.
        assertArrayEquals(Files.readAllBytes(SERVER_JAR), Files.readAllBytes(mainJar));
        // through a TLS tunnel the stand-in sees only the path, a plain http request names the whole URL
        String request = downloads.poll(10, TimeUnit.SECONDS);
        assertTrue(request.startsWith("download stand-in: /"), request);
        send("exit");
        assertEquals(0, exit());

        // Without the jar and with the download failing, the server must not start and
        // Utils.downloadFile must leave no file.
        Files.delete(mainJar);
        startLauncher(launcher, deadPort);
        exit();
        assertFalse(output.toString().contains("server stand-in running"), output.toString());
        assertFalse(Files.exists(mainJar));
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "003"})
    void runAndRestart(String launcher) throws Exception {
        Files.copy(SERVER_JAR, mainJar);
        startLauncher(launcher, deadPort, "-dataDir", dir.toString(), "x");
        await("server stand-in running, args: [-dataDir, " + dir + ", x]");
        send("restart");
        await("server stand-in running");
        send("exit");
        await(launcher.equals("002") ? "launcher shutdown complete" : "launcher exited gracefully");
        assertEquals(0, exit());
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "003"})
    void update(String launcher) throws Exception {
        Path data = Files.createDirectory(dir.resolve("data"));
        Files.copy(SERVER_JAR, mainJar);
        startLauncher(launcher, deadPort, "-dataDir", data.toString());
        await("server stand-in running");
        // a new main jar: the stand-in's with one more entry
        Path update = Files.createDirectory(dir.resolve("update"));
        Path newJar = Files.copy(SERVER_JAR, update.resolve("BubbleUPnPServer.jar"));
        // Opening the jar as a zip file system and adding an entry changes its bytes, so the test
        // can tell the new jar from the old one.
        try (FileSystem zip = FileSystems.newFileSystem(newJar)) {
            Files.writeString(zip.getPath("new.txt"), "new");
        }
        byte[] newJarBytes = Files.readAllBytes(newJar);
        Files.writeString(update.resolve("extra.txt"), "extra");
        send("update");
        await("server stand-in running");
        assertArrayEquals(newJarBytes, Files.readAllBytes(mainJar));
        assertEquals("extra", Files.readString(dir.resolve("extra.txt")));
        assertFalse(Files.exists(update));
        assertTrue(Files.readString(data.resolve(logFile(launcher))).contains("updated BubbleUPnPServer.jar"));

        // A second update with no update/ folder is logged and still leads to a restart.
        send("update");
        await("server stand-in running");
        send("exit");
        exit();
        assertTrue(Files.readString(data.resolve(logFile(launcher))).contains("update directory does not exist"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "003"})
    void stop(String launcher) throws Exception {
        Files.copy(SERVER_JAR, mainJar);
        startLauncher(launcher, deadPort);
        await("server stand-in running");
        process.toHandle().destroy(); // SIGTERM, leaving the output readable
        await("server stand-in shut down");
        await("main thread shut down");
        exit();
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "003"})
    void windowsService(String launcher) throws Exception {
        Files.copy(SERVER_JAR, mainJar);
        // ServiceHost creates the launcher's Main as a Service and passes "service" to
        // serviceMain.
        start(deadPort, "-cp", launcherJar(launcher) + File.pathSeparator + STUBS_JAR, "stubs.ServiceHost",
                "com.evvera.bubbleupnpserver.launcher.Main", "service");
        await("server stand-in running, args: [service]");
        // Any line makes ServiceHost send SERVICE_CONTROL_STOP.
        send("stop");
        await("server stand-in shut down");
        assertEquals(0, exit());
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "003"})
    void failure(String launcher) throws Exception {
        // An empty but valid jar: the launcher finds it, but the server class is missing from it.
        new JarOutputStream(Files.newOutputStream(mainJar)).close();
        startLauncher(launcher, deadPort, "-dataDir", dir.toString());
        await("SEVERE java.lang.ClassNotFoundException: com.evvera.bubbleupnpserver.server.Main");
        assertNotEquals(0, exit());
        assertTrue(Files.readString(dir.resolve(logFile(launcher))).contains("SEVERE java.lang.ClassNotFoundException"));
    }
}
