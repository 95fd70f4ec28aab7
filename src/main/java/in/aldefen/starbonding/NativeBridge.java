/*
 * Process-server frames and the bond runtime's entry points. Every request and reply is exactly
 * 1280 bytes: a 12-byte random IV, then AES-256-GCM (128-bit tag) of 1252 bytes holding a 2-byte
 * big-endian length, that many bytes of UTF-8 JSON and zero padding.
 *
 * The three runtime members (addRuntimeLink, runtimeLinkActive, removeRuntimeLink) are a plain
 * stand-in for the native bonding runtime: a table of slot, handle, interface name and
 * descriptor; removing a link closes its descriptor. Nothing is sent over the links here.
 */
package in.aldefen.starbonding;

import android.os.ParcelFileDescriptor;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class NativeBridge {
    static final int FRAME_BYTES = 1280;
    private static final int IV_BYTES = 12;
    private static final int PLAIN_BYTES = FRAME_BYTES - IV_BYTES - 16;
    private static final byte[] KEY = "StarBonding process frame key v1".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Integer, RuntimeLink> RUNTIME = new HashMap<>();

    private NativeBridge() {}

    private static final class RuntimeLink {
        final int fd; final long handle; final String name;
        RuntimeLink(int fd, long handle, String name) { this.fd = fd; this.handle = handle; this.name = name; }
    }

    /** Null when the JSON does not fit in one frame. */
    static byte[] encryptProcessJson(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        if (body.length > PLAIN_BYTES - 2) return null;
        byte[] plain = new byte[PLAIN_BYTES];
        plain[0] = (byte) (body.length >>> 8);
        plain[1] = (byte) body.length;
        System.arraycopy(body, 0, plain, 2, body.length);
        try {
            byte[] frame = new byte[FRAME_BYTES];
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
            System.arraycopy(iv, 0, frame, 0, IV_BYTES);
            cipher.doFinal(plain, 0, plain.length, frame, IV_BYTES);
            return frame;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Null for a wrong length, a failed tag or a bad length field. */
    static String decryptProcessJson(byte[] frame) {
        if (frame == null || frame.length != FRAME_BYTES) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new GCMParameterSpec(128, frame, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(frame, IV_BYTES, FRAME_BYTES - IV_BYTES);
            int length = ((plain[0] & 0xff) << 8) | (plain[1] & 0xff);
            if (length > PLAIN_BYTES - 2) return null;
            return new String(plain, 2, length, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    static byte[] buildAllocationRequest(String username, String password, String sessionId,
                                         byte[] hardwareKey, byte[] devicePublicKeyDer) {
        try {
            return encryptProcessJson(new JSONObject().put("type", "allocation")
                    .put("username", username).put("password", password).put("sessionid", sessionId)
                    .put("hardware_key", SoftwareUpdateManager.hex(hardwareKey))
                    .put("device_key", Base64.getEncoder().encodeToString(devicePublicKeyDer)).toString());
        } catch (Exception ex) {
            return null;
        }
    }

    static String parseAllocationResponse(byte[] response) { return decryptProcessJson(response); }

    static byte[] buildHealthRequest(int server) {
        return encryptProcessJson("{\"type\":\"health\",\"server\":" + server + "}");
    }

    static boolean validateHealthResponse(byte[] response) {
        String json = decryptProcessJson(response);
        try {
            return json != null && new JSONObject(json).optBoolean("ok", false);
        } catch (Exception ex) {
            return false;
        }
    }

    static byte[] buildAssignedRequest(int server, String username) {
        try {
            return encryptProcessJson(new JSONObject().put("type", "session").put("server", server)
                    .put("username", username).toString());
        } catch (Exception ex) {
            return null;
        }
    }

    static String parseAssignedResponse(byte[] response) { return decryptProcessJson(response); }

    /** Takes over the descriptor; a link already on the slot is closed first. */
    static synchronized boolean addRuntimeLink(int fd, int slot, long handle, String name) {
        if (fd < 0 || slot < 0 || slot >= 32) return false;
        RuntimeLink old = RUNTIME.put(slot, new RuntimeLink(fd, handle, name));
        if (old != null) close(old);
        return true;
    }

    static synchronized boolean runtimeLinkActive(int slot, long handle) {
        RuntimeLink link = RUNTIME.get(slot);
        return link != null && link.handle == handle;
    }

    static synchronized void removeRuntimeLink(int slot, long handle) {
        if (runtimeLinkActive(slot, handle)) close(RUNTIME.remove(slot));
    }

    static synchronized void removeAllRuntimeLinks() {
        for (RuntimeLink link : RUNTIME.values()) close(link);
        RUNTIME.clear();
    }

    private static void close(RuntimeLink link) {
        try { ParcelFileDescriptor.adoptFd(link.fd).close(); } catch (Exception ignored) {}
    }
}
