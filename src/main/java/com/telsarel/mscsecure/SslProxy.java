/*
 * Runs a local TLS forwarder. The constructor resolves the remote address and binds a server
 * socket. run, on its own thread, accepts plain clients in a loop and gives each one a TLS 1.2
 * connection whose certificate common name must equal the required peer. Two Relay threads then
 * copy bytes each way. openSockets records live sockets under its own lock, so stop can close the
 * server socket and every recorded connection.
 */
package com.telsarel.mscsecure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Accepts plain connections on a local port and relays each one over TLS to the forward address.
 */
public final class SslProxy implements Runnable {
  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  private final String name;
  private final InetAddress forwardAddress;
  private final int forwardPort;
  private final String requiredPeer;
  private final int localPort;
  private final SocketFactory socketFactory;
  private final ServerSocketFactory serverSocketFactory;
  private final ServerSocket serverSocket;
  /**
   * Guarded by synchronizing on itself; it holds both sockets of each accepted pair until
   * closeSocket removes them.
   */
  private final ArrayList<Socket> openSockets = new ArrayList();

  public SslProxy(String name,
                  int localPort,
                  String forwardHost,
                  int forwardPort,
                  String peerName) throws Exception {
    this(name, localPort, forwardHost, forwardPort, peerName, (byte) 0);
  }

  private SslProxy(String name,
                   int localPort,
                   String forwardHost,
                   int forwardPort,
                   String peerName,
                   byte ignored) throws Exception {
    this.name = name;
    this.localPort = localPort;
    this.forwardAddress = InetAddress.getByName(forwardHost);
    this.forwardPort = forwardPort;
    // A null peer name becomes empty, which run rejects for every connection.
    this.requiredPeer = (peerName == null ? "" : peerName);
    this.socketFactory = SSLSocketFactory.getDefault();
    this.serverSocketFactory = SSLServerSocketFactory.getDefault();

    InetAddress localhost = InetAddress.getLocalHost();

    // Backlog of 50 pending connections, bound to the address InetAddress.getLocalHost returns;
    // construction fails if the port is already taken.
    this.serverSocket = new ServerSocket(this.localPort, 50, localhost);
  }

  @Override
  public final void run() {
    try {
      for (; ; ) {
        // An IOException here, such as after stop closes the server socket, leaves the loop and
        // ends run.
        Socket clientSocket = this.serverSocket.accept();
        SSLSocket sslSocket = null;
        try {
          synchronized (this.openSockets) {
            sslSocket = (SSLSocket) this.socketFactory.createSocket(this.forwardAddress, this.forwardPort);
            sslSocket.setEnabledProtocols(new String[]{
                    "TLSv1.2"
            });

            // Ten-second read limit while the handshake runs. getSession below starts the
            // handshake, and if the handshake fails, getPeerPrincipal throws into the catch.
            sslSocket.setSoTimeout(10000);

            // Example: subject "CN=gw,O=x" with required peer "gw" splits into "CN=gw" and "O=x",
            // so the check passes.
            Principal peerPrincipal = sslSocket.getSession().getPeerPrincipal();
            // The peer name must be the certificate subject's common name: one part of the subject,
            // split at unescaped commas, reads "CN=" and the name. No peer name, or any other name,
            // closes both sockets.
            if (this.requiredPeer.isEmpty()
                    || !Arrays.asList(peerPrincipal.getName().split("(?<!\\\\),")).contains("CN=" + this.requiredPeer)) {
              throw new Exception("Invalid peer.  Found '" + peerPrincipal + "'; Requires '" + this.requiredPeer + "'");
            }

            // Once verified, a connection may sit idle up to five minutes before a read times out
            // and its relay closes the pair.
            sslSocket.setSoTimeout(300000);

            this.openSockets.add(sslSocket);
            this.openSockets.add(clientSocket);

            new Relay(this.name + "Plain-to-SSL", clientSocket, sslSocket, (byte) 0).start();
            new Relay(this.name + "SSL-to-Plain", sslSocket, clientSocket, (byte) 0).start();
          }
        } catch (Exception e) {
          // Any failure, whether connecting, handshaking or checking the peer, closes both
          // sockets. sslSocket is still null if createSocket itself failed, and closeSocket
          // accepts null.
          closeSocket(clientSocket);
          closeSocket(sslSocket);
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Closes and unregisters a socket. Null input and repeat calls are harmless, which matters
   * because both relays of a pair close both sockets.
   */
  private void closeSocket(Socket socket) {
    if (socket != null) try {
      socket.close();
      synchronized (this.openSockets) {
        this.openSockets.remove(socket);
      }
    } catch (IOException ignored) {
    }
  }

  public final void stop() {
    try {
      this.serverSocket.close();
    } catch (IOException ignored) {
    }
    synchronized (this.openSockets) {
      // Iterates a copy because closeSocket removes entries from openSockets. The lock is
      // reentrant, so the nested synchronized block there does not block.
      for (Iterator iterator = new ArrayList(this.openSockets).iterator(); iterator.hasNext(); ) {
        Socket socket = (Socket) iterator.next();
        closeSocket(socket);
      }
      this.openSockets.clear();
    }
  }

  /**
   * Copies one direction of a connection; run starts two of these for each pair.
   */
  private final class Relay extends Thread {
    private final Socket source;
    private final Socket target;

    Relay(String relayName, Socket source, Socket target, byte ignored) {
      this(relayName, source, target);
    }

    private Relay(String relayName, Socket source, Socket target) {
      super("Relay[" + relayName + "]");
      this.source = source;
      this.target = target;
    }

    @Override
    public final void run() {
      try {
        InputStream in = this.source.getInputStream();
        OutputStream out = this.target.getOutputStream();
        byte[] buffer = new byte[4096];
        for (; ; ) {
          // read blocks until data arrives or the stream ends (-1); a timeout or a closed socket
          // throws instead.
          int read = in.read(buffer);
          if (read < 0) {
            break;
          }
          if (read > 0) {
            out.write(buffer, 0, read);
          }
        }
      } catch (IOException e) {
      } finally {
        // Closing both sockets makes the opposite relay's blocked read fail, so the pair shuts
        // down together.
        SslProxy.this.closeSocket(this.source);
        SslProxy.this.closeSocket(this.target);
      }
    }
  }
}
