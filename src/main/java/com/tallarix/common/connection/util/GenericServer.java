package com.tallarix.common.connection.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a small TCP server: listens on a port from a daemon thread and hands each accepted
 * connection to {@link #handleConnection(Socket)} on its own thread. A port that cannot be
 * bound (for example, already in use) is reported once and retried until the server is
 * destroyed.
 */
public abstract class GenericServer {
    private static final Logger logger = LoggerFactory.getLogger(GenericServer.class);

    private static final long RETRY_MS = 5000;

    private final int port;
    private final String name;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean destroyed;
    private ServerSocket server;
    private Thread acceptThread;

    protected GenericServer(int port) {
        this.port = port;
        this.name = getClass().getSimpleName().isEmpty() ? "TCP server" : getClass().getSimpleName();
    }

    /** Serves one client connection; the socket is closed after this returns. */
    protected abstract void handleConnection(Socket socket) throws IOException;

    /** Starts listening in the background, retrying while the port cannot be bound. */
    public synchronized void startWithRetry() {
        if (acceptThread == null && !destroyed) {
            acceptThread = new Thread(this::acceptLoop, name + " port " + port);
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
    }

    private void acceptLoop() {
        boolean reported = false;
        while (!destroyed) {
            try (ServerSocket ss = new ServerSocket(port)) {
                synchronized (this) {
                    if (destroyed) {
                        return;
                    }
                    server = ss;
                }
                logger.info("{} listening on port {}", name, port);
                reported = false;
                while (!destroyed) {
                    Socket s = ss.accept();
                    clients.add(s);
                    Thread t = new Thread(() -> serve(s), name + " client");
                    t.setDaemon(true);
                    t.start();
                }
            }
            catch (IOException e) {
                if (destroyed) {
                    return;
                }
                if (!reported) {
                    logger.warn("{} cannot listen on port {} ({}); retrying", name, port, e.getMessage());
                    reported = true;
                }
                try {
                    Thread.sleep(RETRY_MS);
                }
                catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            handleConnection(sock);
        }
        catch (IOException e) {
            logger.debug("Connection ended: {}", e.getMessage());
        }
        finally {
            clients.remove(s);
        }
    }

    /** Stops listening and closes all open connections. */
    public void destroyConnection() {
        destroyed = true;
        synchronized (this) {
            closeQuietly(server);
            if (acceptThread != null) {
                acceptThread.interrupt();
            }
        }
        for (Socket s : clients) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        }
        catch (Exception e) {
            // already closed
        }
    }
}
