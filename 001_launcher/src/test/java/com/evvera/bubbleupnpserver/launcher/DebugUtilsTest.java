/*
 * Checks that DebugUtils.crash throws a NullPointerException at its caller, and that
 * DebugUtils.crashInThread lets one escape on another thread, where it reaches the JVM-wide
 * default uncaught-exception handler.
 */
package com.evvera.bubbleupnpserver.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DebugUtilsTest {

    @Test
    void crash() {
        assertThrows(NullPointerException.class, DebugUtils::crash);
    }

    @Test
    void crashInThread() throws Exception {
        CompletableFuture<Throwable> thrown = new CompletableFuture<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler completes the future with whatever escapes, so the test thread can wait for
        // it with a timeout.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.complete(e));
        try {
            DebugUtils.crashInThread(1);
            assertInstanceOf(NullPointerException.class, thrown.get(10, TimeUnit.SECONDS));
        } finally {
            // The default handler is global to the JVM, so the previous one is restored even when
            // the wait fails or times out.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
