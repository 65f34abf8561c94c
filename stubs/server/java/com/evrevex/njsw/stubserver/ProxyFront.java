package com.evrevex.njsw.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

import org.conscrypt.Conscrypt;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The stand-in server's front door (test scope): the loopback port the JVM's http and https proxy
 * settings name. A proxy CONNECT (the app's https calls, to WeChat's API host) is answered, and the
 * tunnel is spoken as TLS with the certificate in stubs/server/data/tls.p12, which StubServer.useProxy
 * makes the JVM trust. It was made once with: keytool -genkeypair -alias api.weixin.qq.com -keyalg EC
 * -groupname secp256r1 -dname CN=api.weixin.qq.com -ext san=dns:api.weixin.qq.com -startdate 2000/01/01
 * -validity 54750 -storetype PKCS12 -keystore tls.p12 -storepass stubserver
 * The HTTP inside the tunnel, like every plain proxy request, goes on byte for byte to the HttpServer
 * behind, which answers by Host.
 */
final class ProxyFront {
    static final String STORE = "tls.p12";
    static final String STORE_PASSWORD = "stubserver";

    private final ServerSocket socket;
    private final int backPort;
    private final SSLSocketFactory tls;
    private final ExecutorService pool;

    ProxyFront(int port, int backPort, File store, ExecutorService pool) throws IOException {
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            keys.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            // Conscrypt, as okhttp3 uses it under Robolectric: with Conscrypt first among the providers,
            // the JDK's own TLS fails to start (its EC groups ask Conscrypt for curves it lacks)
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(kmf.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        this.backPort = backPort;
        this.pool = pool;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; Socket back = new Socket(InetAddress.getLoopbackAddress(), backPort)) {
            InputStream in = c.getInputStream();
            String first = line(in);
            Socket front = c;
            if (first.startsWith("CONNECT ")) {
                while (!line(in).isEmpty()) {
                    // the proxy request's headers
                }
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket ssl = (SSLSocket) tls.createSocket(c, c.getInetAddress().getHostAddress(), c.getPort(), true);
                ssl.setUseClientMode(false);
                front = ssl;
            } else {
                back.getOutputStream().write((first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            Socket tunnel = front;
            pool.execute(() -> copy(tunnel, back));
            copy(back, tunnel);
            tunnel.close();
        } catch (IOException e) {
            // the client or the server behind went away
        }
    }

    /** One line of the request head, without its line end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            out.write(c);
        }
        return out.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    /** Copies one direction of the connection until it ends, then ends it on the other side too. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed from the other direction
        }
    }
}
