package com.evvera.bubbleupnpserver.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

public class Utils {
    private static final Logger log = Logger.getLogger(Utils.class.getName());

    // fetches url into file through the JDK's URLConnection, so the JVM's proxy and trust store settings apply;
    // on failure no file is left behind, a partial jar would be taken as downloaded at the next start
    public static boolean downloadFile(String url, File file) {
        try {
            URLConnection connection = new URL(url).openConnection();
            long length;
            try (InputStream in = connection.getInputStream()) {
                length = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // a connection that breaks off ends the body early without an error
            if (length < connection.getContentLengthLong()) {
                throw new IOException(String.format("got %d of %d bytes", length, connection.getContentLengthLong()));
            }
            return true;
        } catch (Exception e) {
            log.warning(String.format("failed to download %s: %s", url, e));
            file.delete();
            return false;
        }
    }

    public static String getBackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
