package com.evvera.bubbleupnpserver.launcher;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DebugUtils {
    private static final Logger log = Logger.getLogger(DebugUtils.class.getName());

    static public void crashInThread(int timeout) {
        Executors.newSingleThreadScheduledExecutor().schedule(new java.lang.Runnable() {
            public void run() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        crash();
                    }
                }).start();
            }
        }, timeout, TimeUnit.SECONDS);
    }

    @SuppressWarnings("all")
    static public void crash() {
        log.info("CRASH!");
        String str = null;
        String str2 = str.toString(); // generate NPE
    }

    static public void scheduleShutdownHook(int timeoutSec) {
        Executors.newSingleThreadScheduledExecutor().schedule(new java.lang.Runnable() {

            @Override
            public void run() {

                System.exit(0);
            }
        }, timeoutSec, TimeUnit.SECONDS);
    }
}
