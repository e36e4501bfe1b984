/*
 * Debug helpers that deliberately crash a thread or end the process after a delay in seconds.
 * crashInThread makes crash run on a fresh thread once the timeout expires. scheduleShutdownHook
 * exits the JVM with status 0.
 */
package com.evvera.bubbleupnpserver.launcher;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DebugUtils {
    private static final Logger log = Logger.getLogger(DebugUtils.class.getName());

    static public void crashInThread(int timeout) {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.schedule(new Runnable() {
            public void run() {
                // The crash runs on its own thread, so the exception is uncaught there instead of
                // being captured by the executor's future.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        crash();
                    }
                }).start();
            }
        }, timeout, TimeUnit.SECONDS);
        // shutdown only blocks new submissions; the already scheduled task still runs after the
        // delay.
        executorService.shutdown();
    }

    @SuppressWarnings("all")
    static public void crash() {
        log.info("CRASH!");
        String str = null;
        String str2 = str.toString(); // generate NPE
    }

    static public void scheduleShutdownHook(int timeoutSec) {
        Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {

            @Override
            public void run() {

                System.exit(0);
            }
        }, timeoutSec, TimeUnit.SECONDS);
    }
}
