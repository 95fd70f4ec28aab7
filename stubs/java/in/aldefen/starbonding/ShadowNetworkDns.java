/*
 * Stand-in for Android's per-network DNS under Robolectric, which lacks Network.getAllByName: it
 * asks the JVM's resolver (the hosts file of stubs/ included). Binding stays Robolectric's.
 */
package in.aldefen.starbonding;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
