/*
 * Stand-in for the update server: HTTPS on 443 for updates.example (the hosts file of stubs/ maps
 * it here), with the self-signed certificate that the build makes and the JVM is told to trust. It
 * serves android.version, android.sha256 (computed from the package) and app.apk: the app's own
 * manifest and resources packaged by aapt with version 1.0.1 (code 2).
 *
 * Robolectric cannot read a package archive or its signers, so register() stands in for that: it
 * gives Robolectric's package manager the archive's identity (package, versionName, versionCode,
 * signer) for the downloaded file and gives the installed app the same signer.
 */
package in.aldefen.starbonding;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.shadows.ShadowSigningInfo;

final class UpdateServerStub {
    static final String VERSION_NAME = "1.0.1";
    static final int VERSION_CODE = 2;
    private static final Signature SIGNER = new Signature("5354415242304e44494e47");
    /** What android.version answers; the package itself is always VERSION_NAME. */
    static volatile String advertised = VERSION_NAME;
    /** When set, android.sha256 answers this instead of the package's hash. */
    static volatile String hashOverride;
    private static boolean started;

    private UpdateServerStub() {}

    static synchronized void start() throws Exception {
        if (started) return;
        byte[] packageBytes = Files.readAllBytes(new File(System.getProperty("starbonding.update.apk")).toPath());
        String packageHash = SoftwareUpdateManager.hex(MessageDigest.getInstance("SHA-256").digest(packageBytes));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = null;
            String path = exchange.getRequestURI().getPath();
            if ("/android.version".equals(path)) body = (advertised + "\n").getBytes(StandardCharsets.US_ASCII);
            if ("/app.apk".equals(path)) body = packageBytes;
            if ("/android.sha256".equals(path)) {
                String hash = hashOverride;
                body = ((hash == null ? packageHash : hash) + "\n").getBytes(StandardCharsets.US_ASCII);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        started = true;
    }

    /** The host's part that Robolectric lacks: the archive's identity and the installed signer. */
    static void register(Context context) {
        SigningInfo signing = new SigningInfo();
        ShadowSigningInfo shadow = shadowOf(signing);
        shadow.setSignatures(new Signature[] {SIGNER});
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.versionName = VERSION_NAME;
        archive.setLongVersionCode(VERSION_CODE);
        archive.signingInfo = signing;
        File partial = new File(new File(context.getCacheDir(), "software-updates"), "starbonding.apk.part");
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(partial.getAbsolutePath(), archive);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;
    }
}
