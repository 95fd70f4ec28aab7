/*
 * Answers a TCP probe with the current username. A background daemon thread accepts one connection
 * at a time, reads exactly the 16-byte signature, writes the provider's username as UTF-8 and
 * closes the connection. start, the accept loop and close share listener, activeClient and thread
 * under the object's lock. The loop quits once its socket is no longer the current listener. close
 * detaches all three fields under the lock, then closes the sockets outside it so a blocked accept
 * or read fails and the loop ends.
 */
package in.aldefen.starbonding;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class UsernameDiscoveryServer implements AutoCloseable {
    static final int PORT = 10852;

    /**
     * A client that sends fewer than 16 bytes makes the read throw after this long; handle
     * swallows the error and closes the connection.
     */
    private static final int READ_TIMEOUT_MS = 2000;
    /**
     * A request must match these 16 bytes exactly, with no length prefix or terminator.
     */
    static final byte[] REQUEST_SIGNATURE = new byte[] {
            'S', 'T', 'A', 'R', 'B', 'O', 'N', 'D',
            '-', 'U', 'S', 'E', 'R', '-', 'V', '1'
    };

    private final UsernameProvider provider;
    private final int port;
    /**
     * Null means stopped; it is set or cleared only while holding the object lock.
     */
    private ServerSocket listener;
    private Socket activeClient;
    private Thread thread;

    UsernameDiscoveryServer(UsernameProvider provider) {
        this(PORT, provider);
    }

    UsernameDiscoveryServer(int port, UsernameProvider provider) {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid port");
        }
        if (provider == null) {
            throw new IllegalArgumentException("Username provider is required");
        }
        this.port = port;
        this.provider = provider;
    }

    /**
     * Returns true if already listening or if binding succeeds, false after resetting the fields
     * on failure. Port 0 binds a free port, which localPort then reports.
     */
    synchronized boolean start() {
        if (listener != null && !listener.isClosed()) {
            return true;
        }
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port), 4);
            listener = socket;
            // The local socket is assigned twice, so the lambda needs this single-assignment copy
            // to capture it.
            ServerSocket acceptedSocket = socket;
            thread = new Thread(() -> acceptLoop(acceptedSocket), "StarBonding-username-" + PORT);
            // As a daemon, the accept thread does not keep the JVM running on its own.
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (Exception ignored) {
            closeSocket(socket);
            listener = null;
            thread = null;
            return false;
        }
    }

    synchronized int localPort() {
        return listener == null ? -1 : listener.getLocalPort();
    }

    /**
     * Clients are served one by one, so a second client waits in the backlog of 4 until handle
     * returns.
     */
    private void acceptLoop(ServerSocket socket) {
        try {
            while (!socket.isClosed()) {
                Socket client;
                try {
                    client = socket.accept();
                } catch (Exception ignored) {
                    break;
                }
                synchronized (this) {
                    // A close or restart has replaced the listener, so this loop's socket is stale
                    // and the client is dropped.
                    if (listener != socket) {
                        closeSocket(client);
                        break;
                    }
                    activeClient = client;
                }
                handle(client);
                synchronized (this) {
                    // close may already have taken and cleared the client; only clear it if it is
                    // still this one.
                    if (activeClient == client) {
                        activeClient = null;
                    }
                }
            }
        } finally {
            synchronized (this) {
                // A newer start may own the fields by now, and they must not be wiped.
                if (listener == socket) {
                    listener = null;
                    thread = null;
                }
            }
            closeSocket(socket);
        }
    }

    private void handle(Socket socket) {
        try (Socket closeable = socket) {
            closeable.setSoTimeout(READ_TIMEOUT_MS);
            closeable.setTcpNoDelay(true);
            byte[] request = new byte[REQUEST_SIGNATURE.length];
            // End of stream before 16 bytes ends the exchange silently.
            if (!readExactly(closeable.getInputStream(), request)) {
                return;
            }
            // An empty response means a bad signature or no username, and nothing is written.
            byte[] response = responseFor(request, provider.currentUsername());
            if (response.length == 0) {
                return;
            }
            OutputStream output = closeable.getOutputStream();
            output.write(response);
            output.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Returns false if the stream ends
     * before the buffer fills.
     */
    private static boolean readExactly(InputStream input, byte[] buffer) throws Exception {
        int offset = 0;
        while (offset < buffer.length) {
            int read = input.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                return false;
            }
            offset += read;
        }
        return true;
    }

    /**
     * Example: the signature with username "ana" gives the 3 bytes of "ana". A wrong request or a
     * null or empty name gives an empty array.
     */
    static byte[] responseFor(byte[] request, String username) {
        if (request == null
                || request.length != REQUEST_SIGNATURE.length
                || !Arrays.equals(request, REQUEST_SIGNATURE)
                || username == null
                || username.isEmpty()) {
            return new byte[0];
        }
        return username.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        ServerSocket closing;
        Socket closingClient;
        Thread closingThread;
        synchronized (this) {
            closing = listener;
            closingClient = activeClient;
            closingThread = thread;
            listener = null;
            activeClient = null;
            thread = null;
        }
        // Closing the client unblocks handle's read, and closing the listener makes accept throw
        // so the loop exits.
        closeSocket(closingClient);
        closeSocket(closing);
        if (closingThread != null) {
            closingThread.interrupt();
        }
    }

    /**
     * Close errors are ignored so shutdown and cleanup always carry on.
     */
    private static void closeSocket(ServerSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    private static void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    interface UsernameProvider {
        String currentUsername();
    }
}
