// Stand-in for the server, which lives in its own main jar and is not part of this project.
// It only does what a launcher needs of it: runs until a line on standard input says
// "restart" (returns 1), "update" (2) or "exit" (0), or until shutdown() is called (0).
// It downloads no updates: put files into update/ by hand before typing "update".
package com.evvera.bubbleupnpserver.server;

import java.util.Arrays;

public class Main {
    private static volatile boolean shutdown;

    public static int mainLauncher(String[] args) throws Exception {
        shutdown = false;
        System.out.println("server stand-in running, args: " + Arrays.toString(args));
        StringBuilder line = new StringBuilder();
        while (!shutdown) {
            // polls, so that shutdown() is never stuck behind a blocking read
            if (System.in.available() == 0) {
                Thread.sleep(50);
                continue;
            }
            int c = System.in.read();
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            switch (line.toString().trim()) {
            case "restart":
                return 1;
            case "update":
                return 2;
            case "exit":
                return 0;
            }
            line.setLength(0);
        }
        System.out.println("server stand-in shut down");
        return 0;
    }

    public static void shutdown() {
        shutdown = true;
    }
}
