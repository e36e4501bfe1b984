/*
 * Runs the server JAR in a loop and acts on its return code. Each pass downloads the JAR if it is
 * absent, loads the server entry class through a URLClassLoader and calls mainLauncher by
 * reflection. The return code decides whether to stop, restart, or apply the update directory and
 * then restart. Static fields hold the loader and the reflected methods. The main loop, doUpdate,
 * the JVM shutdown hook and the Windows service callbacks all share them, and shutdown uses them
 * to stop the running server.
 */
package com.evvera.bubbleupnpserver.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

// Features:
// - run as Windows Service
// - restart
// - download of main JAR at first run
// - handling of update

public class Main extends AbstractService {
    private static final Logger log = Logger.getLogger(Main.class.getName());

    /**
     * Return codes of mainLauncher: 0 leaves the loop, any other value restarts, and 2 also
     * applies the update first.
     */
    final static public int NO_RESTART = 0;
    final static public int RESTART = 1;
    final static public int RESTART_AND_UPDATE = 2;

    /**
     * Resolved against the working directory, not dataDir, for both the download and the class
     * loader.
     */
    final static String mainJarFilename = "BubbleUPnPServer.jar";
    final static String VERSION = "1.0";

    /**
     * Set by serviceMain before main runs, so no JVM shutdown hook is installed for the service.
     */
    static boolean isRunAsWindowsService;
    static ClassLoader originalClassLoader;
    /**
     * Cached across restarts so the JAR is opened once; doUpdate nulls all three when the JAR is
     * replaced, forcing a reload on the next pass.
     */
    static URLClassLoader urlClassLoader;
    static Method mainMethod;
    private static Method shutdownMethod;

    /**
     * Only the launcher log file is written here.
     */
    private static File dataDir = new File(System.getProperty("user.dir"));
    static boolean nologstdout;
    static boolean nologfile;


    @SuppressWarnings("unused")
    private static void scheduleShutdownTest() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    shutdown();
                } catch (Exception e) {
                    log.warning("invoke failed: " + e);
                }
            }
        }, 15, TimeUnit.SECONDS);
        executorService.shutdown();
    }

    /**
     * -dataDir takes the next argument and is ignored when it comes last; unknown arguments are
     * skipped, and the full array still reaches the server.
     */
    private static void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if ("-nologstdout".equals(arg)) {
                nologstdout = true;
            } else if ("-nologfile".equals(arg)) {
                nologfile = true;
            } else if ("-dataDir".equals(arg) && i != args.length - 1) {
                dataDir = new File(args[i + 1]);
            }
        }
    }

    public static void main(String[] args) throws Throwable {

        parseArgs(args);

        initLogging();

        log.info(String.format("launcher version: %s", VERSION));

        try {

            // Kept so doUpdate can restore it before closing the JAR's loader.
            originalClassLoader = Thread.currentThread().getContextClassLoader();

            setShutdownHook();

            int exitReturnCode;
            do {
                File mainJarFile = new File(mainJarFilename);
                if (!mainJarFile.exists()) {
                    log.info(String.format("first time setup: downloading %s, please wait...", mainJarFilename));

                    // On a failed download main returns without starting the server; the finally
                    // block still closes logging.
                    if (!Utils.downloadFile(String.format("https://downloads.example/server/core/%s", mainJarFilename), mainJarFile)) {
                        return;
                    }

                    log.info(String.format("downloaded %s successfully", mainJarFilename));
                }

                if (urlClassLoader == null) {
                    // The single-argument constructor uses the system class loader as parent.
                    urlClassLoader = new URLClassLoader(new URL[]{mainJarFile.toURI().toURL()});
                    Thread.currentThread().setContextClassLoader(urlClassLoader);
                    log.info("opened URLClassLoader");

                    Class<?> mainClass = urlClassLoader.loadClass("com.evvera.bubbleupnpserver.server.Main");
                    // mainLauncher must be public static, take String[] and return an int, which
                    // the cast below unboxes; shutdown takes no arguments.
                    mainMethod = mainClass.getMethod("mainLauncher", args.getClass());
                    shutdownMethod = mainClass.getMethod("shutdown");
                }

                log.info("Running BubbleUPnP Server...");

                // Launcher handlers are released while the server runs and recreated in finally,
                // even if invoke throws.
                closeLogging();
                try {
                    // An exception from the server arrives wrapped in InvocationTargetException
                    // and ends the loop through the outer catch.
                    exitReturnCode = (int) mainMethod.invoke(null, (Object) args);
                } finally {
                    initLogging();
                }
                log.info(String.format(Locale.ROOT, "BubbleUPnP Server exited with return code: %d", exitReturnCode));

                // A return code of 2 applies the update, then the loop condition (2 != 0) starts
                // the server again from the new files.
                if (exitReturnCode == RESTART_AND_UPDATE) {
                    doUpdate();
                }
            } while (exitReturnCode != NO_RESTART);
            log.info("launcher exited gracefully");
        } catch (Throwable e) {

            // Logs the full trace and rethrows, so serviceMain or the JVM still sees the failure.
            log.severe(Utils.getBackTrace(e));
            throw e;
        } finally {
            closeLogging();
        }
    }

    private static void closeLogging() {
        // reset closes and removes the handlers of every logger.
        LogManager.getLogManager().reset();
    }

    /**
     * Each call builds new handlers; the file is opened in append mode, so restarts extend one
     * log. A FileHandler failure only prints to stderr and leaves stdout logging.
     */
    private static void initLogging() {
        Handler h = null;
        NiceFormatter f = new NiceFormatter();

        if (nologstdout) {
            System.out.println("logging to stdout disabled");
        } else {
            h = new SystemLoggingHandler(System.out, f);
        } // if

        Handler fh = null;

        if (nologfile) {
            System.out.println("logging to file disabled");
        } else {

            try {
                File file = new File(dataDir, "BubbleUPnPServerLauncher.log");
                fh = new FileHandler(file.getAbsolutePath(), true);
                fh.setFormatter(f);
            } catch (Exception e) {
                System.err.println("failed to create FileHandler: " + e);
            } // catch
        }

        resetRootHandler(h, fh);
        LogManager.getLogManager().getLogger("").setLevel(Level.INFO);
    }

    /**
     * Replaces every root handler; null entries, from disabled outputs, are skipped.
     */
    private static void resetRootHandler(Handler... handlers) {
        Logger globalLogger = LogManager.getLogManager().getLogger("");
        Handler[] globalHandlers = globalLogger.getHandlers();
        for (Handler h : globalHandlers) {
            globalLogger.removeHandler(h);
        }
        for (Handler h : handlers) {
            if (h != null)
                LogManager.getLogManager().getLogger("").addHandler(h);
        } // for
    }

    /**
     * Moves each file from the update directory into the working directory, replacing same-named
     * files, then deletes the directory in any case.
     */
    private static void doUpdate() throws InterruptedException {

        File updateDir = new File("update");

        try {

            if (!updateDir.exists()) {
                log.warning("update directory does not exist");
                return;
            } // if

            File[] updateFiles = updateDir.listFiles();
            if (updateFiles == null) {
                log.warning("cannot enumerate files in update directory");
                return;
            } // if

            log.info(String.format(Locale.ROOT, "files to update: %d", updateFiles.length));
            for (File f : updateFiles) {

                // Before the main JAR is replaced, the context loader is restored and the JAR's
                // loader closed after a 5 second pause; the nulled fields make main reopen the new
                // JAR.
                if (mainJarFilename.equals(f.getName())) {
                    Thread.sleep(5000);
                    Thread.currentThread().setContextClassLoader(originalClassLoader);
                    try {
                        urlClassLoader.close();
                        log.info("closed URLClassLoader");

                    } catch (IOException e) {
                        log.warning("closing URLClassLoader failed:");
                        log.warning(Utils.getBackTrace(e));
                    }
                    urlClassLoader = null;
                    mainMethod = null;
                    shutdownMethod = null;
                }

                File targetFile = new File(f.getName());
                // A failed delete is only logged, and the rename is still attempted.
                if (!targetFile.delete()) {
                    log.warning(String.format("failed to delete: %s", targetFile));
                }

                if (f.renameTo(targetFile)) {
                    log.info(String.format("updated %s", targetFile));
                } else {
                    log.warning(String.format("update %s failed: failed to rename", targetFile));
                }
            }
        } finally {
            // Runs also when the sleep is interrupted, removing whatever was not moved.
            FileUtils.deleteQuietly(updateDir);
        }
    }

    private static void setShutdownHook() {
        // Service stops arrive through serviceRequest instead.
        if (isRunAsWindowsService)
            return;

        final Thread mainThread = Thread.currentThread();

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                System.out.println("running shutdown hook...");

                try {
                    // Asks the server to stop, then blocks the hook until main leaves its loop and
                    // closes logging.
                    if (mainThread.isAlive()) {
                        shutdown();
                        System.out.println("shutting down main thread...");
                        mainThread.join();
                        System.out.println("main thread shut down");
                    }
                } catch (Exception e) {
                    System.out.println("shutdown hook interrupted: " + e);
                }
            }
        });
    }

    @Override
    public int serviceRequest(int control) throws ServiceException {

        // handle shutdown
        super.serviceRequest(control);
        // shutdown is the inherited flag checked after the base class has handled the control
        // code.
        if (shutdown) {
            try {
                shutdown();
            } catch (Exception e) {
                log.warning("failed to shutdown: " + e);
                throw new ServiceException(e);
            }
        }
        return 0;
    }

    private static void shutdown() throws Exception {

        // Null before the first load and right after doUpdate cleared it, so a stop request then
        // only logs.
        if (shutdownMethod == null) {
            log.warning("no running instance");
            return;
        }

        shutdownMethod.invoke(null);
    }

    @Override
    public int serviceMain(String[] args) throws ServiceException {

        try {
            log.info("starting service...");

            // use the launcher's own class loader as context class loader
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // Set before main so setShutdownHook returns early.
            isRunAsWindowsService = true;
            // Blocks in this service thread until the launcher loop ends; the process then exits
            // with status 0, and any failure becomes a ServiceException.
            main(args);
        } catch (Throwable t) {
            log.warning("Exception starting service:" + t);
            throw new ServiceException(t);
        }
        log.info("exiting service...");
        System.exit(0);

        return 0;
    }
}
