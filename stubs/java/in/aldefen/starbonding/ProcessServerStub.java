/*
 * Stand-in for the process server and the assigned server, on loopback: 8200 (process server),
 * 19033 (health), SESSION_PORT (session setup and bond link slot 0) and the ports above it (bond
 * links 1..31). It speaks NativeBridge's own frames and does the real work from the accounts file
 * stubs/accounts.properties (name=password,kilobytes,minutes,restreamLimit): password checks, one
 * lease per user, usage, restream destinations with the account's limit, a random association per
 * session. State lives in memory for the life of the JVM.
 */
package in.aldefen.starbonding;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start() loads the accounts and opens every listener once; each listener accepts on its own
 * daemon thread and hands every connection to a new daemon thread, which handles one request and
 * closes the socket, so an exception ends only that connection and goes unreported. All account
 * state is read and changed inside synchronized (accounts). A session must begin with an accepted
 * "allocation", because accounting, logout and restream answer session_not_owned unless their
 * sessionid matches the lease. That allocation also sets the 32-byte association, and
 * sessionOrLink compares a connection's first 32 bytes with it to tell a bond link from a session
 * request.
 */
final class ProcessServerStub {
    static final int SESSION_PORT = 19100;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static boolean started;

    private static final class Account {
        final String password; long kilobytes; final int minutes; final int restreamLimit;
        String leaseSession; byte[] association;
        final List<JSONObject> destinations = new ArrayList<>();
        long nextId = 1;
        Account(String[] fields) {
            password = fields[0]; kilobytes = Long.parseLong(fields[1]);
            minutes = Integer.parseInt(fields[2]); restreamLimit = Integer.parseInt(fields[3]);
        }
    }

    private interface Handler { void handle(Socket socket) throws Exception; }
    private interface Task { void run() throws Exception; }

    private ProcessServerStub() {}

    /** Starts once per JVM; later calls do nothing. */
    static synchronized void start() throws Exception {
        if (started) return;
        Properties file = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("starbonding.stubs", "stubs"),
                "accounts.properties"))) {
            file.load(in);
        }
        for (String name : file.stringPropertyNames()) accounts.put(name, new Account(file.getProperty(name).split(",")));
        listen(8200, socket -> reply(socket, process(new JSONObject(read(socket)))));
        listen(19033, socket -> reply(socket, new JSONObject().put("ok", true)
                .put("server", new JSONObject(read(socket)).getInt("server"))));
        for (int slot = 0; slot < 32; slot++) listen(SESSION_PORT + slot, ProcessServerStub::sessionOrLink);
        started = true;
    }

    private static void listen(int port, Handler handler) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> {
                    try (Socket client = socket) { handler.handle(client); }
                });
            }
        });
    }

    private static void daemon(Task body) {
        Thread thread = new Thread(() -> { try { body.run(); } catch (Exception ignored) {} });
        thread.setDaemon(true);
        thread.start();
    }

    private static String read(Socket socket) throws Exception {
        byte[] frame = new byte[NativeBridge.FRAME_BYTES];
        new DataInputStream(socket.getInputStream()).readFully(frame);
        return NativeBridge.decryptProcessJson(frame);
    }

    private static void reply(Socket socket, JSONObject json) throws Exception {
        socket.getOutputStream().write(NativeBridge.encryptProcessJson(json.toString()));
        socket.getOutputStream().flush();
    }

    /** The first 32 bytes tell a bond link (a live association) from a session request. */
    private static void sessionOrLink(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] frame = new byte[NativeBridge.FRAME_BYTES];
        in.readFully(frame, 0, 32);
        boolean link = false;
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                link |= account.association != null && Arrays.equals(account.association, Arrays.copyOf(frame, 32));
            }
        }
        if (link) {
            while (in.read() >= 0) { /* holds the link until the client closes it */ }
            return;
        }
        in.readFully(frame, 32, frame.length - 32);
        JSONObject request = new JSONObject(NativeBridge.decryptProcessJson(frame));
        JSONObject response = new JSONObject().put("accepted", false).put("v2", true).put("association", "");
        synchronized (accounts) {
            Account account = accounts.get(request.optString("username"));
            if (account != null && account.association != null) {
                response.put("accepted", true).put("association", SoftwareUpdateManager.hex(account.association));
            }
        }
        reply(socket, response);
    }

    private static JSONObject process(JSONObject request) throws Exception {
        synchronized (accounts) {
            String type = request.getString("type");
            String session = request.optString("sessionid");
            Account account = accounts.get(request.optString("username"));
            boolean authenticated = account != null && account.password.equals(request.optString("password"));
            if ("allocation".equals(type)) {
                if (!authenticated) return new JSONObject().put("disposition", "authentication_failed");
                if (account.leaseSession != null && !account.leaseSession.equals(session)) {
                    return new JSONObject().put("disposition", "duplicate_login");
                }
                if (!session.equals(account.leaseSession)) {
                    account.leaseSession = session;
                    account.association = new byte[32];
                    RANDOM.nextBytes(account.association);
                }
                return new JSONObject().put("disposition", "accepted")
                        .put("servers", new JSONArray().put(new JSONObject().put("ipv4", "127.0.0.1")
                                .put("ipv6", "").put("port", SESSION_PORT)))
                        .put("minutes", account.minutes).put("kilobytes", account.kilobytes)
                        .put("restreamLimit", account.restreamLimit).put("serverBuffer", 2000);
            }
            if (!authenticated) return new JSONObject().put("ok", false).put("error", "authentication_failed");
            if (!session.equals(account.leaseSession)) {
                return new JSONObject().put("ok", false).put("error", "session_not_owned");
            }
            if ("accounting".equals(type)) {
                account.kilobytes = Math.max(0, account.kilobytes - request.getLong("kb_used"));
                return new JSONObject().put("ok", true).put("kb_remaining", account.kilobytes);
            }
            if ("logout".equals(type)) {
                account.leaseSession = null;
                account.association = null;
                return new JSONObject().put("ok", true);
            }
            if ("restream".equals(type)) return restream(account, request);
            return new JSONObject().put("ok", false).put("error", "unknown_request");
        }
    }

    private static JSONObject restream(Account account, JSONObject request) throws Exception {
        String action = request.getString("action");
        JSONObject target = null;
        for (JSONObject destination : account.destinations) {
            if (destination.getLong("id") == request.optLong("id")) target = destination;
        }
        if ("add".equals(action)) {
            String url = request.optString("url");
            if (!url.startsWith("rtmp://") && !url.startsWith("rtmps://")) return error("invalid_url_or_ingestip2");
            if (account.destinations.size() >= account.restreamLimit) return error("restream_limit_reached");
            account.destinations.add(new JSONObject().put("id", account.nextId++)
                    .put("active", request.optBoolean("active") ? 1 : 0).put("url", url));
        } else if ("remove".equals(action) || "set_active".equals(action)) {
            if (target == null) return error("not_found");
            if ("remove".equals(action)) account.destinations.remove(target);
            else target.put("active", request.optBoolean("active") ? 1 : 0);
        } else if (!"list".equals(action)) {
            return error("unknown_action");
        }
        return new JSONObject().put("ok", true).put("destinations", new JSONArray(account.destinations));
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", code);
    }
}
