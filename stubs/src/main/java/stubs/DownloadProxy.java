// Stand-in for the download servers named in the launchers' Main.java, which are not reachable here.
// An HTTP proxy on a loopback port, reached through the JVM's proxy settings (http.proxyHost/Port,
// https.proxyHost/Port): it answers a plain "GET http://..." itself and, for "CONNECT host:443",
// answers 200 and then speaks TLS itself with the key in stubs/download.p12, whose certificate names
// both download hosts; the launcher's JVM takes the same file as its trust store. It was made once with
//   keytool -genkeypair -keystore download.p12 -storepass changeit -alias download -keyalg RSA -validity 36500
//     -dname CN=downloads.example -ext SAN=dns:downloads.example,dns:updates.example
// A request whose path ends in the served jar's file name gets the jar, any other gets 404.
package stubs;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class DownloadProxy {

    // args: the jar to serve, the keystore, its password, the port (0: any free one)
    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        char[] password = args[2].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[1]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(Integer.parseInt(args[3]), 50, InetAddress.getLoopbackAddress());
        System.out.println("download stand-in listening on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, jar, tls)).start();
        }
    }

    private static void serve(Socket socket, File jar, SSLContext tls) {
        try (socket) {
            String[] request = readRequestLine(socket.getInputStream()).split(" ");
            if (!request[0].equals("CONNECT")) {
                answer(socket.getOutputStream(), request[1], jar);
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, true)) {
                answer(ssl.getOutputStream(), readRequestLine(ssl.getInputStream()).split(" ")[1], jar);
            }
        } catch (Exception e) {
            System.out.println("download stand-in: " + e);
        }
    }

    // reads the request up to its blank line, byte by byte so that nothing behind it is taken
    private static String readRequestLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0)
                throw new EOFException("request ended early");
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    private static void answer(OutputStream out, String target, File jar) throws IOException {
        boolean found = target.endsWith("/" + jar.getName());
        System.out.println("download stand-in: " + target + (found ? " -> 200" : " -> 404"));
        if (found) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + jar.length() + "\r\nConnection: close\r\n\r\n").getBytes());
            Files.copy(jar.toPath(), out);
        } else {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
        }
        out.flush();
    }
}
