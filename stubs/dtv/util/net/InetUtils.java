/*
 * Stand-in for the outside utility library's dtv.util.net.InetUtils, which no
 * registry serves: only the member that the file server calls.
 */
package dtv.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers used by the file server.
 */
public final class InetUtils {

    /**
     * Gets the host name of this machine.
     *
     * @return the local host name
     * @throws UnknownHostException if the local host name can't be resolved
     */
    public static String getLocalHostName()
            throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
