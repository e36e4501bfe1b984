package com.evvera.bubbleupnpserver.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    // a download that breaks off leaves no partial jar, which the next start would take as downloaded
    @Test
    void downloadFileLeavesNoPartialFile(@TempDir Path dir) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\npartial".getBytes());
                } catch (Exception e) {
                    // the client sees the break
                }
            }).start();
            File file = dir.resolve("BubbleUPnPServer.jar").toFile();
            assertFalse(Utils.downloadFile("http://localhost:" + server.getLocalPort() + "/BubbleUPnPServer.jar", file));
            assertFalse(file.exists());
        }
    }
}
