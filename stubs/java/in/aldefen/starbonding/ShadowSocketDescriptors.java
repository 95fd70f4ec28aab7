/*
 * Stand-in for socket descriptors under Robolectric, where ParcelFileDescriptor.fromSocket returns
 * null and detachFd and adoptFd throw: a detached descriptor is a number that stands for its
 * socket, and closing the adopted descriptor closes that socket. File descriptors stay Robolectric's.
 */
package in.aldefen.starbonding;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketDescriptors extends ShadowParcelFileDescriptor {
    private static final Map<Integer, Socket> DETACHED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(1000);
    private Socket socket;
    private boolean forSocket;

    private static ParcelFileDescriptor wrap(Socket socket) {
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(new FileDescriptor());
        ShadowSocketDescriptors shadow = Shadow.extract(descriptor);
        shadow.socket = socket;
        shadow.forSocket = true;
        return descriptor;
    }

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) { return wrap(socket); }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) { return wrap(DETACHED.remove(fd)); }

    @Implementation
    protected int detachFd() {
        int fd = NEXT.incrementAndGet();
        if (socket != null) DETACHED.put(fd, socket);
        socket = null;
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!forSocket) {
            super.close();
        } else if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
