package oracle.retail.xenvironment.fileserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts an HTTPS server that serves a wwwroot directory through the
 * {@link HTTPFileHandler}. The SSL key is read from the standard
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword properties.
 */
public class FileServer {
    private static final Logger _logger = LogManager.getLogger();

    /**
     * Starts the file server.
     *
     * @param args the wwwroot directory, then the SSL port
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NoSuchAlgorithmException if no default SSL context is available
     */
    public static void main(String[] args)
            throws IOException, NoSuchAlgorithmException {
        // Both arguments are required: fewer than two throw ArrayIndexOutOfBoundsException, and a
        // port that isn't a number throws NumberFormatException.
        File wwwRoot = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        // SSLContext.getDefault takes its key material from the javax.net.ssl properties, so they
        // must be set before this first call.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HTTPFileHandler(wwwRoot, port));
        // start returns at once and the server keeps running, so main ends while serving goes on.
        server.start();
        _logger.info("Serving {} on port {}", wwwRoot.getAbsolutePath(), port);
    }
}
