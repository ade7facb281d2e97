/*
 * Tests SslProxy end to end on loopback: a plain client talks to the proxy's local port, and the
 * proxy speaks TLS to a small echo server. setUp starts the echo server with the test key, then
 * swaps the JVM-wide default SSL context for one that trusts that key, which the proxy's TLS side
 * picks up. tearDown puts the old default back and closes the server. Each test runs the proxy on
 * its own thread, on a port found free just before, and stops it when done.
 */
package com.telsarel.mscsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Job 19, SslProxy (plain Java, so no Robolectric): a plain client on the proxy's local port
 * reaches a TLS echo server on loopback whose certificate (src/test/resources/sslproxy-test.p12,
 * self-signed, "CN=camera.test, O=Test") holds the peer name; any other peer is refused.
 */
public class SslProxyTest {
    /**
     * The JVM-wide default SSL context from before the test, restored in tearDown so later tests
     * see it unchanged.
     */
    private SSLContext savedDefault;
    private SSLServerSocket tlsServer;

    @Before
    public void setUp() throws Exception {
        // The same PKCS12 store serves as the echo server's key and, below, as the client side's
        // trust store.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/sslproxy-test.p12")) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "testpass".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; the socket has a backlog of 50 and is bound to
        // loopback only.
        tlsServer = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts connections until tlsServer.close() in tearDown makes accept throw, echoing each
        // connection on its own thread.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    final Socket s = tlsServer.accept();
                    new Thread(() -> echo(s)).start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // A daemon thread, so the endless accept loop cannot keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();

        // the proxy's TLS side uses the default context: make it trust the test certificate
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        savedDefault = SSLContext.getDefault();
        // Every later SSLContext.getDefault(), including the proxy's, now trusts the self-signed
        // test certificate.
        SSLContext.setDefault(clientContext);
    }

    @After
    public void tearDown() throws Exception {
        SSLContext.setDefault(savedDefault);
        // Closing the server ends the accept loop through the IOException it raises.
        tlsServer.close();
    }

    @Test
    public void plainClientReachesTheTlsServerThroughTheProxy() throws Exception {
        int port = freePort();
        // The arguments are a name, the local listening port, the remote host and TLS port, and
        // the expected peer name, which matches the certificate.
        SslProxy proxy = new SslProxy("test", port, "127.0.0.1", tlsServer.getLocalPort(), "camera.test");
        new Thread(proxy).start();
        // The client speaks plain text, without TLS, to the local host address on the proxy's
        // port.
        try (Socket client = new Socket(InetAddress.getLocalHost(), port)) {
            client.setSoTimeout(10000);
            assertEquals("echo hello", exchange(client, "hello"));
            // A second line on the same connection shows that the tunnel stays open across
            // exchanges.
            assertEquals("echo again", exchange(client, "again"));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void peerNameIsCheckedAgainstTheCertificateAndStopClosesTheProxy() throws Exception {
        // only the certificate's host name will do: a part of its name, no name or another name is refused
        for (String peer : new String[]{"O=Test", "camera", null}) {
            int port = freePort();
            SslProxy proxy = new SslProxy("test", port, "127.0.0.1", tlsServer.getLocalPort(), peer);
            new Thread(proxy).start();
            try (Socket client = new Socket(InetAddress.getLocalHost(), port)) {
                client.setSoTimeout(10000);
                assertNull(peer, exchange(client, "hello"));
            } finally {
                proxy.stop();
            }
        }
        int port = freePort();
        SslProxy proxy = new SslProxy("test", port, "127.0.0.1", tlsServer.getLocalPort(), "other.test");
        new Thread(proxy).start();
        try (Socket client = new Socket(InetAddress.getLocalHost(), port)) {
            client.setSoTimeout(10000);
            assertNull(exchange(client, "hello"));
            // the proxy keeps accepting after a refused peer
            try (Socket second = new Socket(InetAddress.getLocalHost(), port)) {
                second.setSoTimeout(10000);
                assertNull(exchange(second, "hello"));
            }
        }
        proxy.stop();
        // the listener closes once the accepting thread is woken, a moment after stop()
        for (int i = 0; ; i++) {
            try (Socket late = new Socket(InetAddress.getLocalHost(), port)) {
                assertTrue("the proxy still listens after stop()", i < 100);
            } catch (IOException expected) {
                break;
            }
            Thread.sleep(20);
        }
    }

    /** Sends one line and reads the answer line; null when the proxy closed the connection. */
    private static String exchange(Socket client, String line) throws IOException {
        // A reset from the proxy is treated like a closed stream: both give null.
        try {
            OutputStream out = client.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // A new reader on each call is enough because the echo server answers exactly one line
            // for each line sent.
            return new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException reset) {
            return null;
        }
    }

    private static void echo(Socket s) {
        // The try-with-resources closes the accepted socket when the client's stream ends or
        // fails.
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                out.write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // the proxy hung up
        }
    }

    private static int freePort() throws IOException {
        // Binds port 0 to learn a free port, then closes the probe so the proxy can bind that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }
}
