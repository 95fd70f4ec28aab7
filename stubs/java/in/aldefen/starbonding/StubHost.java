/*
 * The host's part of running the app under Robolectric with the stand-ins (tests and the start):
 * the AndroidKeyStore stand-in, the process and update servers, the update archive's identity,
 * and one loopback network ("lo", 127.0.0.1) in place of the device's networks.
 */
package in.aldefen.starbonding;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import android.os.Looper;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

final class StubHost {
    private StubHost() {}

    static Network install(Context context) throws Exception {
        AndroidKeyStoreStub.install();
        ProcessServerStub.start();
        UpdateServerStub.start();
        UpdateServerStub.register(context);
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        connectivity.clearAllNetworks();
        Network network = ShadowNetwork.newInstance(100);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        connectivity.setLinkProperties(network, properties);
        return network;
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }
}
